/*
 * Confirmation screen for saving a file. It reads a URL from the down_path extra and proposes the
 * part after the last slash as the file name; confirm starts DownloaderTask and closes the screen.
 * The task downloads over HTTP into a ShopClient folder on external storage via writeToSDCard and
 * refuses any name whose canonical path leaves that folder. On success it broadcasts the saved
 * path under download.receiver to the DownloadReceiver registered just before the task started. On
 * failure it unregisters that receiver and shows a toast, and an existing file with the same name
 * is reported as done without downloading.
 */
package com.elraro.ppqp;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elraro.core.utils.activity.ActivityUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadActivity extends Activity {
    private DownloadReceiver downloadReceiver;

    private Button ok; // 确定按钮
    private Button cancel; // 取消按钮
    private EditText editText; // 下载文件名
    /**
     * Overwritten from the intent in onResume and becomes null when the down_path extra is absent.
     */
    private String downpath = "";

    private void registerReceiver() {
        this.downloadReceiver = new DownloadReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("download.receiver");
        // Registered on the Application context, so it still receives the broadcast after this
        // activity finishes.
        this.getApplication().registerReceiver(this.downloadReceiver, intentFilter);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download);
        ActivityUtils.activityList.add(this);
        this.ok = findViewById(R.id.confirmdown);
        this.cancel = findViewById(R.id.canceldown);
        this.editText = findViewById(R.id.editText1);

        this.ok.setOnClickListener(new View.OnClickListener() {
            // 如果点取确定
            @Override
            public void onClick(View arg0) {
                // With no URL, nothing is started and the screen just closes.
                if (downpath == null || "".equals(downpath)) {
                } else {
                    DownloadActivity.this.registerReceiver();
                    // The task reads the URL as params[0] and the file name, as edited by the
                    // user, as params[1].
                    new DownloaderTask().execute(downpath, editText.getText().toString());
                }
                // Closes immediately; the task keeps running and reports only through the
                // broadcast or the toast.
                DownloadActivity.this.finish();
            }
        });

        this.cancel.setOnClickListener(new View.OnClickListener() {
            // 如果点取取消
            @Override
            public void onClick(View arg0) {
                // 关闭窗口
                DownloadActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        this.downpath = intent.getStringExtra("down_path");
        if (downpath != null) {
            // For example, .../files/a%20b.apk gives a%20b.apk; without a slash lastIndexOf
            // returns -1, so the whole string is used.
            this.editText.setText(downpath.substring(downpath.lastIndexOf("/") + 1));
        }
    }

    // 文件下载
    private class DownloaderTask extends AsyncTask<String, Void, String> {
        public DownloaderTask() {
        }

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            // Decodes percent escapes in the name, turning a%20b.apk into a b.apk; this
            // single-argument form uses the platform default charset.
            String fileName = URLDecoder.decode(params[1]);
            Log.i("tag", "fileName=" + fileName);
            File dirPath = new File(Environment.getExternalStorageDirectory(), "ShopClient");
            File file = new File(dirPath, fileName);
            // The canonical-path check rejects names such as ../x that resolve outside ShopClient;
            // the task then returns null and the failure path runs.
            if (!isInsideDirectory(dirPath, file)) {
                Log.i("tag", "Invalid file name.");
                return null;
            }
            // An existing file counts as success, and its full path is returned without any
            // network request.
            if (file.exists()) {
                Log.i("tag", "The file has already exists.");
                fileName = file.getPath();
            } else {
                try {
                    HttpClient client = new DefaultHttpClient();
                    HttpGet get = new HttpGet(url);
                    HttpResponse response = client.execute(get);
                    int code = response.getStatusLine().getStatusCode();
                    // Any status other than 200 gives null, which onPostExecute treats as a
                    // failure.
                    if (HttpStatus.SC_OK == code) {
                        InputStream inputStream = response.getEntity().getContent();
                        DownloadActivity.this.writeToSDCard(fileName, inputStream);
                        inputStream.close();
                        fileName = file.getPath();
                    } else {
                        fileName = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fileName = null;
                }
            }
            return fileName;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread. A null result unregisters the receiver that onClick
            // registered, while on success the receiver stays registered here and gets the path by
            // broadcast.
            if (result == null) {
                DownloadActivity.this.getApplication().unregisterReceiver(DownloadActivity.this.downloadReceiver);
                Toast toast = Toast.makeText(DownloadActivity.this, "下载失败，请稍后再试！", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                Intent intent = new Intent();
                intent.putExtra("path", result);
                intent.setAction("download.receiver");
                DownloadActivity.this.getApplication().sendBroadcast(intent);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(final Void... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Copies the stream into ShopClient/fileName in 2048-byte chunks, creating the folder first;
     * when external storage is not mounted it only logs.
     */
    public void writeToSDCard(String fileName, InputStream inputStream) throws IOException {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File directory = new File(Environment.getExternalStorageDirectory(), "ShopClient");
            File file = new File(directory, fileName);
            if (!isInsideDirectory(directory, file)) {
                Log.i("tag", "Invalid file name.");
                return;
            }
            // mkdirs does nothing when the folder already exists and is reached only after the
            // name check passes.
            directory.mkdirs();
            try {
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buffer = new byte[2048];
                int byteCount = 0;
                while ((byteCount = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                fos.flush();// 刷新缓冲区
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
                throw e;
            }
        } else {
            Log.i("tag", "NO SDCard.");
        }
    }

    private static boolean isInsideDirectory(File directory, File file) {
        try {
            // The trailing separator keeps a sibling such as /sd/ShopClientX from matching the
            // prefix /sd/ShopClient, and any exception while resolving paths counts as outside.
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
