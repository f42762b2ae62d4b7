/*
 * Returns the installed app's versionName through MyApp's static instance, which needs
 * MyApp.onCreate to have run; an unknown package gives an empty string.
 */
package com.general.files;

import android.content.pm.PackageManager;

public class AppFunctions {
    public static String getAppVersion() {
        MyApp app = MyApp.getInstance();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
