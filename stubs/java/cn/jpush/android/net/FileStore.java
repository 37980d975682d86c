package cn.jpush.android.net;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Stand-in for the push SDK's FileStore: reads and writes the SDK's files on this device.
 */
public class FileStore {
	public static ArrayList readLines(InputStream in) {
		ArrayList lines = new ArrayList();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
		} catch (IOException e) {
			Logger.logIOError();
		}
		return lines;
	}

	public static boolean writeFile(String path, byte[] data, Context context) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			return true;
		} catch (IOException e) {
			Logger.logIOError();
			return false;
		}
	}
}
