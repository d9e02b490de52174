package de.lanlavel.e2bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;


import de.lanlavel.e2bsc.sharex.QShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QShareActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        StubLog.clear();
        QShareActivity.isInitialized = false;
        QShareActivity.isIntentPending = false;
    }

    /** Starts the activity that the manifest's launcher intent resolves to, as a phone's launcher does. */
    static ActivityController<? extends Activity> launch(Intent intent) throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) intent = launcher;
        intent.setComponent(launcher.getComponent());
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    @Test
    public void launchReportsLifecycle() throws Exception
    {
        ActivityController<? extends Activity> controller = launch(null);
        assertTrue(controller.get() instanceof QShareActivity);
        controller.pause().stop().restart();
        assertEquals(Arrays.asList("lifeCycleChange 10", "lifeCycleChange 11", "lifeCycleChange 12",
                                   "lifeCycleChange 13", "lifeCycleChange 14", "lifeCycleChange 10"),
                     StubLog.lines());
    }

    @Test
    public void networkChangesAreReportedWhileResumed() throws Exception
    {
        ActivityController<? extends Activity> controller = launch(null);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent change = new Intent("android.net.conn.CONNECTIVITY_CHANGE");

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StubLog.has("networkChange 21"));
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StubLog.has("networkChange 20"));

        controller.pause();
        StubLog.clear();
        app.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StubLog.lines().isEmpty());
    }

    @Test
    public void keysAndActivityResultsReachTheCore() throws Exception
    {
        Activity activity = launch(null).get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        Intent photo = new Intent("android.media.action.IMAGE_CAPTURE");
        activity.startActivityForResult(photo, 101);
        shadowOf(activity).receiveResult(photo, Activity.RESULT_OK, null);
        activity.startActivityForResult(photo, 101);
        shadowOf(activity).receiveResult(photo, Activity.RESULT_CANCELED, null);
        assertTrue(StubLog.has("keyDown " + KeyEvent.KEYCODE_A));
        assertTrue(StubLog.has("fireActivityResult 101 -1"));
        assertTrue(StubLog.has("fireActivityResult 101 0"));
    }
}
