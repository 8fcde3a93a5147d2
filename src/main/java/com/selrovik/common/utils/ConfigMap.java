/*
 * A concurrent string-keyed settings map whose typed getters return a caller-supplied default when
 * a key is absent. The AndEmpty variants remove the entry as they read it, so a value can be
 * consumed once.
 */
package com.selrovik.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigMap extends ConcurrentHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public ConfigMap() {
		super();
	}

	public ConfigMap(int initialCapacity) {
		super(initialCapacity);
	}

	public ConfigMap(Map<? extends String, ? extends Object> m) {
		super(m);
	}

	@Override
	public Object put(String key, Object value) {
		if (value == null) {
			return super.remove(key);
		}

		return super.put(key, value);
	}

	public Object get(String key, Object defValue) {
		return this.containsKey(key) ? this.get(key) : defValue;
	}

	public String getString(String key, String defValue) {
		// The stored value is cast directly, so a value of another type under this key, such as an
		// Integer, throws ClassCastException.
		String result = (String) this.get(key, defValue);
		return result != null ? result : defValue;
	}

	public boolean getBoolean(String key, boolean defValue) {
		Boolean result = (Boolean) this.get(key, defValue);
		return result != null ? result : defValue;
	}

	public int getInt(String key, int defValue) {
		Integer result = (Integer) this.get(key, defValue);
		return result != null ? result : defValue;
	}

	public Object getAndEmpty(String key, Object defValue) {
		// Reading here deletes the entry, so a second call with the same key returns defValue.
		return this.containsKey(key) ? this.remove(key) : defValue;
	}

	public String getStringAndEmpty(String key, String defValue) {
		String result = (String) this.getAndEmpty(key, defValue);
		return result != null ? result : defValue;
	}

	public boolean getBooleanAndEmpty(String key, boolean defValue) {
		Boolean result = (Boolean) this.getAndEmpty(key, defValue);
		return result != null ? result : defValue;
	}

	public int getIntAndEmpty(String key, int defValue) {
		Integer result = (Integer) this.getAndEmpty(key, defValue);
		return result != null ? result : defValue;
	}
}
