/*
 * Downloads a URL on a worker thread into a file named fileName and reports progress to a Handler
 * as it goes. The file sits in a cache directory under the device data directory, whose relative
 * path comes from the qr_xml_file_cache property. run starts the transfer, and each read posts an
 * Integer percentage. The run then posts -1 on completion, or -2 on an error status or an
 * exception, all with what left at 0.
 */
package com.elraro.core.utils.net;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.elraro.core.utils.PropertiesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 
 * @Description: 下载网络文件XML多线程类
 * 通过长度信息获取实时百分比数字
 */

public class DownloadHandler implements Runnable {


	private String httpPath = null;
	private Handler progressHandler = null;// 提示文本
	private String fileName = null;

	public DownloadHandler(String httpPath, Handler progressHandler,
						   String fileName) {
		this.httpPath = httpPath;
		this.progressHandler = progressHandler;
		this.fileName = fileName;

	}



	private void downLoadServiceXML(String strPath) {

		InputStream is = null;
		FileOutputStream fos = null;
		HttpURLConnection httpConn = null;
		Float downSize = (float) 0;
		int len = -1;
		try {
			URL url = new URL(strPath);
			File dir = getImageCacheDirectory();

			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, fileName);
			httpConn = (HttpURLConnection) url.openConnection();
			// Stays 404 when the connection is refused, so that case falls into the -2 branch.
			int resCode = 404;
			try {
				resCode = httpConn.getResponseCode();
			} catch (ConnectException ce) {
				ce.printStackTrace();
			}
			// Any status below 400, redirects included, counts as success. An existing file is
			// deleted first so the new body replaces it.
			if (resCode < 400) {
				if (file.exists()) {
					file.delete();
				}
				fos = new FileOutputStream(file);
				httpConn.connect();
				// getContentLength() is -1 when the server sends no length; then no percentage is
				// sent.
				Float countSize = new Float(httpConn.getContentLength());
				is = httpConn.getInputStream();
				byte[] buf = new byte[64];
				while ((len = is.read(buf)) != -1) {
					fos.write(buf, 0, len);
					downSize += len;
					if (countSize > 0) {
						// Sent after every 64-byte read, so the same percentage can repeat. For
						// example, 192 of 1000 bytes gives round(19.2) = 19.
						sendMsg(Math.round(downSize * 100 / countSize));
					}
				}
				// -1 signals completion and -2 an HTTP error status or a failed download; receivers
				// must tell these apart from progress values 0 to 100.
				sendMsg(-1);
			} else {
				sendMsg(-2);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			sendMsg(-2);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			sendMsg(-2);
		} catch (IOException e) {
			e.printStackTrace();
			// A failure mid-stream posts -2 after whatever progress values were already sent.
			sendMsg(-2);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.flush();
					fos.close();
				}
				if (httpConn != null) {
					httpConn.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 得到图片缓存目录
	 */
	private File getImageCacheDirectory() {
		String filePath = PropertiesUtil.getInstance().getValue(
				"qr_xml_file_cache");
		return new File(Environment.getDataDirectory(), filePath);
	}

	private void sendMsg(int message) {
		Message msg = new Message();
		// The int is boxed into obj and what stays 0, so receivers read the value from obj.
		msg.obj = message;
		progressHandler.sendMessage(msg);
	}

	@Override
	public void run() {
		downLoadServiceXML(httpPath);
	}
}
