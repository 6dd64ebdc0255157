/*
 * Reads values from the app's generated R classes by name through reflection, for code that knows
 * a resource only by its type and name. Every lookup goes through getField, which returns null on
 * any failure, and the public methods turn that into 0 or null.
 */
package com.resources.reflection;

import java.lang.reflect.Field;

/**
 * Finds the SDK's resources by name in the generated R class (<package>.R$<type>), by reflection,
 * so that styleable index constants and int[] arrays are found too.
 */
public class ResFinder {
	/** The SDK's resources are built into the app, so its R class is the app's. */
	private static final String SDK_PACKAGE = com.learn.mashushu.R.class.getPackage().getName();

	public static String getSdkPackageName() {
		return SDK_PACKAGE;
	}

	private static Object getField(String packageName, String type, String name) {
		try {
			// Nested classes are named with $, so type layout in package p loads class p.R$layout.
			Field field = Class.forName(packageName + ".R$" + type).getField(name);
			// Fields of R are static, so no instance is needed.
			return field.get(null);
		} catch (Exception e) {
			return null;
		}
	}

	/** The resource id, or 0 when there is none. */
	public static int getResourceIdByName(String packageName, String type, String name) {
		Object value = getField(packageName, type, name);
		// A missing field, or a field that is not an int, gives 0.
		return value instanceof Integer ? (Integer) value : 0;
	}

	public static int[] getResourceDeclareStyleableIntArray(String packageName, String type, String name) {
		Object value = getField(packageName, type, name);
		return value instanceof int[] ? (int[]) value : null;
	}
}
