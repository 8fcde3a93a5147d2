/*
 * Base for serializable model beans, giving them a reflective toString and a null-aware static
 * equals helper that the cache classes use to compare fields. toString reads only fields declared
 * directly on the runtime class, so fields inherited from a superclass never appear in its output.
 */
package com.prinetor.model;

import com.prinetor.util.Log;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class BaseBean implements Serializable {
	private static final String tag = BaseBean.class.getSimpleName();
	private static final long serialVersionUID = 1L;

	/**
	 * Builds text such as "[SimpleName: a=1, b=x]" from non-static primitive and String fields.
	 * Each field's accessibility is restored in the finally block, and a failure on one field is
	 * logged and that field skipped.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();

		Class clazz = this.getClass();
		try {
			sb.append("[").append(clazz.getSimpleName()).append(": ");
			Field[] fields = clazz.getDeclaredFields();

			for (int i = 0; i < fields.length; i++) {
				Field f = fields[i];
				Class<?> fieldType = f.getType();
				int modifier = f.getModifiers();
				if (Modifier.isStatic(modifier)) {
					continue;
				}

				if (fieldType.isPrimitive()
						|| fieldType.isAssignableFrom(String.class)) {
					if (i > 0) {
						sb.append(", ");
					}
					boolean originalAccessible = f.isAccessible();
					try {
						f.setAccessible(true);
						sb.append(f.getName()).append("=").append(f.get(this));
					} catch (Exception e) {
						Log.w(tag, e.getMessage(), e);
					} finally {
						f.setAccessible(originalAccessible);
					}
				}
			}
		} catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
		}

		sb.append("]");

		return sb.toString();
	}

	/**
	 * Two nulls are equal, and a null first argument with a non-null second is not; otherwise
	 * obj1.equals(obj2) decides.
	 */
	public static boolean equals(Object obj1, Object obj2) {
		if (obj1 == null && obj2 == null)
			return true;

		return obj1 == null ? false : obj1.equals(obj2);
	}
}
