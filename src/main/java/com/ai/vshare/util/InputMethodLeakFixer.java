/*
 * Clears the InputMethodManager's references to a destroyed activity's focused view through
 * reflection. The caller supplies the manager together with the reflected fields and method, so
 * their lookup and its failures stay outside this class. The caller also registers the object for
 * activity lifecycle callbacks, and only onActivityDestroyed does any work.
 */
package com.ai.vshare.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * On API 19-22 the InputMethodManager keeps its served views after their activity is destroyed.
 * When an activity goes, the views it owned are dropped and the input connection is finished.
 */
public final class InputMethodLeakFixer implements Application.ActivityLifecycleCallbacks {
    private final InputMethodManager inputMethodManager;
    private final Field nextServedViewField;
    private final Field servedViewField;
    private final Method finishInputLockedMethod;

    public InputMethodLeakFixer(InputMethodManager inputMethodManager, Field nextServedViewField, Field servedViewField, Method finishInputLockedMethod) {
        this.inputMethodManager = inputMethodManager;
        this.nextServedViewField = nextServedViewField;
        this.servedViewField = servedViewField;
        this.finishInputLockedMethod = finishInputLockedMethod;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Any reflection failure is swallowed, so on a device whose manager lacks these members
        // the references are simply kept.
        try {
            // Holds the manager's monitor while its fields are read and set, so the check and the
            // clearing act as one step for any code locking the same object.
            synchronized (inputMethodManager) {
                View servedView = (View) servedViewField.get(inputMethodManager);
                // Only a served view whose context is the destroyed activity is cleared; views
                // belonging to other activities stay served.
                if (servedView != null && servedView.getContext() == activity) {
                    nextServedViewField.set(inputMethodManager, null);
                    servedViewField.set(inputMethodManager, null);
                    finishInputLockedMethod.invoke(inputMethodManager);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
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
