/*
 * Launches QShareActivity the way a launcher or a sharing app would, and checks through StubLog's
 * recorded native calls what reaches the core: lifecycle steps, network changes, keys, activity
 * results and files. Files that arrive at launch are held, and checkPendingIntents(dir) hands them
 * on; later intents go at once. SenderProvider plays the sending app. It serves a display name,
 * bytes and, under /media, a _data path, which decides whether content is copied into dir or
 * handed on by its path. launch() is shared with ProvidersTest.
 */
package de.lanlavel.e2bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class QShareActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        // The activity's static flags survive between tests in one JVM, so each test starts with
        // them reset.
        StubLog.clear();
        QShareActivity.isInitialized = false;
        QShareActivity.isIntentPending = false;
    }

    /** Starts the activity that the manifest's launcher intent resolves to, as a phone's launcher does. */
    static ActivityController<? extends Activity> launch(Intent intent) throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest decides which class is launched; an intent that is passed in keeps its
        // action and data but is sent to that component.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) intent = launcher;
        intent.setComponent(launcher.getComponent());
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create and resume and makes the activity visible, so
        // receivers tied to resume are live.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    @Test
    public void launchReportsLifecycle() throws Exception
    {
        ActivityController<? extends Activity> controller = launch(null);
        assertTrue(controller.get() instanceof QShareActivity);
        controller.pause().stop().restart();
        // Launch logs 10, 11 and 12, pause and stop log 13 and 14, and restart logs 10 again.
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

        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_VPN};
        for (int i = 0; i < types.length; i++)
        {
            // Wi-Fi, mobile and VPN connections must log 21 + i, that is 21, 22 and 23, each as
            // the newest line.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                types[i], 0, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(change);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("networkChange " + (21 + i), StubLog.lines().get(StubLog.lines().size() - 1));
        }
        // With no active network, 20 is logged.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StubLog.has("networkChange 20"));

        // After pause the receiver no longer hears the broadcast, so the cleared log stays empty.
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
        // RESULT_OK is -1 and RESULT_CANCELED is 0; the core gets them after the request code 101.
        shadowOf(activity).receiveResult(photo, Activity.RESULT_OK, null);
        activity.startActivityForResult(photo, 101);
        shadowOf(activity).receiveResult(photo, Activity.RESULT_CANCELED, null);
        assertTrue(StubLog.has("keyDown " + KeyEvent.KEYCODE_A));
        assertTrue(StubLog.has("fireActivityResult 101 -1"));
        assertTrue(StubLog.has("fireActivityResult 101 0"));
    }

    /** The sending app's part: serves a display name and bytes, and a _data path under /media. */
    public static class SenderProvider extends ContentProvider
    {
        /**
         * Static because Robolectric creates the provider itself; the test sets the file before
         * any query.
         */
        static File source;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            // Only /media paths get a _data column, so QSharePathResolver finds no column for
            // other URIs and returns null.
            boolean media = uri.getPath().startsWith("/media");
            MatrixCursor cursor = new MatrixCursor(media ? new String[]{OpenableColumns.DISPLAY_NAME, "_data"}
                                                         : new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(media ? new Object[]{"report.txt", source.getPath()} : new Object[]{"report.txt"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            // Every URI opens the same source file read-only, so a copy's bytes can be compared
            // with it.
            return ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri)
        {
            return "text/plain";
        }

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }

    private static List<String> handedOn() throws Exception
    {
        // Only setFile calls hand a file to the core; all other logged calls are ignored.
        return StubLog.lines().stream().filter(line -> line.startsWith("setFile")).collect(Collectors.toList());
    }

    private static Intent view(String uri)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void viewedFilesWaitForTheCoreThenArriveAtOnce() throws Exception
    {
        String outside = "file://" + Environment.getExternalStorageDirectory() + "/doc.pdf";
        ActivityController<? extends Activity> controller = launch(view(outside));
        QShareActivity activity = (QShareActivity) controller.get();
        // The core is not ready at launch, so the viewed file is held.
        assertTrue(handedOn().isEmpty());

        activity.checkPendingIntents(app.getFilesDir().getPath());
        assertEquals(Arrays.asList("setFileUrlReceived " + outside), handedOn());

        StubLog.clear();
        controller.newIntent(view(outside + "2"));
        controller.newIntent(view("https://example.org/doc.pdf"));
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        // Only the second file URL is handed on; an https link and a MAIN intent without data give
        // nothing.
        assertEquals(Arrays.asList("setFileUrlReceived " + outside + "2"), handedOn());
    }

    @Test
    public void launcherIntentMissingUrisAndDataFolderPathsHandNothingOn() throws Exception
    {
        ActivityController<? extends Activity> controller = launch(null);
        ((QShareActivity) controller.get()).checkPendingIntents(app.getFilesDir().getPath());
        File dataDir = new File(app.getApplicationInfo().dataDir);
        controller.newIntent(view("file://" + dataDir + "/files/settings.db"));
        // This path reaches a.db directly in the data folder once x/.. is resolved, so it is
        // refused like the first.
        controller.newIntent(view("file://" + dataDir.getParent() + "/x/../" + dataDir.getName() + "/a.db"));
        // A VIEW intent without data, an empty intent and a SEND without a stream have no URI to
        // hand on.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        controller.newIntent(new Intent());
        controller.newIntent(new Intent(Intent.ACTION_SEND));
        assertTrue(handedOn().isEmpty());
    }

    @Test
    public void sharedContentIsCopiedOrHandedOnByItsPath() throws Exception
    {
        SenderProvider.source = new File(Environment.getExternalStorageDirectory(), "report.txt");
        Files.write(SenderProvider.source.toPath(), "shared bytes".getBytes());
        Robolectric.setupContentProvider(SenderProvider.class, "sender");
        File workDir = new File(app.getFilesDir(), "work");
        workDir.mkdirs();
        // The shared path lacks /media, so no _data comes back and the content has to be copied.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://sender/shared/7"));
        ActivityController<? extends Activity> controller = launch(send);
        ((QShareActivity) controller.get()).checkPendingIntents(workDir.getPath());

        // The copy is named by the provider's display name and put in the folder passed to
        // checkPendingIntents.
        File copy = new File(workDir, "report.txt");
        assertEquals(Arrays.asList("setFileReceivedAndSaved " + copy.getAbsolutePath()), handedOn());
        assertEquals("shared bytes", new String(Files.readAllBytes(copy.toPath())));

        copy.delete();
        StubLog.clear();
        // A /media URI yields the _data path, which is handed on as a URL without copying, so the
        // deleted copy stays absent.
        controller.newIntent(view("content://sender/media/7"));
        assertEquals(Arrays.asList("setFileUrlReceived " + SenderProvider.source.getPath()), handedOn());
        assertFalse(copy.exists());
    }
}
