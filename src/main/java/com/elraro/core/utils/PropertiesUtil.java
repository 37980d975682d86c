/*
 * Loads key/value pairs from the sqlite.properties resource on the class path and looks them up by
 * key. An IOException during loading is printed and leaves the set empty or partial.
 */
package com.elraro.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil extends Properties {
	private static final long serialVersionUID = 1L;

	private PropertiesUtil(String resourceName) {
		try {
			InputStream in = PropertiesUtil.class.getClassLoader()
					.getResourceAsStream(resourceName);
			super.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static PropertiesUtil propertiesUtil = null;

	/**
	 * Returns the stored instance when the static field is set; otherwise it returns a newly
	 * loaded one.
	 */
	public static PropertiesUtil getInstance() {
		if (propertiesUtil == null) {
			return new PropertiesUtil("sqlite.properties");
		}
		return propertiesUtil;
	}

	/**
	 * Returns null for a key that is not present.
	 */
	public String getValue(String key) {
		return super.getProperty(key);
	}

}
