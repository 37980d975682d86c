/*
 * Runnable that hands a local image file path to a Handler: run looks for fileName in the cache
 * directory and, if it exists, sends that path at once; otherwise it downloads httpPath into that
 * file, shrinks the image when either side exceeds toWidth or toHight, rewrites it as PNG, and
 * sends the path, or null when nothing could be decoded. The cache directory is resolved when the
 * object is created, from the "qr_img_folder_cache" property under the device data directory. The
 * path travels to the Handler as the Message obj.
 */
package com.elraro.core.utils.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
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

/**
 * 图片自动缩放下载
 * 
 * 
 */
public class ImageDownloadReturnPathHandler implements Runnable {
	private File fileDirectory = getImageCacheDirectory();
	private Bitmap bitmap = null;
	private String fileName;
	private String httpPath;
	private int toWidth; // 缩放到的宽
	private int toHight;// 缩放到的高
	private Handler progressHandler;

	/**
	 * 文件下载
	 * 
	 * @param httpPath
	 *            下载的路径
	 * @param progressHandler
	 *            接收文件路径的Handler
	 * @param fileName
	 *            文件
	 * @param toWidth
	 *            缩放到的宽
	 * @param toHight
	 *            缩放到的高
	 */
	public ImageDownloadReturnPathHandler(String httpPath,
			Handler progressHandler, String fileName, int toWidth, int toHight) {
		this.httpPath = httpPath;
		this.progressHandler = progressHandler;
		this.fileName = fileName;
		this.toHight = toHight;
		this.toWidth = toWidth;
	}

	/**
	 * 下载图片
	 * 
	 * @param urlPath
	 *            图片路径
	 */
	private void downLoadImage(String urlPath) {
		URL url;
		HttpURLConnection connection = null;
		InputStream is = null;
		FileOutputStream os = null;
		File file = null;
		try {
			url = new URL(urlPath);
			if (!fileDirectory.exists()) {
				fileDirectory.mkdirs();
			}
			file = new File(fileDirectory, fileName);
			// Starting at 404 means that a ConnectException from getResponseCode leaves the status
			// at 400 or above, so the download is skipped.
			int status = 404;
			connection = (HttpURLConnection) url.openConnection();
			try {
				status = connection.getResponseCode();
			} catch (ConnectException e) {
				Log.e("downloadImage", e.getMessage());
			}
			// Any status below 400 counts as success, e.g. 200. An existing file is deleted first
			// so the new bytes replace it.
			if (status < 400) {
				if (file.exists()) {
					file.delete();
				}
				os = new FileOutputStream(file);
				connection.connect();
				is = connection.getInputStream();
				// Copies in 64-byte chunks until read returns -1 at end of stream.
				byte[] buffer = new byte[64];
				while (true) {
					int count = is.read(buffer);
					if (count == -1)
						break;
					os.write(buffer, 0, count);
				}
			} else {
				is = null;
				os = null;
				// Clearing file here makes the decode step below yield null, so the Handler
				// receives null.
				file = null;
			}
		} catch (MalformedURLException e) {
			Log.e("downloadImage", e.getMessage());
		} catch (FileNotFoundException e) {
			Log.e("downloadImage", e.getMessage());
		} catch (IOException e) {
			Log.e("downloadImage", e.getMessage());
			// A partly written file is removed so that a later run does not find it and send its
			// path as a cache hit.
			file.delete();
			file = null;
		} finally {
			// Streams and connection are closed on every path before the file is decoded again
			// below.
			try {
				if (is != null)
					is.close();
				if (os != null) {
					os.flush();
					os.close();
				}
				if (connection != null)
					connection.disconnect();
			} catch (IOException e) {
				Log.e("downloadImage", e.getMessage());
			}
		}
		// A skipped or failed download leaves no file to decode, and then no path is sent.
		bitmap = file != null ? BitmapFactory.decodeFile(file.getPath()) : null;
		if (bitmap != null && (bitmap.getWidth() > toWidth || bitmap.getHeight() > toHight)) { // 文件太大
			Matrix matrix = new Matrix();
			// The two factors are computed independently, so the aspect ratio is not kept and the
			// result is always exactly toWidth by toHight. E.g. 400x200 into 100x100 gives sx 0.25
			// and sy 0.5; 50x200 gives sx 2 and sy 0.5, enlarging the narrow side.
			float sx = (float) toWidth / bitmap.getWidth();
			float sy = (float) toHight / bitmap.getHeight();
			matrix.preScale(sx, sy);
			Bitmap endBitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			FileOutputStream out = null;
			try {
				// Overwrites the downloaded file in place, so the path sent below is the same
				// whether or not scaling happened.
				out = new FileOutputStream(file);
				endBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (FileNotFoundException e) {
				Log.e("downloadImage", e.getMessage());
			} finally {
				try {
					if (out != null) {
						out.flush();
						out.close();
					}
				} catch (IOException e) {
					Log.e("downloadImage", e.getMessage());
				}
			}
		}
		sendMsg(bitmap != null ? file.getPath() : null);
	}

	/**
	 * 获取Image文件夹
	 */
	private File getImageCacheDirectory() {
		String dir = PropertiesUtil.getInstance().getValue("qr_img_folder_cache");
		return new File(Environment.getDataDirectory(), dir);
	}

	/**
	 * 消息发送
	 * 
	 * @param path
	 */
	private void sendMsg(String path) {
		Message msg = new Message();
		msg.obj = path;
		progressHandler.sendMessage(msg);
	}

	@Override
	public void run() {
		// A cache hit is decided by file name alone; an existing file is reported without any
		// download or rescaling.
		File file = new File(fileDirectory, fileName);
		if (file.exists()) {
			sendMsg(file.getPath());
		} else {
			downLoadImage(httpPath);
		}
	}
}
