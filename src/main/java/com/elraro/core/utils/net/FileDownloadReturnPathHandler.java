/*
 * Downloads one URL into a fixed folder on external storage on a worker thread and reports the
 * saved file's path, or null, to a Handler as Message.obj. run deletes any existing copy of the
 * file. It then calls updataDownload, which fetches the body and ends by passing the path to
 * sendMsg. The target directory is fixed when the object is built, while the URL and file name
 * come from the constructor.
 */
package com.elraro.core.utils.net;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloadReturnPathHandler implements Runnable {

	private Handler progressHandler = null;
	private String fileName = null;
	private String httpPath = null;
	/**
	 * Resolved once per instance at construction, so the directory does not follow later changes
	 * in external storage state.
	 */
	private File fileDirectory = getImageCacheDirectory();

	/**
	 * 构造方法
	 * @param http
	 * @param progressHandler
	 * @param fileName
	 */
	public FileDownloadReturnPathHandler(String http, Handler progressHandler,
			String fileName){
		this.httpPath = http;
		this.progressHandler = progressHandler;
		this.fileName = fileName;
	}

	/**
	 * 下载文件并返回其本地路径
	 * @param http
	 */
	private void updataDownload(String http) {
		URL url = null;
		FileOutputStream fos = null;
		File file = null;
		InputStream is = null;
		HttpURLConnection httpConnection = null;
		try {
			url = new URL(http);
			if(!fileDirectory.exists()){
				fileDirectory.mkdirs();
			}
			file = new File(fileDirectory, fileName);
			httpConnection = (HttpURLConnection) url.openConnection();
			// Starts at 404 so that a ConnectException while reading the status falls into the
			// failure branch and the reported path is null.
			int statusCode = 404;
			try {
				statusCode = httpConnection.getResponseCode();
			} catch (ConnectException e1) {
				Log.e("updata download", e1.getMessage());
			}
			// Any status below 400, including 3xx, is treated as success and the body is written;
			// a 404, for example, sets file to null instead.
			if (statusCode < 400) {
				if (file.exists()) {
					file.delete();
				}
				fos = new FileOutputStream(file);
				httpConnection.connect();
				is = httpConnection.getInputStream();
				// Copies in 64-byte chunks until read returns -1 at end of stream.
				byte[] buffer = new byte[64];
				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
			} else {
				file = null;
			}
		} catch (MalformedURLException e) {
			Log.e("updata download", e.getMessage());
		} catch (FileNotFoundException e) {
			Log.e("updata download", e.getMessage());
			file = null;
		} catch (IOException e) {
			Log.e("updata download", e.getMessage());
			file.delete();
			file = null;
		}finally{
			try {
				if(is != null)
					is.close();
				if(fos != null){
					fos.flush();
					fos.close();
				}
				if(httpConnection != null)
					httpConnection.disconnect();
			} catch (IOException e) {
				Log.e("updata download", e.getMessage());
			}
		}
		// The Handler gets the file's path string, or null after a failed status or a caught
		// failure; a MalformedURLException is thrown before file is assigned, so it also yields
		// null.
		sendMsg(((file!=null)?file.getPath():null));
	}

	/**
	 * 返回对应信息
	 * @param obj
	 */
	private void sendMsg(String obj) {
		Message msg = new Message();
		msg.obj = obj;
		progressHandler.sendMessage(msg);
	}

	/**
	 * 获取文件的缓存位置
	 * @return SDCARD 对应路径
	 */
	private File getImageCacheDirectory() {
		return new File(android.os.Environment.getExternalStorageDirectory(),
				"3G-explorer");
	}

	@Override
	public void run() {
		// Deleting here means an old copy is gone even when the request fails, since
		// updataDownload deletes only on a status below 400.
		File file = new File(fileDirectory, fileName);
		if(file.exists()){
			file.delete();
		}
		updataDownload(httpPath);
	}

}
