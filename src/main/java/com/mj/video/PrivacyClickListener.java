/*
 * Callback with no arguments for each of two choices, ok and cancel.
 */
package com.mj.video;

public interface PrivacyClickListener {
    void ok();

    void cancel();
}
