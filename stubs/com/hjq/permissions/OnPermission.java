package com.hjq.permissions;

import java.util.List;

/** Part of the XXPermissions stand-in. */
public interface OnPermission {
    void hasPermission(List<String> granted, boolean isAll);

    void noPermission(List<String> denied, boolean never);
}
