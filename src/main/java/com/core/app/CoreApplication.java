/*
 * Forwards application and activity lifecycle events to native methods from the "core" library,
 * and keeps a weak reference to the most recently created, started or resumed activity for static
 * lookup. Android calls attachBaseContext before onCreate, so nAttach runs before nCreate. The
 * Companion instance and the two public natives expose credential and attestation strings, and run
 * and onClick let this object serve as a task or dialog button handler.
 */
package com.core.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class CoreApplication extends Application
        implements Application.ActivityLifecycleCallbacks, Runnable, DialogInterface.OnClickListener {

    /**
     * Instance wrappers that delegate to the static natives, so callers can go through the
     * Companion field.
     */
    public static class Companion {

        public String nGetCredential() {
            return CoreApplication.nGetCredential();
        }

        public String nGetAttestation() {
            return CoreApplication.nGetAttestation();
        }
    }

    public static final Companion Companion = new Companion();

    /**
     * Weak so a finished activity can still be collected; starts empty, so getCurrentActivity
     * returns null until the first activity callback.
     */
    private static WeakReference<Activity> sCurrentActivity = new WeakReference<>(null);

    static {
        // Runs when the class is initialized, before any instance exists, so every native method
        // below is bound before its first call.
        System.loadLibrary("core");
    }

    public CoreApplication() {}

    public static Activity getCurrentActivity() {
        return sCurrentActivity.get();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Called after super so the base context is already attached when native code receives it.
        nAttach(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before nCreate, so activities created from here on update sCurrentActivity.
        registerActivityLifecycleCallbacks(this);
        nCreate(this);
    }

    @Override
    public void onTerminate() {
        unregisterActivityLifecycleCallbacks(this);
        nTerminate(this);
        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        nConfig(this, newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        nLowMem(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        nTrimMem(this, level);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        sCurrentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Both start and resume call nResume, so an activity coming to the foreground triggers it
        // twice.
        sCurrentActivity = new WeakReference<>(activity);
        nResume(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        sCurrentActivity = new WeakReference<>(activity);
        nResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears only when the destroyed activity is the tracked one; destroying an older activity
        // leaves a newer reference in place.
        if (sCurrentActivity.get() == activity) {
            sCurrentActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void run() {
        nRun();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        nClick();
    }

    // Native Methods...
    private static native void nAttach(Application self, Context base);

    private static native void nCreate(Application self);

    private static native void nTerminate(Application self);

    private static native void nConfig(Application self, Configuration config);

    private static native void nLowMem(Application self);

    private static native void nTrimMem(Application self, int level);

    private static native void nResume(Activity caller);

    private static native void nClick();

    private static native void nRun();

    public static native String nGetCredential();

    public static native String nGetAttestation();
}
