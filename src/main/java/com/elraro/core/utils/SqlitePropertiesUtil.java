/*
 * Reads the sqlite.properties class-path resource into a Properties object and exposes lookups by
 * key, like PropertiesUtil but printing the stream before loading. An IOException during loading
 * is printed and leaves the properties empty or partial.
 */
package com.elraro.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SqlitePropertiesUtil extends Properties {
	private static final long serialVersionUID = 1L;
	
	private SqlitePropertiesUtil(String resourceName){
		try {
			InputStream in = SqlitePropertiesUtil.class.getClassLoader().getResourceAsStream(resourceName);
			System.out.println("in = "+in);
			super.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static SqlitePropertiesUtil propertiesUtil = null;
	/**
	 * Returns the stored instance when the static field is set; otherwise it builds and loads a
	 * new one.
	 */
	public static SqlitePropertiesUtil getInstance(){
		if(propertiesUtil == null){
			return new SqlitePropertiesUtil("sqlite.properties");
		}
		return propertiesUtil;
	}
	
	public String getValue(String key){
		return super.getProperty(key);
	}
	
}
