/*
 * Stand-in for the TedPermission library, which no registry serves: the listener that
 * TedPermission.check() calls with its result.
 */
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
