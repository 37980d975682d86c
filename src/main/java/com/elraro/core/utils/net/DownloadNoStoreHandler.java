/*
 * Fetches the text at a URL on a worker thread and posts it to a Handler without saving it, with
 * what set to the sign given to the constructor. A run posts the body on success. It posts the
 * string error instead on a refused connection, a status of 400 or more, or an I/O failure.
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
 * @ClassName: DownloadNoStoreHandler
 *
 * @Description: 下载网络文本并通过Handler返回，不保存
 *
 */
public class DownloadNoStoreHandler implements Runnable {

	private String httpPath = null;
	private Handler progressHandler = null;// 提示文本
	private int sign =0;


	public DownloadNoStoreHandler(String httpPath, Handler progressHandler, int sign) {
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
			int resCode = 404;
			try {
				resCode = httpConn.getResponseCode();
			} catch (ConnectException ce) {
				// A refused connection sends "error" here, once.
				sendMsg("error");
				ce.printStackTrace();
				return;
			}
			// Statuses of 400 and above post error. Lower ones, redirects included, read the body.
			if (resCode >= 400) {
				sendMsg("error");
			} else {

				httpConn.connect();
				is = httpConn.getInputStream();

				ByteArrayOutputStream sb = new ByteArrayOutputStream();
				int n = 0;
				// Reads in 1 MB chunks and collects the whole body in memory before posting.
				// toString decodes the bytes with the platform default charset.
				byte[] b = new byte[1024 * 1024];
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
		// Receivers sharing one Handler can tell runs apart by what.
		msg.what = sign;
		msg.obj = message;
		progressHandler.sendMessage(msg);
	}

	@Override
	public void run() {
		downLoadServiceObject(httpPath);
	}
}
