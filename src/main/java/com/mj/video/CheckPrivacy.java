/*
 * Gates use of the app on privacy consent and then checks the server for a newer version. check()
 * reads a stored flag; if it is unset it shows PrivacyDialog, where agreeing runs update() and
 * records consent, and refusing finishes the activity. update() fetches an UpdateBean and opens
 * UpdateDialog unless its update field is exactly "No".
 */
package com.mj.video;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import io.reactivex.disposables.Disposable;

import rxhttp.RxHttp;

public class CheckPrivacy {
    private FragmentActivity activity;
    private Disposable disposable;
    public CheckPrivacy(FragmentActivity activity){
        this.activity=activity;
    }

    /**
     * Consent is kept under key "private" in the "privacy.html" store, so once it is granted later
     * launches go straight to the version check.
     */
    public void check(){
        if (!SpUtils.getBoolean(activity, "privacy.html", "private", false)) {
            PrivacyDialog.show(activity.getSupportFragmentManager(), new PrivacyClickListener() {
                @Override
                public void ok() {
                    update();
                    SpUtils.setBoolean(activity,"privacy.html", "private", true);
                }

                @Override
                public void cancel() {
                    activity.finish();
                }
            });
        }else{
            update();
        }
    }

    /**
     * The request is disposed on success, on error, or at the activity's ON_DESTROY, whichever
     * comes first, so no update dialog is opened after the activity is destroyed.
     */
    private void update() {
        disposable = RxHttp.get("http://app.example/app/api/versions_mj_api.php?appn=com.xskj.mv3397")
                .asClass(UpdateBean.class)
                .subscribe(bean -> {
                    if (!bean.getUpdate().equals("No")) {
                        UpdateDialog.show(activity.getSupportFragmentManager(), bean);
                    }
                    disposable.dispose();
                }, e -> {
                    Log.e("错误", e.toString());

                    disposable.dispose();
                });
        activity.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) disposable.dispose();
        });
    }

}
