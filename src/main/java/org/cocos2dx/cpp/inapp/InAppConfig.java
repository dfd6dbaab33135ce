/*
 * Holds a static store-key map, null until init sets an empty HashMap.
 */
package org.cocos2dx.cpp.inapp;

import java.util.HashMap;
import java.util.Map;

public final class InAppConfig {
	
	public static Map<String, String> STORE_KEYS_MAP;

	public static void init(){
		STORE_KEYS_MAP = new HashMap<String, String>();
	}

	private InAppConfig() {}
}
