/*
 * Static helpers for the in-app update: report whether the active network is Wi-Fi, map an
 * update's APK URL to a file in the external Download folder, and open that file with the package
 * installer. getAppFile is the one path rule, so appIsDownloaded and installApp always look at the
 * same file a download has to write.
 */
package com.mj.video;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;

public class AppUpdateUtils {
    public static boolean isWifi(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static File getAppFile(UpdateBean bean) {
        return new File(Environment.getExternalStorageDirectory(), "Download/" + Uri.parse(bean.getApk_file_url()).getLastPathSegment());
    }

    public static boolean appIsDownloaded(UpdateBean bean) {
        return getAppFile(bean).isFile();
    }

    public static boolean installApp(Context context, UpdateBean bean) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", getAppFile(bean));
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
