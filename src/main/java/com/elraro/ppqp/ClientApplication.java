/*
 * Process-wide application object. On start it reads the version and APK URLs from resources into
 * static fields, initialises JPush, stores itself as the instance returned by getInstance, and
 * starts the BMapManager map engine with the key from resources. Static fields such as mExpireTime
 * and the URLs are shared state read by other screens. MyGeneralListener reports map engine
 * network and permission errors as toasts and clears m_bKeyRight on a bad key, and onTerminate
 * releases the map engine.
 */
package com.elraro.ppqp;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

public class ClientApplication extends Application {

    private static final String TAG = "ClientApplication";
    public boolean m_bKeyRight = true;
    public BMapManager mBMapManager = null;

    public static boolean mHasShowExpiredDialog = false;

    public static String mExpireTime = null;

    public static String stringUrl = null;
    public static String stringDataUrl = "http://shop.example/appindex.htm";
    public static String updateUrl = null;

    private static ClientApplication mInstance = null;

    /**
     * Returns null until onCreate has assigned mInstance.
     */
    public static ClientApplication getInstance() {
        return mInstance;
    }

    public void initEngineManager(Context context) {
        // The manager is created only once; a later call reuses it but still calls init again.
        if (mBMapManager == null) {
            System.out.println();
            mBMapManager = new BMapManager(context);
        }

        // A false result from init shows a toast through getInstance, which works here only
        // because onCreate sets mInstance before calling this method.
        if (!mBMapManager.init(ClientApplication.this.getResources().getString(R.string.MAP_KEY),
                new MyGeneralListener())) {
            Toast.makeText(ClientApplication.getInstance().getApplicationContext(), "BMapManager  初始化错误", Toast.LENGTH_LONG).show();
        }
    }

    // 常用事件监听，用来处理通常的网络错误，授权验证错误等
    static class MyGeneralListener implements MKGeneralListener {

        @Override
        public void onGetNetworkState(int iError) {
            // 2: 网络连接错误, 3: 网络数据错误
            if (iError == 2) {
                Toast.makeText(ClientApplication.getInstance().getApplicationContext(), "网络出错",
                        Toast.LENGTH_LONG).show();
            } else if (iError == 3) {
                Toast.makeText(ClientApplication.getInstance().getApplicationContext(), "请输入正确的检索条件",
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onGetPermissionState(int iError) {
            if (iError == 300) {
                // 授权Key错误：
                Toast.makeText(ClientApplication.getInstance().getApplicationContext(), "key错误", Toast.LENGTH_LONG)
                        .show();
                // This is the only place the flag changes: it starts true, and nothing in this
                // class sets it back.
                ClientApplication.getInstance().m_bKeyRight = false;
            }
        }
    }

    @Override
    public void onCreate() {
        // Resources can be read here before super.onCreate because the application context is
        // already attached.
        stringUrl = this.getResources().getString(R.string.version_url);
        updateUrl = this.getResources().getString(R.string.apk_url);
        Log.d(TAG, "onCreate");
        super.onCreate();
        // 初始化极光
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        System.out.println("初始化 JPush");

        JPushInterface.setDebugMode(true); 	// 设置开启日志,发布时请关闭日志
        JPushInterface.init(this);     		// 初始化 JPush
        // This must come before initEngineManager, because its failure toast and the listener
        // callbacks go through getInstance().
        mInstance = this;
        initEngineManager(this);
    }

    @Override
    public void onTerminate() {
        // 程序终止的时候执行
        if (mBMapManager != null) {
            mBMapManager.destroy();
            // Cleared after destroy so that a later initEngineManager call would build a fresh
            // manager.
            mBMapManager = null;
        }
        super.onTerminate();
    }

}
