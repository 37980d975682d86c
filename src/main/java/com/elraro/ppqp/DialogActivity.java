/*
 * Version-update prompt started by BindService. Confirm schedules a FileDownloadReturnPathHandler
 * runnable one second later, passing the APK URL from resources and the name ShopClient.apk, then
 * closes the dialog. The handler receives the resulting path and rebroadcasts it under the action
 * that BindService registers its UpdateReceiver for. Cancel just closes.
 */
package com.elraro.ppqp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.elraro.core.utils.activity.ActivityUtils;
import com.elraro.core.utils.net.FileDownloadReturnPathHandler;

/*
 * 显示版本更新提示对话框
 */
public class DialogActivity extends Activity {

    private Button ok; // 确定按钮
    private Button cancel; // 取消按钮
    private Handler updatahandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.version_update);
        // Adds this activity to the shared ActivityUtils list.
        ActivityUtils.activityList.add(this);
        this.ok = findViewById(R.id.ok);
        this.cancel = findViewById(R.id.cancel);
        // Bound to the main looper, so the delayed runnable's run method and the result message
        // are both handled on the main thread, even after finish().
        this.updatahandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.d("test", String.valueOf(msg.obj));
                // A null obj means the download failed, so no broadcast is sent; otherwise obj's
                // string form goes out as the path extra.
                if (msg.obj == null) { // 下载失败
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("path", String.valueOf(msg.obj));
                intent.setAction("lampapp.update.receiver");
                // Sent through the Application context so it still goes out after this activity
                // has finished.
                DialogActivity.this.getApplication().sendBroadcast(intent);
            }
        };
        this.ok.setOnClickListener(new View.OnClickListener() {
            // 如果点取确定
            @Override
            public void onClick(View arg0) {
                // finish() is called right after posting, yet the runnable still fires one second
                // later because the handler's looper keeps running.
                updatahandler.postDelayed(new FileDownloadReturnPathHandler(DialogActivity.this.getResources()
                        .getString(R.string.apk_url), updatahandler, "ShopClient.apk"), 1000);
                // 关闭窗口
                DialogActivity.this.finish();
            }
        });
        this.cancel.setOnClickListener(new View.OnClickListener() {
            // 如果点取取消
            @Override
            public void onClick(View arg0) {
                // 关闭窗口
                DialogActivity.this.finish();
            }
        });
    }
}
