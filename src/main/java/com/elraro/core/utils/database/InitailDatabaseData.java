/*
 * Seeds a table from a classpath resource named exactly after the table. Each data line is split
 * on '#', and the parts are bound to the insert SQL stored under tablename + "_insert", all inside
 * one transaction. The target database name comes from PropertiesUtil under "databaseName".
 */
package com.elraro.core.utils.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.elraro.core.utils.PropertiesUtil;
import com.elraro.core.utils.SqlitePropertiesUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 将资源文件中的数据导入数据库表
 */
public class InitailDatabaseData {
	private static InitailDatabaseData initailDatabaseData = new InitailDatabaseData();
	private SQLiteDatabase sqLiteDatabase = null;

	/**
	 * Reads the resource as UTF-8 and collects lines up to the first line starting with "##".
	 * Unlike the menu parsers, reading stops there instead of skipping that line.
	 */
	private List<String> getDataList(String classname) {
		List<String> dataList = new ArrayList<String>();
		LineNumberReader lineNumberReader = null;
		InputStreamReader inputStreamReader = null;
		try {
			inputStreamReader = new InputStreamReader(InitailDatabaseData.class.getClassLoader().getResourceAsStream(classname), "utf-8");
			lineNumberReader = new LineNumberReader(inputStreamReader);
			String readerline = null;
			while ((readerline = lineNumberReader.readLine()) != null) {
				if (readerline.startsWith("##")) {
					break;
				} else {
					dataList.add(readerline);
				}
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStreamReader != null) {
					inputStreamReader.close();
				}
				if (lineNumberReader != null) {
					lineNumberReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return dataList;
	}

	public static InitailDatabaseData getInstance() {
		return initailDatabaseData;
	}
	/**
	 * Same routing as the list-based getStringList in FileControlUtils, but only for leading
	 * digits 1 to 4, so a line starting with "5" is dropped.
	 */
	public void getStringList(String menuStringList, List<String> firstMenuStringList, List<String> secondMenuStringList, List<String> thirdMenuStringList, List<String> fourthMenuStringList) {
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
	/**
	 * The data list is read even when the database file does not exist, but rows are inserted only
	 * when it does.
	 */
	public void initialTable(String tablename, Context context) {
		// 数据库名字
		String databaseName = PropertiesUtil.getInstance().getValue("databaseName");
		// 数据库插入语句
		String insertSQL = SqlitePropertiesUtil.getInstance().getValue(tablename + "_insert");
		// 要导入的数据
		List<String> dataList = getDataList(tablename);
		// 判断文件是否存着，存在就初始化数据
		if (context.getDatabasePath(databaseName).exists()) {
			sqLiteDatabase = new DatabaseHelper(context, databaseName).getWritableDatabase();
			try {
				// 开启事务
				sqLiteDatabase.beginTransaction();
				for (String dataLine : dataList) {
					// The parts fill the insert's placeholders in order. Example: "1#Tom#20" gives
					// ["1", "Tom", "20"]. String.split drops trailing empty parts, so "1#Tom#"
					// gives only two arguments.
					String[] dataLine_splitString = dataLine.split("#");
					// One failing row skips setTransactionSuccessful, so endTransaction rolls back
					// every row inserted for this table.
					sqLiteDatabase.execSQL(insertSQL, dataLine_splitString);
				}
				// 设置成功标识
				sqLiteDatabase.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				// 结束事务
				sqLiteDatabase.endTransaction();
				sqLiteDatabase.close();
			}
		}
	}
}
