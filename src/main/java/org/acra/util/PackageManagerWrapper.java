/*
 * Wraps the platform PackageManager so that permission and package queries about the running app
 * return a default instead of throwing. hasPermission gives false and getPackageInfo gives null
 * when there is no manager or the lookup fails.
 */
package org.acra.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.acra.ACRA;

public final class PackageManagerWrapper {
  private final Context context;

  public PackageManagerWrapper(Context context) {
    this.context = context;
  }

  public boolean hasPermission(String permission) {
    boolean result = false;
    PackageManager manager = context.getPackageManager();
    if (manager != null) {
      try {
        // The permission is checked against this app's own package name.
        result = (manager.checkPermission(permission, context.getPackageName()) ==
                  PackageManager.PERMISSION_GRANTED);
      } catch (RuntimeException re) {
        // ignore
      }
    }
    return result;
  }

  /**
   * @return PackageInfo for the current app, or null if it is unavailable.
   */
  public PackageInfo getPackageInfo() {
    PackageInfo result = null;
    PackageManager manager = context.getPackageManager();
    if (manager != null) {
      try {
        // Flag 0 asks for the basic package info with no optional sections.
        result = manager.getPackageInfo(context.getPackageName(), 0);
      } catch (PackageManager.NameNotFoundException nnfe) {
        Log.v(ACRA.LOG_TAG, "Failed to find PackageInfo for current App : " 
                                  + context.getPackageName());
      } catch (RuntimeException re) {
        // ignore
      }
    }
    return result;
  }

}
