/*
 * Presents an update the user cannot dismiss, downloads the APK and launches its install. The
 * UpdateBean travels in the fragment arguments, is read in onCreate and fills the text views in
 * onViewCreated. The button label doubles as the state: "安装" installs a file already on disk, and
 * any other label starts a download whose progress drives the bar. Install and storage permissions
 * are requested before either path. A running download is disposed when it ends or when the
 * fragment is destroyed.
 */
package com.mj.video;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Objects;

import rxhttp.RxHttp;

public class UpdateDialog extends DialogFragment {
    private UpdateBean updateBean;
    private TextView tvUpdate, tvContent, tvSize;
    private ProgressBar progressLoad;
    private View view;
    private Disposable disposable;

    /**
     * The bean goes into the arguments bundle so it is restored with the fragment after
     * recreation, which requires UpdateBean to be Serializable. commitAllowingStateLoss lets the
     * dialog be added even after the host has saved its state, such as when the server reply
     * arrives while the app is in the background.
     */
    public static void show(FragmentManager manager, UpdateBean updateBean) {
        UpdateDialog dialog = new UpdateDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("bean", updateBean);
        dialog.setArguments(bundle);
        manager.beginTransaction().add(dialog, "UpdateDialog").commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            updateBean = (UpdateBean) getArguments().getSerializable("bean");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,Bundle savedInstanceState) {
        view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_update, null);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvUpdate = view.findViewById(R.id.tvUpdate);
        tvContent = view.findViewById(R.id.tvContent);
        tvSize = view.findViewById(R.id.tvSize);
        progressLoad = view.findViewById(R.id.progress);
        tvContent.setText(Html.fromHtml(updateBean.getUpdate_def_dialog_title()));
        tvSize.setText(updateBean.getTarget_size());
        AppUpdateUtils.isWifi(requireActivity());
        // If the APK for this bean is already present, the bar is filled and the button goes
        // straight to install, which skips a second download.
        if (AppUpdateUtils.appIsDownloaded(updateBean)){
            progressLoad.setProgress(100);
            tvUpdate.setText("安装");
        }else {
            tvUpdate.setText("立即升级");
        }
        tvUpdate.setOnClickListener(view1 -> checkPermission(getActivity()));
        // The update is mandatory: swallow the back key and block dismissing
        this.getDialog().setOnKeyListener((dialog, keyCode, event) -> KeyEvent.KEYCODE_BACK == keyCode);
        this.getDialog().setCanceledOnTouchOutside(false);
        this.getDialog().setCancelable(false);
    }

    /**
     * Reached only after every requested permission is granted. It branches on the button label,
     * so the label must equal "安装" exactly for the install path to run.
     */
    private void install(){
        if (tvUpdate.getText().toString().equals("安装")){
            Log.e("安装","安装："+AppUpdateUtils.installApp(requireContext(),updateBean));
        }else {
            // The button is disabled while downloading, so repeated taps cannot start parallel
            // downloads to the same file.
            tvUpdate.setEnabled(false);
            tvUpdate.setText("正在下载");
            String path = AppUpdateUtils.getAppFile(updateBean).getPath();
            disposable = RxHttp.get(updateBean.getApk_file_url())
                    .asDownload(path, AndroidSchedulers.mainThread(), progress -> {
                        progressLoad.setProgress(progress.getProgress());
                    })
                    .subscribe(s -> {
                        Log.e("下载成功",s);
                        tvUpdate.setText("安装");
                        tvUpdate.setEnabled(true);
                        stop();
                    },e->{
                        Log.e("下载失败",e.toString());
                        tvUpdate.setText("立即升级");
                        tvUpdate.setEnabled(true);
                        stop();
                    });
        }

    }

    /**
     * The install-packages permission and the storage group are requested together. A partial
     * grant does nothing. A permanent denial opens the system permission screen so the user can
     * enable the permission there.
     */
    private void checkPermission(Activity activity){
        XXPermissions.with(activity)
                .permission("android.permission.REQUEST_INSTALL_PACKAGES")
                .permission(Permission.Group.STORAGE)
                .request(new OnPermission() {

                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        if (isAll) {
                            install();
                        }
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean never) {
                        if (never) {
                            XXPermissions.startPermissionActivity(activity, denied);
                        }
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Window window = Objects.requireNonNull(getDialog().getWindow());
        // 90% of screen width and 32% of height; on a 1080×2340 display that is 972×748 pixels,
        // since 2340×0.32=748.8 is truncated.
        window.setLayout((int) (displayMetrics.widthPixels*0.9), (int) (displayMetrics.heightPixels*0.32));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels an unfinished download so its callbacks do not update views of a destroyed
        // dialog.
        stop();
    }

    /**
     * The disposable is null until the first download starts, hence the check; it is called both
     * from the download callbacks and from onDestroy.
     */
    private void stop(){
        if (disposable!=null){
            disposable.dispose();
        }

    }
}
