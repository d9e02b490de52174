/*
 * Drives the background service, its boot receiver, its widget and its job under Robolectric,
 * checking what Android sees and which native calls StubLog recorded. Robolectric records service
 * starts instead of running them. start() therefore turns the recorded intent into a
 * ServiceController, and startedService() first idles the main looper so queued broadcasts and
 * pending intents have run. The controller is kept in a field so that stopService() can stop and
 * destroy it after each test. StubLog is emptied before each test because its file outlives tests.
 */
package de.lanlavel.e2bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import de.lanlavel.e2bsc.receiver.BBBroadcastReceiver;
import de.lanlavel.e2bsc.services.BackgroundService;
import de.lanlavel.e2bsc.widgets.Z200Widget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager lists what the service posted, so tests can read
     * notifications by id and count them.
     */
    private final NotificationManager notifications =
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Set by start(). It stays null when no service was started and is cleared when a test
     * destroys the service itself, so stopService() then has nothing to stop.
     */
    private ServiceController<BackgroundService> service;

    @Before
    public void setUp() throws Exception
    {
        StubLog.clear();
    }

    /** Stops the service as its notification's action does, so that the widgets hear it before the next test. */
    @After
    public void stopService()
    {
        // The stop intent runs through onStartCommand before destroy(), in the same order as a tap
        // on the notification's action.
        if (service != null)
            service.withIntent(new Intent(BackgroundService.E2BSC_SERVICE_STOP)).startCommand(0, 9).destroy();
        // Idling delivers the broadcasts that the stop sent, so widgets receive them now rather
        // than during the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the broadcasts that wait and returns the service intent that the app started last. */
    private Intent startedService()
    {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Creates the service from the intent that the app started, as Android does. */
    private BackgroundService start()
    {
        // This only asks Android for a start. The recorded intent is then given to a controller
        // that runs onCreate and onStartCommand with flags 0 and start id 1, like a first start.
        BackgroundService.startBackgroundService(app);
        service = Robolectric.buildService(BackgroundService.class, startedService()).create().startCommand(0, 1);
        return service.get();
    }

    /**
     * The widget's label text while no service runs, compared as it stands; it is checked both
     * before any start and after a stop.
     */
    private static final String LABEL_STOPPED = "ltx754.1";

    private int placeWidget()
    {
        // Returns the new widget id; placing a widget runs a fresh Z200Widget instance, which
        // draws the state at that moment.
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(Z200Widget.class, R.layout.z200_widget);
    }

    private String label(int widget)
    {
        // Reads the state label from the view that the widget manager holds for this id, so it
        // reflects the provider's last update.
        return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.LblState))
            .getText().toString();
    }

    @Test
    public void startLogsInAndPostsTheForegroundNotification() throws Exception
    {
        // Placed before the start, so the service's start has to reach a widget that already
        // exists.
        int widget = placeWidget();
        BackgroundService running = start();

        assertTrue(BackgroundService.isRunning());
        // containsAll ignores order and other calls. The PTRCreate line carries the external
        // storage path with /e2bsc appended, the folder whose inbox the message test fills.
        assertTrue(StubLog.lines().containsAll(Arrays.asList("ServiceCreate",
            "PTRCreate " + Environment.getExternalStorageDirectory() + "/e2bsc", "DBBMSGCreate", "DBBMSGConnect")));
        // The widget shows this once e2bscServiceStarted reached it with its id.
        assertEquals("Not ready yet", label(widget));

        Notification foreground = shadowOf(running).getLastForegroundNotification();
        assertEquals("tx778", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ltx778.1", foreground.extras.getString(Notification.EXTRA_TEXT));
        // Exactly one action, the stop action that the next test sends.
        assertEquals(1, foreground.actions.length);
        assertEquals("tx777", foreground.actions[0].title);
    }

    @Test
    public void notificationActionStopsTheService() throws Exception
    {
        int widget = placeWidget();
        BackgroundService running = start();
        // Sending the action's pending intent only records a service start. That intent is fetched
        // below and delivered by hand to the same running instance with start id 2.
        shadowOf(running).getLastForegroundNotification().actions[0].actionIntent.send();
        Intent stop = startedService();
        assertEquals(BackgroundService.E2BSC_SERVICE_STOP, stop.getAction());

        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(running).isForegroundStopped());
        assertTrue(shadowOf(running).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(LABEL_STOPPED, label(widget));

        service.destroy();
        // Destroyed here, so the field is cleared and stopService() does not destroy the service a
        // second time.
        service = null;
        assertTrue(StubLog.lines().containsAll(Arrays.asList("DBBMSGDestroy", "ServiceDestroy")));
        assertFalse(BackgroundService.isRunning());
    }

    @Test
    public void channelMessagesBecomeNotifications() throws Exception
    {
        start();
        File inbox = new File(Environment.getExternalStorageDirectory(), "e2bsc/inbox");
        inbox.mkdirs();
        Files.write(new File(inbox, "1").toPath(),
                    "text_inh=Arrived\narg1=5\ndrawables0=e2bsc_zms\ndrawables1=e2bsc_bms\n".getBytes());
        // File 1 sets arg1=5, which becomes notification id 5, and names both drawables; file 2
        // has only text and lands at id 0. The wait below polls until id 0 appears, for at most 30
        // × 500 ms = 15 s, which is room for two messages at 5 s each.
        Files.write(new File(inbox, "2").toPath(), "text_inh=Plain\n".getBytes());

        // ConnectThread handles one message every 5 s.
        for (int wait = 0; wait < 30 && shadowOf(notifications).getNotification(0) == null; wait++)
            Thread.sleep(500);
        Notification first = shadowOf(notifications).getNotification(5);
        Notification second = shadowOf(notifications).getNotification(0);
        assertEquals("Arrived", first.extras.getString(Notification.EXTRA_TEXT));
        // The drawables0 entry chose the small icon and drawables1 a large icon, and the extras
        // keep arg1 as the string "5".
        assertEquals(R.drawable.zms, first.getSmallIcon().getResId());
        assertNotNull(first.getLargeIcon());
        assertEquals("5", first.extras.getString("arg1"));
        assertEquals("Plain", second.extras.getString(Notification.EXTRA_TEXT));
        // Without drawables entries the icon id is 0, so NotificationClient falls back to its
        // default small icon.
        assertEquals(R.drawable.e2bsc_notification, second.getSmallIcon().getResId());
    }

    @Test
    public void bootStartsTheService()
    {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = startedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        // The boot broadcast reaches BBBroadcastReceiver, which answers with a service start that
        // carries the start action.
        assertEquals(BackgroundService.E2BSC_SERVICE_START, started.getAction());
    }

    @Test
    public void widgetButtonsReachTheRunningService()
    {
        assertEquals(LABEL_STOPPED, label(placeWidget()));

        BackgroundService running = start();
        // Android hands each broadcast to a new provider instance, as placing a widget does here.
        int widget = placeWidget();
        assertEquals("Not ready yet", label(widget));
        int[] buttons = {R.id.BtnArrives, R.id.BtnLeaves, R.id.BtnTripStart, R.id.BtnTripEnd};
        String[] actions = {"ActionReceiverArrives", "ActionReceiverLeaves", "ActionReceiverTripStart",
                            "ActionReceiverTripEnd"};
        for (int i = 0; i < buttons.length; i++)
        {
            // Each click fires the button's pending intent, which starts the service with that
            // button's action. The intent is then delivered to the running instance with start ids
            // 2 to 5, and each time the service asks for redelivery.
            shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(buttons[i]).performClick();
            Intent started = startedService();
            assertEquals(actions[i], started.getAction());
            assertEquals(Service.START_REDELIVER_INTENT, running.onStartCommand(started, 0, i + 2));
        }
    }

    @Test
    public void onlyTheStartActionAsksForAForegroundService()
    {
        List<String> foreground = new ArrayList<>();
        // Records the action of every intent passed to startForegroundService while still
        // forwarding it, so foreground starts can be told apart from plain ones.
        ContextWrapper context = new ContextWrapper(app)
        {
            @Override
            public ComponentName startForegroundService(Intent service)
            {
                foreground.add(service.getAction());
                return super.startForegroundService(service);
            }
        };
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, BackgroundService.E2BSC_SERVICE_STOP,
                                          "ActionReceiverArrives", "unknown"})
            new BBBroadcastReceiver().onReceive(context, new Intent(action));
        // Only the boot broadcast asked for a foreground start, using the start action, yet all
        // four broadcasts started the service.
        assertEquals(Arrays.asList(BackgroundService.E2BSC_SERVICE_START), foreground);
        assertEquals(4, shadowOf(app).getAllStartedServices().size());
    }

    @Test
    public void scheduleJobLeavesJobZeroForTheService()
    {
        BBBroadcastReceiver.scheduleJob(app);
        // The job is read back by id 0: it targets the service, may run after 1000 ms, must run by
        // 3000 ms and needs any network.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(0);
        assertEquals(BackgroundService.class.getName(), job.getService().getClassName());
        assertEquals(1000, job.getMinLatencyMillis());
        assertEquals(3000, job.getMaxExecutionDelayMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    }
}
