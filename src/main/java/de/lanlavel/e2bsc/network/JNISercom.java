/*
 * Java side of the native "e2bsc" library: the static block loads it when the class is first used,
 * and the constructor starts the native service and gives it an "e2bsc" folder under external
 * storage before the static message calls are used.
 */
package de.lanlavel.e2bsc.network;

import android.os.Environment;

import java.util.Map;

public class JNISercom
{
    public boolean servicerunning;


    public JNISercom()
    {
        ServiceCreate();
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/e2bsc";
        PTRCreate(path);
    }


    public void Destroy()
    {
        ServiceDestroy();
        servicerunning = false;
    }


    private static native void ServiceCreate();

    private static native void ServiceDestroy();

    public static native void DBBMSGCreate();

    public static native void DBBMSGConnect();

    public static native void DBBMSGDestroy();

    public static native boolean waitForReadyRead();

    public static native void PTRCreate(String path);

    public static native String getTx(int textId);

    public static native String getLtx(int textId, byte line);

    public static native Map<String, String> getBBmsg();


    static
    {
        System.loadLibrary("e2bsc");
    }

}
