// Stand-in for Qt for Android's QtActivity: loads the native library that the manifest's
// meta-data android.app.lib_name names, as Qt's loader does, and becomes QtNative.activity().
package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.qtproject.qt.android.QtNative;

public class QtActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try {
            Bundle metaData = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            System.loadLibrary(metaData.getString("android.app.lib_name"));
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        QtNative.setActivity(this);
    }
}
