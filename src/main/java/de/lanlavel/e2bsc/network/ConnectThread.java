/*
 * Runs a polling loop on its own thread: it opens a native message connection through JNISercom's
 * static calls, turns each message map it reads into a notification, and destroys the connection
 * once told to stop. close() runs on another thread, and the two volatile flags are the only state
 * the two threads share: stop ends the loop, and loggedin tells close() that cleanup has finished.
 */
package de.lanlavel.e2bsc.network;

import android.content.Context;
import android.util.Log;

import de.lanlavel.e2bsc.R;
import de.lanlavel.e2bsc.utils.NotificationClient;

import java.util.Map;
import java.util.Objects;

public class ConnectThread extends Thread
{
    /**
     * Icon names the native side may send; any other name falls back to the default notification
     * icon.
     */
    private final String JAVA_DRAWABLE_ZMS = "e2bsc_zms";
    private final String JAVA_DRAWABLE_BMS = "e2bsc_bms";
    private final String JAVA_MAP_DRAWABLES = "drawables";
    private final String JAVA_MAP_ARG1 = "arg1";
    private final String JAVA_MAP_ARG2 = "arg2";
    private final String JAVA_MAP_TEXT_INH = "text_inh";
    /**
     * True from connect until DBBMSGDestroy returns; close() polls it to learn that run() has
     * finished.
     */
    public volatile boolean loggedin = false;
    private final int timeOut = 5000;
    private volatile boolean stop;
    private JNISercom sercom;
    private Context context;


    public ConnectThread(JNISercom sercom, Context context)
    {
        this.sercom = sercom;
        this.context = context;
        setName("ConnThread");
    }


    public void run()
    {
        Map<String,String> message;

        // Create must come before Connect, and loggedin is set only after both have returned.
        JNISercom.DBBMSGCreate();
        JNISercom.DBBMSGConnect();
        loggedin = true;

        Log.i("ConnThread", "Waiting for Message Loop");

        while (!stop)
        {
            try
            {
                if (JNISercom.waitForReadyRead())
                {
                    // close() may have set stop during the wait; checking again skips a read on a
                    // connection that is about to be destroyed.
                    if (stop)
                        break;

                    message = JNISercom.getBBmsg();
                    for (Map.Entry<String, String> entry: message.entrySet())
                    {
                         Log.i("ConnThread", "Key: " + entry.getKey () + ", Value: " + entry.getValue ());
                    }
                    // A slot whose key is missing stays 0, so that position gets no icon.
                    int[] message_drawables = new int[2];
                    String drawable_name = null;
                    for (int i = 0; i < message_drawables.length; i++)
                    {
                       drawable_name = message.get(JAVA_MAP_DRAWABLES + i);
                       if (drawable_name != null)
                       {
                           switch (drawable_name) {
                               case JAVA_DRAWABLE_ZMS:
                                   message_drawables[i] = R.drawable.zms;
                                   break;
                               case JAVA_DRAWABLE_BMS:
                                   message_drawables[i] = R.drawable.bms;
                                   break;
                               default:
                                   message_drawables[i] = R.drawable.e2bsc_notification;
                                   break;
                           }
                       }
                    }
                    String msg_text_inh = "e2bsc";
                    int msg_arg1 = 0;
                    int msg_arg2 = 0;
                    if (message.containsKey(JAVA_MAP_TEXT_INH)) msg_text_inh = message.get(JAVA_MAP_TEXT_INH);
                    // A non-numeric arg1 or arg2 makes Integer.parseInt throw
                    // NumberFormatException, which this loop does not catch.
                    if (message.containsKey(JAVA_MAP_ARG1)) msg_arg1 = Integer.parseInt(Objects.requireNonNull(message.get(JAVA_MAP_ARG1)));
                    if (message.containsKey(JAVA_MAP_ARG2)) msg_arg2 = Integer.parseInt(Objects.requireNonNull(message.get(JAVA_MAP_ARG2)));
                    NotificationClient.notify(msg_text_inh, "e2bsc", msg_arg1, context, true, message, message_drawables);
                }
                // Sleeps whether or not a message arrived, so at most one message is handled every
                // five seconds.
                sleep(timeOut);
            }
            catch (InterruptedException e)
            {
                // An interrupt from close() lands here; the loop then checks stop, which close()
                // set first, and goes on to cleanup.
                e.printStackTrace();
            }
        }

        Log.i("BB-ConnThread", "Done... cleaning up...");
        JNISercom.DBBMSGDestroy();

        loggedin = false;
    }


    /**
     * sleep is static, so the caller's thread waits here. That is five checks five seconds apart,
     * about 25 s, for run() to clear loggedin before the thread is interrupted.
     */
    public void close()
    {
        stop = true;
        int descent = 5;

        try
        {
            while (loggedin)
            {
                if (descent < 1)
                {
                    // After five checks, interrupt() wakes run() from its sleep so it can reach
                    // cleanup.
                    interrupt();
                    break;
                }
                descent--;
                sleep(timeOut);
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
