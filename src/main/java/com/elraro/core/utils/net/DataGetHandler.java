/*
 * Runs off the caller's thread to fetch the saved page text stored under the preference key
 * initdata and hand it to a Handler. When that value is the marker lampapp, the bundled index.htm
 * asset is read instead. Either result is posted with what set to the sign given to the
 * constructor.
 */
package com.elraro.core.utils.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.elraro.core.utils.SharedPreferencesUtils;

import java.io.InputStream;

/**
 *
 * @ClassName: DataGetHandler
 *
 * @Description: assets多线程取资源
 * 
 *
 */
public class DataGetHandler implements Runnable {
	private Context context = null;
	private Handler progressHandler = null;// 提示文本
	private int sign =0;
	/**
	 * The value read in run(), one per instance.
	 */
	private String appString =null;


	public DataGetHandler(Context context, Handler progressHandler,int sign) {
		this.context = context;
		this.progressHandler = progressHandler;
		this.sign = sign;
	}

	private void sendMsg(String message) {
		Message msg = new Message();
		msg.what = sign;
		msg.obj = message;
		progressHandler.sendMessage(msg);
	}

	/**
	 * 获取asset目录中指定文件内容
	 */
	public String getFromAssets(String fileName) {
		// Starts empty, so a missing asset or a read failure gives an empty string rather than
		// null.
		String result = "";
		try {
			InputStream in = context.getResources().getAssets().open(fileName);
			// 获取文件的字节数
			int length = in.available();
			// 创建byte数组
			byte[] buffer = new byte[length];
			// 将文件中的数据读到byte数组中
			in.read(buffer);
			in.close();
			result = new String(buffer, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void run() {

		// 读取配置文件app存在判断
		appString = SharedPreferencesUtils.getSharedPref(context, "initdata");
		if("lampapp".equals(appString)){
			//app不存在，取asset内默认index
			appString = getFromAssets("index.htm");
		}
		sendMsg(appString);
	}
}
