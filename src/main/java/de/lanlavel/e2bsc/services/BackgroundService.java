/*
 * Runs the app's long-lived connection as a Qt-backed service. onCreate builds the JNISercom
 * bridge and a ConnectThread, then polls the thread's loggedin flag once per second for up to ten
 * seconds. After a successful login it sets servicerunning and broadcasts E2BSC_SERVICE_STARTED to
 * every Z200Widget. onStartCommand dispatches on the action: start promotes the service to
 * foreground with a notification whose button broadcasts a stop request back through
 * BBBroadcastReceiver, and stop leaves the foreground and notifies the widgets. The bridge and
 * thread are static, so isRunning and later instances see the most recent ones.
 */
package de.lanlavel.e2bsc.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import de.lanlavel.e2bsc.R;
import de.lanlavel.e2bsc.network.ConnectThread;
import de.lanlavel.e2bsc.network.JNISercom;
import de.lanlavel.e2bsc.receiver.BBBroadcastReceiver;
import de.lanlavel.e2bsc.widgets.Z200Widget;

import org.qtproject.qt.android.bindings.QtService;

public class BackgroundService extends QtService {
    /**
     * Static so that isRunning can answer without a service instance; onCreate replaces it each
     * time.
     */
    private static JNISercom jni_sercom;
    private static String ANDROID_CHANNEL_ID = "de.lanlavel.e2bsc";
    private static String ANDROID_CHANNEL_NAME = "MessageService";
    private static int ANDROID_FOREGROUND_ID = 1001;
    /**
     * Survives across service instances; onCreate closes the previous thread only if it had logged
     * in.
     */
    private static ConnectThread connThread;

    public static final String E2BSC_SERVICE_START = "e2bscServiceStart";
    public static final String E2BSC_SERVICE_STARTED = "e2bscServiceStarted";
    public static final String E2BSC_SERVICE_STOP = "e2bscServiceStop";
    public static final String E2BSC_SERVICE_Z200_UPDATE = "e2bscZ200Update";

    /**
     * The channel is built as IMPORTANCE_HIGH and then lowered to NONE before registration, so it
     * is registered with NONE. Registering the same id again does not create a second channel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager) {
        String channelId = ANDROID_CHANNEL_ID;
        String channelName = ANDROID_CHANNEL_NAME;
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    public BackgroundService() {
        super();
    }

    @Override
    public void onCreate() {
        Log.i("BackgroundService","onCreate ");
        jni_sercom = new JNISercom();

        if (connThread != null && connThread.loggedin)
            connThread.close();
        connThread = new ConnectThread(jni_sercom, this);
        connThread.start();

        // Wait for connect Thread to finish login...
        int i = 10; // Max wait for login
        do {
            Log.e("BackgroundService", "Waiting for login..." + i);
            if (jni_sercom != null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The pre-decrement means i = 10 allows ten sleeps, and the timeout fires on the
                // tenth.
                if (--i == 0) {
                    Log.e("BackgroundService", "Timeout while trying to wait for login, Aborting");
                    stopSelf();
                    return;
                }
            }
        } while (!connThread.loggedin);

        jni_sercom.servicerunning = true;

        // Background handler thread, priority will be lower than that of the calling thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // tell the widgets that the service has started
        Intent updateIntent = new Intent(this, Z200Widget.class);
        updateIntent.setAction(E2BSC_SERVICE_STARTED);
        // Collects the ids of all placed Z200Widget instances so that the widget receiver can
        // update each one.
        int[] appWidgetId = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
                    new ComponentName(getApplication(), Z200Widget.class));
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetId);
        sendBroadcast(updateIntent);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        String action = intent.getAction();
        Log.i("BackgroundService", "onStartCommand Received intent with Action: " + action);
        if(action == null) return Service.START_NOT_STICKY;

        Bitmap icon;

        switch (action) {
            case E2BSC_SERVICE_STOP: {
                // stop service and remove notification
                Log.i("BackgroundService","Service Stop called");
                // Removes the notification. The widget broadcast below still goes out, because the
                // service is destroyed only after this call returns.
                stopForeground(true);
                stopSelf();
                // Also tell all widgets that they are no longer connected
                Intent updateIntent = new Intent(this, Z200Widget.class);
                updateIntent.setAction(E2BSC_SERVICE_STOP);
                int[] appWidgetId = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Z200Widget.class));
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetId);
                sendBroadcast(updateIntent);
                return Service.START_NOT_STICKY;
            }
            case E2BSC_SERVICE_START:
                Log.i("BackgroundService","Service start called");
                // prepare notification with a stop action
                Intent stopIntent = new Intent(this, BBBroadcastReceiver.class);
                stopIntent.setAction(E2BSC_SERVICE_STOP);
                // The request code comes from the current time truncated to int.
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent that has the same
                // request code.
                PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher_e2bsc);

                NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(
                        1,
                        JNISercom.getTx(777),
                        stopPendingIntent)
                        .build();
                // Stays empty below API 26, where NotificationCompat does not use a channel.
                String CHANNEL_ID = "";

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    CHANNEL_ID = createNotificationChannel(notificationManager);
                Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setOngoing(true)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setContentTitle(JNISercom.getTx(778))
                        .setSmallIcon(R.drawable.e2bsc_notification)
                        .setLargeIcon(icon)
                        .setContentText(JNISercom.getLtx(778,(byte)1))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .addAction(stopAction)
                        .build();
                // Meets the startForegroundService contract used by BBBroadcastReceiver and
                // startBackgroundService. START_REDELIVER_INTENT has the system resend this start
                // intent if the process is killed.
                startForeground(ANDROID_FOREGROUND_ID, notification);
                return Service.START_REDELIVER_INTENT;

            case Z200Widget.ACTION_WIDGET_LEAVES:
            case Z200Widget.ACTION_WIDGET_TRIPSTART:
            case Z200Widget.ACTION_WIDGET_TRIPEND:
            case Z200Widget.ACTION_WIDGET_ARRIVES:
                // These actions need no work here; their intent is only kept for redelivery.
                return Service.START_REDELIVER_INTENT;

            default:
                return Service.START_NOT_STICKY;

        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i("BackgroundService","onTaskRemoved");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Assumes onCreate has assigned both static fields.
        connThread.close();
        jni_sercom.servicerunning = false;
        jni_sercom.Destroy(); // This makes cleanup
        Log.i("BackgroundService", "onDestroy");
    }

    public static void startBackgroundService(Context context) {
        Intent intent = new Intent(context, BackgroundService.class);
        intent.setAction(BackgroundService.E2BSC_SERVICE_START);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            context.startService(intent);
        else
            context.startForegroundService(intent);
    }

    /**
     * False before any onCreate. It becomes true only after a successful login wait and turns
     * false again in onDestroy.
     */
    public static boolean isRunning() {
        if (jni_sercom == null) return false;
        return jni_sercom.servicerunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
