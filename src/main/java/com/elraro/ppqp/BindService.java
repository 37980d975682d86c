/*
 * Bound service that runs a server version check on a background thread. When that thread reports
 * back through a main-looper Handler, the service registers an update receiver and opens
 * DialogActivity in a new task. Clients bind, take the service from MyBinder.getService, then call
 * serverCheck. Because mHandler is created in onCreate, serverCheck only works once onCreate has
 * run.
 */
package com.elraro.ppqp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.elraro.core.utils.net.DownloadNoStoreService;

public class BindService extends Service {

    private final IBinder binder = new MyBinder();
    private UpdateReceiver updateReceiver = null;
    private Handler mHandler;
    private Thread updateThread = null;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("test", "onBind");
        return binder;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("test", "onCreate");
        // handleMessage calls toString on msg.obj, so the runnable must post a non-null obj, which
        // is then used as the version string.
        mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.i("test", "LowMemoryWarningService-->onCreate-->mHandler-->handleMessage");
                BindService.this.update(msg.obj.toString());
            }
        };

    }

    /*
     * 弹出提示对话框
     */
    private void showUpdateDialog(String version) {
        Intent intent = new Intent(getApplicationContext(), DialogActivity.class);
        // An activity started from a Service context needs FLAG_ACTIVITY_NEW_TASK, and
        // EXCLUDE_FROM_RECENTS keeps the dialog out of the recents list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("version", version);
        startActivity(intent);
    }

    public class MyBinder extends Binder {

        BindService getService() {

            // Hands bound clients the service instance itself, so they call serverCheck directly
            // in the same process.
            return BindService.this;

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("test", "onDestroy");
        if (updateThread == null) {
            return;
        }
        try {
            // Waits at most 1 ms for the check thread and does not interrupt it, so the thread may
            // keep running after the service is destroyed.
            updateThread.join(1);
        } catch (InterruptedException e) {
            Log.e("test", e.getMessage(), e);
        }
    }

    public void serverCheck(Context context) {
        Log.d("test", "serverCheck begin");
        // The runnable gets mHandler and reports its result through it, which brings the result
        // back to the main thread before update runs.
        updateThread = new Thread(new DownloadNoStoreService(mHandler, context));
        updateThread.start();
    }

    public void update(String version) {
        registerReceiver();
        showUpdateDialog(version);
    }

    private void registerReceiver() {
        updateReceiver = new UpdateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lampapp.update.receiver");
        // The receiver is registered on the Application context, so its lifetime is tied to the
        // process rather than to this service.
        this.getApplication().registerReceiver(updateReceiver, intentFilter);
    }
}
