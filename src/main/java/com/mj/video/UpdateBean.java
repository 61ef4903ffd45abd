/*
 * Read-only holder whose fields match the update reply's JSON keys, so a reflective parser such as
 * Gson fills it without setters; every value, even the size, is a string.
 */
package com.mj.video;

import java.io.Serializable;

public class UpdateBean implements Serializable {
    private String update;
    private String update_def_dialog_title;
    private String target_size;
    private String apk_file_url;

    public String getUpdate() {
        return update;
    }

    public String getUpdate_def_dialog_title() {
        return update_def_dialog_title;
    }

    public String getTarget_size() {
        return target_size;
    }

    public String getApk_file_url() {
        return apk_file_url;
    }
}
