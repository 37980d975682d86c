/*
 * Fetches an image on a worker thread, keeps a copy in a cache folder under the data directory,
 * and hands the decoded Bitmap, or null, to a Handler as Message.obj. run first looks for the
 * cache file named by fileName and decodes it directly if present. Only when it is absent does
 * downLoadImage fetch the URL, write the file and decode it. The cache folder name is read from
 * PropertiesUtil when the instance is built.
 */
package com.elraro.core.utils.net;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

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

public class ImageDownloadHandler implements Runnable {

	private Handler progressHandler;
	private String fileName;
	private String httpPath;
	/**
	 * Resolved at construction, so PropertiesUtil must already be able to supply the folder name
	 * when the handler is created.
	 */
	private File fileDirectory = getImageCacheDirectory();

	/**
	 * 构造方法
	 * 
	 * @param http
	 * @param progressHandler
	 * @param fileName
	 */
	public ImageDownloadHandler(String http, Handler progressHandler, String fileName) {
		this.httpPath = http;
		this.progressHandler = progressHandler;
		this.fileName = fileName;
	}

	/**
	 * 下载并修改对应Bitmap文件
	 * 
	 * @param http
	 */
	private void downLoadImage(String http) {
		URL url = null;
		FileOutputStream fos = null;
		File file = null;
		InputStream is = null;
		HttpURLConnection httpConnection = null;
		try {
			url = new URL(http);
			if (!fileDirectory.exists()) {
				fileDirectory.mkdirs();
			}
			file = new File(fileDirectory, fileName);
			httpConnection = (HttpURLConnection) url.openConnection();
			// Starts at 404 so a ConnectException takes the path that writes nothing.
			int statusCode = 404;
			try {
				statusCode = httpConnection.getResponseCode();
			}catch (ConnectException e1) {
				Log.e("downloadImage", e1.getMessage());
			}
			// A status of 400 or more writes nothing but leaves file set, so decodeFile later
			// finds no file and yields null.
			if (statusCode < 400) {
				if (file.exists()) {
					file.delete();
				}
				fos = new FileOutputStream(file);
				httpConnection.connect();
				is = httpConnection.getInputStream();
				// Copies in 64-byte chunks until end of stream.
				byte[] buffer = new byte[64];
				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
			}
		}catch (MalformedURLException e) {
			Log.e("downloadImage", e.getMessage());
		}catch (FileNotFoundException e) {
			Log.e("downloadImage", e.getMessage());
		}catch (IOException e) {
			Log.e("downloadImage", e.getMessage());
			file.delete();
			file = null;
		}finally {
			try {
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.flush();
					fos.close();
				}
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
			}catch (IOException e) {
				Log.e("downloadImage", e.getMessage());
			}
		}
		// decodeFile returns null for a missing or undecodable file, so the Handler can receive
		// null even after a download completed.
		sendMsg(file != null ? BitmapFactory.decodeFile(file.getPath()) : null);
	}

	/**
	 * 获取Bitmap的缓存位置
	 * 
	 * @return 数据目录下的缓存路径
	 */

	private File getImageCacheDirectory() {
		// Joins the folder name from properties to the data directory.
		return new File(android.os.Environment.getDataDirectory(),
				PropertiesUtil.getInstance().getValue("qr_img_folder_cache"));
	}

	/**
	 * 返回对应信息
	 * 
	 * @param obj
	 */
	private void sendMsg(Object obj) {
		Message msg = new Message();
		msg.obj = obj;
		progressHandler.sendMessage(msg);
	}

	/**
	 * 重写run方法：有缓存则直接返回，否则下载
	 */
	@Override
	public void run() {
		// On a cache hit the existing file is decoded and sent without any request, so run never
		// refreshes an image that is already cached.
		File file = new File(fileDirectory, fileName);
		if (file.exists()) {
			sendMsg(BitmapFactory.decodeFile(file.getPath()));
		}else {
			downLoadImage(httpPath);
		}
	}
}
