// Stand-in for Qt for Android's QtNative (Qt's Java bindings are not served by a registry):
// only the members that this app calls, plus the hook that QtActivity uses to register itself.
package org.qtproject.qt.android;

import android.app.Activity;

public class QtNative
{
    private static Activity activity;

    /** The running Qt activity, or null before one was created. */
    public static Activity activity()
    {
        return activity;
    }

    public static void setActivity(Activity qtActivity)
    {
        activity = qtActivity;
    }

    /** Answers for the running activity: 0 (PERMISSION_GRANTED) or -1 (PERMISSION_DENIED). */
    public static int checkSelfPermission(String permission)
    {
        return activity.checkSelfPermission(permission);
    }
}
