/*
 * Creates the database "book_DB" once. If its file is absent, it is opened through DatabaseHelper,
 * and each property whose key ends with "_create" is run as SQL inside one transaction. If that
 * fails, the file is deleted so the next call tries again.
 */
package com.elraro.core.utils.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.elraro.core.utils.SqlitePropertiesUtil;

import java.util.Map;
import java.util.Properties;

public class InitailDatabase {
	private static InitailDatabase initailDatabase = new InitailDatabase();
	private SQLiteDatabase sqLiteDatabase = null;
	private Properties properties = null;

	public static InitailDatabase getInstance() {
		return initailDatabase;
	}

	private void initProperties() {
		properties = SqlitePropertiesUtil.getInstance();
	}

	public void initDB(Context context) {
		initProperties();
		// An existing file is left as it is, even when some of its tables are missing.
		if (!(context.getDatabasePath("book_DB").exists())) {
			sqLiteDatabase = new DatabaseHelper(context, "book_DB").getWritableDatabase();
			boolean created = false;
			try {
				// 开启事务
				sqLiteDatabase.beginTransaction();
				// Properties iterates in hash order, not file order, so the create statements must
				// not depend on each other's order.
				for (Map.Entry<Object, Object> entry : properties.entrySet()) {
					if (( entry.getKey()).toString().endsWith("_create")) {
						sqLiteDatabase.execSQL(entry.getValue().toString());
					}
				}
				// 设置成功标识
				sqLiteDatabase.setTransactionSuccessful();
				// Set only after every statement has run, so one SQLException leaves it false and
				// the transaction is rolled back.
				created = true;
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				// 结束事务
				sqLiteDatabase.endTransaction();
				sqLiteDatabase.close();
			}
			// 建表失败则删除数据库文件，下次启动重新建表
			if (!created) {
				context.deleteDatabase("book_DB");
			}
		}
	}
}
