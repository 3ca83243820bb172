package com.obdelia.service.common;

import android.app.Activity;

import java.util.Stack;

/**
 * Keeps the open activities so that all of them can be finished at once (forced logout, logout, new login).
 */
public class xj_AM_Base {

    private static xj_AM_Base instance;
    private final Stack<Activity> activityStack = new Stack<Activity>();

    public static xj_AM_Base getScreenManager() {
        if (instance == null) {
            instance = new xj_AM_Base();
        }
        return instance;
    }

    public void pushActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void popAllActivity() {
        for (Activity activity : activityStack) {
            activity.finish();
        }
        activityStack.clear();
    }
}
