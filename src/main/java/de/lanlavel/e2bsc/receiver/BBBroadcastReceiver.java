/*
 * Relays broadcasts to BackgroundService. Widget trip actions and service start/stop requests pass
 * through under their own action, boot completion becomes a start request, and any other action
 * starts the service with no action set. scheduleJob separately queues a job for the same service
 * component to run 1 to 3 seconds later on any network.
 */
package de.lanlavel.e2bsc.receiver;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import de.lanlavel.e2bsc.services.BackgroundService;
import de.lanlavel.e2bsc.widgets.Z200Widget;

public class BBBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BBBroadcast", "Received intent with Action: " + intent.getAction());
        String action = intent.getAction();
        // Built before the switch so that the default case still sends an explicit intent to the
        // service, carrying a null action that onStartCommand answers with START_NOT_STICKY.
        Intent serviceIntent = new Intent(context, BackgroundService.class);

        if(action != null) {
            switch (action) {
                case Z200Widget.ACTION_WIDGET_LEAVES:
                case Z200Widget.ACTION_WIDGET_TRIPSTART:
                case Z200Widget.ACTION_WIDGET_TRIPEND:
                case Z200Widget.ACTION_WIDGET_ARRIVES:
                    serviceIntent.setAction(action);
                    break;
                case Intent.ACTION_BOOT_COMPLETED:
                    // tell our backgroundservice to start
                    serviceIntent.setAction(BackgroundService.E2BSC_SERVICE_START);
                    break;
                case BackgroundService.E2BSC_SERVICE_START:
                case BackgroundService.E2BSC_SERVICE_STOP:
                    serviceIntent.setAction(action);
                    break;
                default:
                    break;
            }

            // From API 26 on, a service started this way must call startForeground soon.
            // BackgroundService does so only for E2BSC_SERVICE_START, so the others start plainly.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !BackgroundService.E2BSC_SERVICE_START.equals(serviceIntent.getAction()))
                context.startService(serviceIntent);
            else
                context.startForegroundService(serviceIntent);
        }

    }

    static public void scheduleJob(Context context) {
        ComponentName serviceComponent = new ComponentName(context, BackgroundService.class);
        // Job id 0 is fixed, so scheduling again replaces any pending job with that id.
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
        builder.setMinimumLatency(1 * 1000); // wait at least
        builder.setOverrideDeadline(3 * 1000); // maximum delay
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // getSystemService(Class) needs API 23 or later.
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
    }
}
