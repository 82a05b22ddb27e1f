/*
 * Base activity for the app. It applies the configured light or dark theme, logs heap figures
 * under memory pressure, and keeps a binding to MXService from onStart to onStop. The binding goes
 * through a nested connection object, which stores the service's Messenger in a static field. It
 * then forwards each callback to the activity's own onServiceConnected or onServiceDisconnected,
 * which subclasses override. Once connected, subclasses send integer codes with sendMessage; codes
 * sent while unbound, or before the connection arrives, are dropped.
 */
package com.peltetia.mexplorer.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.service.MXService;
import com.peltetia.mexplorer.util.MXDrawUtils;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXLog.LogType;

import java.lang.ref.WeakReference;

public class MXBaseActivity extends Activity implements ServiceConnection {

    /**
     * This field is static, so one Messenger is shared by every instance of every subclass. It is
     * set when a connection arrives and cleared on disconnect, but not on unbind.
     */
    protected static Messenger _message;
    /**
     * Holds the result of bindService until doUnbindService runs. True means the bind request was
     * accepted, not that the Messenger has arrived yet.
     */
    private boolean isBinding;

    final ServiceConnection _serviceConnection = new ActivityServiceConnection(this);

    /**
     * Does nothing unless a bind is active and a Messenger is present, so calls made in onCreate,
     * or after onStop has unbound, are lost. The message carries only the code in what; a
     * RemoteException is printed and swallowed.
     */
    protected void sendMessage(int what) {
        if (isBinding && _message != null) {
            try {
                Message msg = Message.obtain(null, what);
                _message.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void doBindService() {
        isBinding = bindService(new Intent(this, MXService.class), _serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {
        if (isBinding) {
            // Detach our existing connection.
            unbindService(_serviceConnection);
            isBinding = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and before any content view is inflated, or
        // the views are built with the manifest theme instead.
        setMXTheme();
        super.onCreate(savedInstanceState);
    }

    protected void setMXTheme() {
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // set theme for activity
        if (MXConfigs.sharedInstance().getTheme() == MXEnum.MXTheme.MXThemeLight)
            setTheme(R.style.MXTheme_Light);
        else
            setTheme(R.style.MXTheme_Dark);
    }

    @Override
    public void onLowMemory() {
        // Logs, in bytes, the heap ceiling, the heap currently reserved and its free part;
        // onTrimMemory logs the same figures for any trim level.
        MXLog.Log(LogType.General, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        MXLog.Log(LogType.General, ">>>>>>>>> Max Memory: " + Runtime.getRuntime().maxMemory());
        MXLog.Log(LogType.General, ">>>>>>>>> Total Memory: " + Runtime.getRuntime().totalMemory());
        MXLog.Log(LogType.General, ">>>>>>>>> Free Memory: " + Runtime.getRuntime().freeMemory());
        MXLog.Log(LogType.General, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        MXLog.Log(LogType.General, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        MXLog.Log(LogType.General, ">>>>>>>>> Max Memory: " + Runtime.getRuntime().maxMemory());
        MXLog.Log(LogType.General, ">>>>>>>>> Total Memory: " + Runtime.getRuntime().totalMemory());
        MXLog.Log(LogType.General, ">>>>>>>>> Free Memory: " + Runtime.getRuntime().freeMemory());
        MXLog.Log(LogType.General, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        super.onTrimMemory(level);
    }

    /**
     * Walks the view tree depth first. Image views go to MXDrawUtils, and every other leaf loses
     * its drawing cache and background; ViewGroups keep their own backgrounds.
     */
    protected void recycleView(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);
                recycleView(childView);
            }
        } else if (view instanceof ImageView)
            MXDrawUtils.recycleImageView((ImageView)view);
        else {
            view.destroyDrawingCache();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                view.setBackground(null);
            else
                view.setBackgroundDrawable(null);
        }
    }

    void removeAllView(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);
                removeAllView(childView);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding here and unbinding in onStop keeps the connection only between these two
        // callbacks; BIND_AUTO_CREATE starts MXService if it is not running.
        doBindService();
    }

    @Override
    protected void onStop() {
        // Because this unbinds before super.onStop, a subclass that sends a message in its own
        // onStop must send it before calling this.
        doUnbindService();
        super.onStop();
    }

    // <editor-fold desc="ServiceConnection">
    private static class ActivityServiceConnection implements ServiceConnection {
        WeakReference<Activity> _weakReferenceActivity;

        public ActivityServiceConnection(Activity activity) {
            this._weakReferenceActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The Messenger is stored before forwarding, so an overriding onServiceConnected can
            // call sendMessage at once, as MXCreateSessionActivity does.
            _message = new Messenger(service);
            if (_weakReferenceActivity != null && _weakReferenceActivity.get() != null) {
                MXLog.Log(LogType.MXService, _weakReferenceActivity.get().getClass().getSimpleName() + " attached to MXService");
                // While the activity has not been collected this test always passes, since
                // MXBaseActivity implements ServiceConnection, and the subclass override is
                // reached.
                if (_weakReferenceActivity.get() instanceof ServiceConnection)
                    ((ServiceConnection)(_weakReferenceActivity.get())).onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            _message = null;
            if (_weakReferenceActivity != null && _weakReferenceActivity.get() != null) {
                MXLog.Log(LogType.MXService, _weakReferenceActivity.get().getClass().getSimpleName() + " discontected to MXService");
                if (_weakReferenceActivity.get() instanceof ServiceConnection)
                    ((ServiceConnection)(_weakReferenceActivity.get())).onServiceDisconnected(className);
            }
        }
    }

    /**
     * Empty hook reached through ActivityServiceConnection after the Messenger is set; subclasses
     * override it.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }
    // </editor-fold>


}
