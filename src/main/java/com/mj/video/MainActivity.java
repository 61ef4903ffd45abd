/*
 * Launcher activity whose only work is to run a CheckPrivacy check on itself right after creation.
 */
package com.mj.video;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new CheckPrivacy(this).check();
    }
}
