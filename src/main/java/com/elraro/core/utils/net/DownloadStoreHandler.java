/*
 * Fetches the text at a URL on a worker thread and posts it to a Handler as a String, with what
 * set to the sign given to the constructor. Any failure posts the string error instead.
 */
package com.elraro.core.utils.net;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 
 * @ClassName: DownloadStoreHandler
 *
 * @Description: 数据更新
 *
 */
public class DownloadStoreHandler implements Runnable {

	private String httpPath = null;
	private Handler progressHandler = null;// 提示文本
	private int sign =0;


	public DownloadStoreHandler(String httpPath, Handler progressHandler, int sign) {
		this.httpPath = httpPath;
		this.progressHandler = progressHandler;
		this.sign = sign;
	}

	private void downLoadServiceObject(String strPath) {

		InputStream is = null;
		HttpURLConnection httpConn = null;
		try {
			URL url = new URL(strPath);

			httpConn = (HttpURLConnection) url.openConnection();
			// A refused connection only logs and leaves this at 404, so the check below posts
			// error.
			int resCode = 404;
			try {
				resCode = httpConn.getResponseCode();
			} catch (ConnectException ce) {
				ce.printStackTrace();
			}
			// Statuses below 400, redirects included, are treated as success and read in full.
			if (resCode >= 400) {
					
					sendMsg("error");
			}else {

				httpConn.connect();
				is = httpConn.getInputStream();

				ByteArrayOutputStream sb = new ByteArrayOutputStream();
				int n = 0;
				// Reads 1 KB at a time into memory. The whole body is posted at once after the
				// stream ends, decoded with the platform default charset.
				byte[] b = new byte[1024];
				while ((n = is.read(b)) != -1) {
					sb.write(b, 0, n);
				}
				sendMsg(sb.toString());
			}
		} catch (MalformedURLException e) {
			sendMsg("error");
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			sendMsg("error");
			e.printStackTrace();
		} catch (IOException e) {
			sendMsg("error");
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (httpConn != null) {
					httpConn.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private void sendMsg(String message) {
		Message msg = new Message();
		msg.what = sign;
		msg.obj = message;
		progressHandler.sendMessage(msg);
	}

	@Override
	public void run() {
		downLoadServiceObject(httpPath);
	}
}
