// Stand-in for Qt for Android's QtService: a plain Service, as the app's service only needs the base class.
package org.qtproject.qt.android.bindings;

import android.app.Service;

public abstract class QtService extends Service
{
}
