/*
 * Resolves a package name to the app's user-visible label through the PackageManager. The
 * constructor throws NameNotFoundException for a package that is not installed, so an instance
 * always has both fields set.
 */
package de.allara.dipit.dips.customapp;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.Serializable;

public class CustomAppInfo implements Serializable {
    public String packageName;
    public String appName;

    public CustomAppInfo(Context ctx, String packageName) throws PackageManager.NameNotFoundException {
        this.packageName = packageName;
        appName = ctx.getPackageManager().getApplicationLabel(ctx.getPackageManager().getApplicationInfo(packageName, 0)).toString();
    }
}
