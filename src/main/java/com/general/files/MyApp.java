/*
 * Application that publishes itself through a static getter once onCreate runs and listens to its
 * own activity lifecycle to track the current activity. Created and resumed activities become
 * current. Destroying the current one clears it to null, while destroying any other leaves it in
 * place.
 */
package com.general.files;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class MyApp extends Application implements Application.ActivityLifecycleCallbacks {
    private static MyApp instance;
    private Activity currentAct;

    public static MyApp getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    public Activity getCurrentAct() {
        return currentAct;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentAct = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentAct = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Comparing first keeps a newer activity that was created before the older one was
        // destroyed.
        if (currentAct == activity) {
            currentAct = null;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
