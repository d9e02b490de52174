/*
 * Qt activity that forwards lifecycle, key, activity-result and connectivity events to native code
 * through static native methods, and turns incoming VIEW or SEND intents into file paths for the
 * native side. An intent that arrives before native startup is only flagged in isIntentPending.
 * The native side must call checkPendingIntents with a working directory, which sets isInitialized
 * and processes the held intent; after that, onNewIntent processes new intents immediately. The
 * network receiver is registered in onResume and unregistered in onPause, so changes are reported
 * only while the activity is in the foreground.
 */
package de.lanlavel.e2bsc.sharex;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

import de.lanlavel.e2bsc.utils.QSharePathResolver;
import de.lanlavel.e2bsc.utils.QShareUtils;

import org.qtproject.qt.android.bindings.QtActivity;

public class QShareActivity extends QtActivity {
    /**
     * Static, so these flags outlive a single activity instance within the process.
     */
    public static boolean isInitialized = false;
    public static boolean isIntentPending = false;
    /**
     * Destination folder for files copied out of content URIs; it is set only by
     * checkPendingIntents.
     */
    public static String workingDirPath;

    private static final int BB_TAKE_PHOTO_REQUEST_CODE = 101;

    /**
     * Raw integers passed to the native lifeCycleChange and networkChange calls.
     */
    private static final int BB_ACTIVITY_ONSTART = 10;
    private static final int BB_ACTIVITY_ONRESUME = 11;
    private static final int BB_ACTIVITY_ONPAUSE = 12;
    private static final int BB_ACTIVITY_ONSTOP = 13;
    private static final int BB_ACTIVITY_ONRESTART = 14;

    private static final int BB_NETWORK_NONE_AVAILABLE = 20;
    private static final int BB_NETWORK_WIFI_AVAILABLE = 21;
    private static final int BB_NETWORK_MOBILE_AVAILABLE = 22;
    private static final int BB_NETWORK_VPN_AVAILABLE = 23;

    public QShareActivity(){
        super();
    }

    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

            // The active network has a single type, so at most one of these checks reports. A null
            // active network is reported as BB_NETWORK_NONE_AVAILABLE.
            if(activeNetInfo != null){
                if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI){
                    Log.d("e2bsc Network Change","WIFI is available");
                    networkChange(BB_NETWORK_WIFI_AVAILABLE);
                }
                if(activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                    Log.d("e2bsc Network Change","Mobile is available");
                    networkChange(BB_NETWORK_MOBILE_AVAILABLE);
                }
                if(activeNetInfo.getType() == ConnectivityManager.TYPE_VPN){
                    Log.d("e2bsc Network Change","VPN is available");
                    networkChange(BB_NETWORK_VPN_AVAILABLE);
                }
            }
            else{
                Log.d("e2bsc Network Change","No interface available");
                networkChange(BB_NETWORK_NONE_AVAILABLE);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("e2bsc","onCreate QShareActivity");

        Intent intent = getIntent();

        //check if launched with an intent from outside
        if(intent != null) {
            String action = intent.getAction();
            // The intent is only flagged here, because the native side may not be ready yet;
            // checkPendingIntents processes it later.
            if (action != null) {        // process the intent once initialized
                Log.d("e2bsc onCreate ", action);
                isIntentPending = true;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifeCycleChange(BB_ACTIVITY_ONSTART);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifeCycleChange(BB_ACTIVITY_ONRESUME);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registering in every onResume and unregistering in every onPause keeps the calls paired.
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifeCycleChange(BB_ACTIVITY_ONPAUSE);

        unregisterReceiver(networkChangeReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifeCycleChange(BB_ACTIVITY_ONSTOP);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        lifeCycleChange(BB_ACTIVITY_ONRESTART);
    }

    @Override
    public void onDestroy() {
        Log.d("e2bsc","onDestroy QShareActivity");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult", "requestCode: "+requestCode);

        if(resultCode == RESULT_OK) Log.d("onActivityResult: ", "SUCCESS");
        else Log.d("onActivityResult: ", "CANCEL");

        // Both codes are forwarded whatever the result; requestCode is the value the caller used,
        // such as BB_TAKE_PHOTO_REQUEST_CODE.
        fireActivityResult(requestCode, resultCode);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d("e2bsc","onNewIntent");
        super.onNewIntent(intent);
        // Replaces the stored intent so that processIntent, which reads getIntent, sees the new
        // one.
        setIntent(intent);
        if (isInitialized) processIntent();
        else isIntentPending = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        keyDown(keyCode);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called from native code once it can receive files; workDir must be set before any content
     * URI is copied.
     */
    public void checkPendingIntents(String workDir) {
        isInitialized = true;
        workingDirPath = workDir;

        Log.d("e2bsc", workDir);
        if(isIntentPending == true) {          // there is something to process from an external intent
            isIntentPending = false;
            Log.d("e2bsc", "checkPendingIntents: true");
            processIntent();

        }
        else Log.d("e2bsc","nothingPending");

    }

    /**
     * VIEW takes the URI from the intent data and SEND takes it from EXTRA_STREAM. A file URI is
     * passed through unless it points into the app data directory. A content URI is first resolved
     * to a real path, and it is copied into workingDirPath when that fails.
     */
    private void processIntent() {
        Uri contentUri;
        String action;
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            action = "VIEW";
            contentUri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            action = "SEND";
            // Unwrap data
            Bundle extras = intent.getExtras();
            contentUri = extras == null ? null : (Uri) extras.get(Intent.EXTRA_STREAM);
        }
        else {
            Log.d("e2bsc unknown action:", String.valueOf(intent.getAction()));
            return;
        }
        Log.d("e2bsc action:", action);

        // Check intent for urls
        if(contentUri == null) {
            Log.d("e2bsc Intent URI:", "is null");
            return;
        }
        Log.d("e2bsc Intent URI:", contentUri.toString());

        // get scheme
        String scheme = contentUri.getScheme();
        if(scheme == null) {
            Log.d("e2bsc URI Scheme:", "is null");
            return;
        }

        if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            Log.d("e2bsc Intent File URI: ", contentUri.toString());
            // Paths inside the app's private data directory are rejected, so an incoming intent
            // cannot hand the native side the app's own files.
            if (isInDataDir(contentUri.getPath())) {
                Log.d("e2bsc Intent File URI:", "points into app data directory");
                return;
            }
            setFileUrlReceived(contentUri.toString());
        }
        else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            // Unwrap data
            Log.d("e2bsc Content URI: ", contentUri.toString());
            ContentResolver cr = getContentResolver();

            // Get extension from mimetype
            String mymime = MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(contentUri));
            Log.d("e2bsc", "Intent extension: " + mymime);
            Log.d("e2bsc", " Intent MimeType: "+cr.getType(contentUri));

            // Get filename
            String myname = QShareUtils.getContentName(cr, contentUri);
            if(myname == null) Log.d("e2bsc Intent Name:", "is NULL");
            else Log.d("e2bsc Intent Name:", myname);

            // Try to resolve to external filepath
            String filePath = QSharePathResolver.getRealPathFromURI(this, contentUri);
            if(filePath == null) Log.d("e2bsc PathResolver:", "filePath is NULL");
            else if(isInDataDir(filePath)) Log.d("e2bsc PathResolver:", "filePath points into app data directory");
            else {
                Log.d("e2bsc PathResolver:", filePath);
                // The resolved path is used directly only when native code confirms the file
                // exists; otherwise control falls through to the copy.
                if(checkFileExits(filePath)) {
                    setFileUrlReceived(filePath);
                    return;
                }
            }
            // Try to extract a file from contentUri if resolving path failed
            filePath = QShareUtils.createFile(cr, contentUri, workingDirPath);
            if(filePath == null) {
                Log.d("e2bsc Intent FilePath:", "is NULL");
                return;
            }
            setFileReceivedAndSaved(filePath);
        }
        else {
            Log.d("e2bsc unknown scheme: ", scheme);
            return;
        }
    }

    /**
     * Canonical paths resolve ".." and links, so "/data/data/pkg/../pkg/files/x" counts as inside.
     * The separator check keeps "/data/data/pkgX" from matching "/data/data/pkg". Null paths and
     * IOException both count as inside, which leads to rejection.
     */
    private boolean isInDataDir(String path) {
        if (path == null) return true;
        try {
            String target = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }
    // Native functions
    public static native void keyDown(int keyCode);
    public static native void fireActivityResult(int requestCode, int resultCode);
    public static native void lifeCycleChange(int lifecycleID);
    public static native void networkChange(int networkID);
    public static native boolean checkFileExits(String filepath);
    public static native void setFileUrlReceived(String filepath);
    public static native void setFileReceivedAndSaved(String filepath);
}
