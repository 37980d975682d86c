/*
 * Singleton helper for plain HTTP with the Apache client: a connectivity check, a GET that returns
 * the body as a trimmed string, and a POST that uploads a file as raw bytes. Each request method
 * creates a fresh DefaultHttpClient in the shared static field, runs one request, consumes the
 * response entity and shuts the connection manager down. Both request methods are synchronized on
 * the instance, so two calls through getInstance do not replace the shared client while the other
 * is using it.
 */
package com.elraro.core.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class HttpClientUtils {
	private static final String PROTOCOL_MAIN_TYPE_FILE = "binary/octet-stream";
	private static HttpClientUtils httpClientUtils = new HttpClientUtils();
	private static HttpClient httpclient = null;

	/**
	 * 获取实例
	 * @return HttpClientUtils
	 */
	public static HttpClientUtils getInstance() {
		return httpClientUtils;
	}

	/**
	 * 判断网络是否链接
	 * @return boolean
	 */
	public boolean checkNetState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports true whenever any active network is present, without checking whether it is
		// connected yet; null means no active network.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null;
	}

	/**
	 * 获取网络字符串数据
	 * @param url
	 * @return 响应字符串
	 */
	public synchronized String getNetString(String url) {
		String result = null;
		httpclient = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		HttpResponse response;
		HttpEntity entity = null;
		try {
			response = httpclient.execute(get);
			// Statuses under 400 count as success; otherwise result stays null, so a 500 reply
			// returns null without reading the body.
			if (response.getStatusLine().getStatusCode() < 400) {
				entity = response.getEntity();
				result = entityToString(entity.getContent());
			}
			// Consuming the entity releases the connection; entity is non-null only on the success
			// path.
			if (entity != null){
				entity.consumeContent();
			}
		} catch (ClientProtocolException e) {
			Log.e("System.out", e.getMessage());
		} catch (IOException e) {
			Log.e("System.out", e.getMessage());
		}
		// Reached after success and after caught exceptions alike, so the client is always shut
		// down and null is returned on failure.
		httpclient.getConnectionManager().shutdown();
		return result;
	}

	/**
	 * 提交上传文件
	 * @param file
	 * @param url
	 * @return boolean
	 */
	public synchronized boolean sendFileData(File file, String url) {
		httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		HttpPost post = new HttpPost(url);
		FileEntity entity = new FileEntity(file, PROTOCOL_MAIN_TYPE_FILE);
		post.setEntity(entity);
		entity.setContentType(PROTOCOL_MAIN_TYPE_FILE);
		HttpResponse response;
		HttpEntity responseEntity = null;
		boolean accepted = false;
		try {
			response = httpclient.execute(post);
			// True for any status below 400, so a 201 or 302 returns true and a 403 returns false;
			// an exception leaves it false.
			accepted = response.getStatusLine().getStatusCode() < 400;
			if (accepted) {
				responseEntity = response.getEntity();
			}
			if (responseEntity != null)
				responseEntity.consumeContent();
		} catch (ClientProtocolException e) {
			Log.e("System.out", e.getMessage());
		} catch (IOException e) {
			Log.e("System.out", e.getMessage());
		}
		httpclient.getConnectionManager().shutdown();
		return accepted;
	}

	/**
	 * 将输入流转换成String
	 * @param in
	 * @return String
	 */
	private String entityToString(InputStream in) {
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = in.read(buffer)) != -1) {
				sb.write(buffer, 0, len);
			}
		} catch (IOException e) {
			Log.e("System.out", e.getMessage());
		}
		// Decodes with the platform default charset and trims surrounding whitespace; a read error
		// mid-stream returns whatever bytes arrived before it.
		return sb.toString().trim();
	}

}
