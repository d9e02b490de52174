/*
 * Runs a home-screen widget whose label and four buttons depend on a static serviceStarted flag,
 * which is set by service start and stop broadcasts. Each of those broadcasts rewrites its own
 * action to a widget update and feeds it back through onReceive, so every redraw sees the new
 * flag. The redraw runs onUpdate, which calls JNISercom.PTRCreate and then rebuilds each widget
 * through updateAppWidget. Button presses come back to this provider as private actions, and
 * onReceive turns each one into a public action sent to BBBroadcastReceiver.
 */
package de.lanlavel.e2bsc.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.widget.RemoteViews;

import de.lanlavel.e2bsc.R;
import de.lanlavel.e2bsc.network.JNISercom;
import de.lanlavel.e2bsc.receiver.BBBroadcastReceiver;
import de.lanlavel.e2bsc.services.BackgroundService;

public class Z200Widget extends AppWidgetProvider {


    public static final String INTENT_EXTRA_WIDGETIDS = "appWidgetIds";
    /**
     * Outgoing actions, one per button, set on the intent sent to BBBroadcastReceiver.
     */
    public static final String ACTION_WIDGET_ARRIVES = "ActionReceiverArrives";
    public static final String ACTION_WIDGET_LEAVES = "ActionReceiverLeaves";
    public static final String ACTION_WIDGET_TRIPSTART = "ActionReceiverTripStart";
    public static final String ACTION_WIDGET_TRIPEND = "ActionReceiverTripEnd";
    /**
     * Static, because Android makes a new provider instance for each broadcast, so an instance
     * field would not outlast one call; it starts false until a start broadcast arrives.
     */
    private static boolean serviceStarted = false;
    /**
     * Private click actions that the PendingIntents carry back into onReceive, where the switch
     * matches them.
     */
    private static final String onButtonAClick = "onArriveClick";
    private static final String onButtonLClick = "onLeaveClick";
    private static final String onButtonSClick = "onTripStartClick";
    private static final String onButtonEClick = "onTripEndClick";

    /**
     * Builds a new RemoteViews on each call, and updateAppWidget replaces the whole previous view,
     * so click handlers from an earlier started state do not carry over.
     */
    void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        RemoteViews views;

        views = new RemoteViews(context.getPackageName(), R.layout.z200_widget);
        if (serviceStarted) {
            Log.d("Z200Widget", "service Started = true");
            String sSolltextTransponderFehlt = "Not ready yet";
            views.setTextViewText(R.id.LblState, sSolltextTransponderFehlt);
            // Each button gets its own PendingIntent, so a press is told apart only by its action
            // string.
            views.setOnClickPendingIntent(R.id.BtnArrives, getPendingSelfIntent(context, onButtonAClick));
            views.setOnClickPendingIntent(R.id.BtnLeaves, getPendingSelfIntent(context, onButtonLClick));
            views.setOnClickPendingIntent(R.id.BtnTripStart, getPendingSelfIntent(context, onButtonSClick));
            views.setOnClickPendingIntent(R.id.BtnTripEnd, getPendingSelfIntent(context, onButtonEClick));
        } else {
            Log.d("Z200Widget", "service Started = false");
            // When the service is not started, only the label is set and the buttons get no click
            // intents, so pressing them does nothing.
            String sService = JNISercom.getLtx(754, (byte) 1);
            views.setTextViewText(R.id.LblState, sService);
        }
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        String path=Environment.getExternalStorageDirectory() + "/e2bsc";
        // Runs once per update broadcast, before any widget is drawn, with a folder path under
        // external storage.
        JNISercom.PTRCreate(path);
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String TAG = "Z200Widget";

        Log.d(TAG, "Received intent with Action: " + intent.getAction());
        // An explicit component, so only BBBroadcastReceiver gets the translated button action.
        Intent rIntent = new Intent(context, BBBroadcastReceiver.class);
        String sAction = intent.getAction();

        // An intent with no action falls through and is ignored, and so is any action the switch
        // does not list.
        if (sAction != null) {
            switch (sAction) {
                case BackgroundService.E2BSC_SERVICE_STARTED:
                    Log.d(TAG, "Received Service started Intent");
                    // The flag must be set before the re-dispatch, because the recursive call
                    // reaches the update case below and the redraw reads serviceStarted.
                    serviceStarted = true;
                    intent.setAction(
                       AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    );
                    onReceive(context,intent);
                    break;

                case BackgroundService.E2BSC_SERVICE_STOP:
                    Log.d(TAG, "Received Service stopped Intent");
                    serviceStarted = false;
                    intent.setAction(
                            AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    );
                    onReceive(context,intent);
                    break;

                // Lifecycle actions go to the base class, which calls onDisabled, onUpdate or
                // onEnabled.
                case AppWidgetManager.ACTION_APPWIDGET_DISABLED:
                    super.onReceive(context, intent);
                    break;

                case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                    super.onReceive(context, intent);
                    break;

                case AppWidgetManager.ACTION_APPWIDGET_ENABLED:
                    super.onReceive(context, intent);
                    break;

                // For example, onArriveClick goes out as ActionReceiverArrives; the other three
                // buttons follow the same pattern.
                case onButtonAClick:
                    super.onReceive(context, intent);
                    rIntent.setAction(ACTION_WIDGET_ARRIVES);
                    context.sendBroadcast(rIntent);
                    break;

                case onButtonLClick:
                    super.onReceive(context, intent);
                    rIntent.setAction(ACTION_WIDGET_LEAVES);
                    context.sendBroadcast(rIntent);
                    break;

                case onButtonSClick:
                    super.onReceive(context, intent);
                    rIntent.setAction(ACTION_WIDGET_TRIPSTART);
                    context.sendBroadcast(rIntent);
                    break;

                case onButtonEClick:
                    super.onReceive(context, intent);
                    rIntent.setAction(ACTION_WIDGET_TRIPEND);
                    context.sendBroadcast(rIntent);
                    break;

            }
        }
    }

    /**
     * Aims the intent at this provider class, so the click broadcast comes back to onReceive. The
     * four buttons share request code 0 but still get distinct PendingIntents, because the action
     * is part of intent matching.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
