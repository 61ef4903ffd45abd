package com.hjq.permissions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import java.util.*;

/** Stand-in for XXPermissions: asks the system for permissions and reports its answer. */
public class XXPermissions {
    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public void request(OnPermission listener) {
        ((ComponentActivity) activity).getActivityResultRegistry().register("XXPermissions",
                new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    if (result.isEmpty()) return; // interrupted: no answer
                    List<String> denied = new ArrayList<>();
                    boolean never = false;
                    for (String permission : permissions) {
                        if (result.get(permission)) continue;
                        denied.add(permission);
                        never |= !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                    }
                    if (denied.isEmpty()) listener.hasPermission(permissions, true);
                    else listener.noPermission(denied, never);
                }).launch(permissions.toArray(new String[0]));
    }

    /**
     * This stub ignores the denied list and always opens the app-details settings page, whereas
     * XXPermissions chooses the settings page from the denied permissions.
     */
    public static void startPermissionActivity(Activity activity, List<String> denied) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
