/*
 * Reads a cache file under the device data directory into a string, and parses line-based text in
 * two ways. One way sorts lines into lists by their leading digit; the other splits lines into
 * key/value pairs of a map. Lines starting with "##" are skipped as comments by both.
 */
package com.elraro.core.utils.database;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class FileControlUtils {
	private static FileControlUtils fileControlUtils = new FileControlUtils();

	public static FileControlUtils getInstance() {
		return fileControlUtils;
	}

	public String getMainStringFromFile() {
		// The path is resolved under Environment.getDataDirectory(), not under the app's own files
		// directory.
		return getStringFromFile("/data/com.elraro/datacache/mainData.data");
	}
	/**
	 * Copies the file in 1024-byte chunks and decodes it with the platform default charset. If the
	 * file is missing, the error is printed and an empty string is returned. A read error returns
	 * whatever was read before it.
	 */
	public String getStringFromFile(String cacheDataFileName) {
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        File file = new File(Environment.getDataDirectory(), cacheDataFileName);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int len = 0;
            while (true) {
                len = fis.read(buffer);
                if (len == -1) {
                    break;
                }
                sb.write(buffer, 0, len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
	}
	/**
	 * Lines are appended to lists the caller supplies, which are never cleared. Example: "2abc"
	 * goes to secondMenuStringList. Lines starting with any other character, including empty
	 * lines, are dropped.
	 */
	public void getStringList(String menuStringList, List<String> firstMenuStringList, List<String> secondMenuStringList, List<String> thirdMenuStringList, List<String> fourthMenuStringList, List<String> fifthMenuStringList) {
		StringReader stringReader = null;
		LineNumberReader lineNumberReader = null;
		try {
			stringReader = new StringReader(menuStringList);
			lineNumberReader = new LineNumberReader(stringReader);
			String readerline = null;
			while ((readerline = lineNumberReader.readLine()) != null) {
				if (readerline.startsWith("##")) {
					continue;
				} else if (readerline.startsWith("1")) {
					firstMenuStringList.add(readerline);
				} else if (readerline.startsWith("2")) {
					secondMenuStringList.add(readerline);
				} else if (readerline.startsWith("3")) {
					thirdMenuStringList.add(readerline);
				} else if (readerline.startsWith("4")) {
					fourthMenuStringList.add(readerline);
				} else if (readerline.startsWith("5")) {
					fifthMenuStringList.add(readerline);
				}
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the LineNumberReader also closes the StringReader it wraps. The close of the
			// StringReader just before it is harmless, since closing an already closed
			// StringReader does nothing.
			try {
				if (stringReader != null) {
					stringReader.close();
				}
				if (lineNumberReader != null) {
					lineNumberReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Entries are added to the caller's map, which is never cleared. Keys already in the map are
	 * overwritten.
	 */
	public void getStringList(String menuStringList, Map<String, String> menuItemMap) {
		StringReader stringReader = null;
		LineNumberReader lineNumberReader = null;
		try {
			stringReader = new StringReader(menuStringList);
			lineNumberReader = new LineNumberReader(stringReader);
			String readerline = null;
			while ((readerline = lineNumberReader.readLine()) != null) {
				if (readerline.startsWith("##") || !readerline.contains("#=#")) {
					continue;
				} else {
					// Lines use #=# between key and value; a line without it is skipped, and a
					// repeated key keeps the last value.
					String[] key2value = readerline.split("#=#");
					menuItemMap.put(key2value[0], key2value[1]);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stringReader != null) {
					stringReader.close();
				}
				if (lineNumberReader != null) {
					lineNumberReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
