package com.evmelin.android.edu;

import android.content.Context;

import java.lang.reflect.Field;

/*
 * this class is to load resource for app activity
 */
public class ActivityResource {

	/**
	 * Finds a resource id by reflection on this package's R class. For example, ("string",
	 * "msg_nfc_not_support") reads R$string.msg_nfc_not_support. Returns 0 when the class or field
	 * is not found.
	 */
	public static int getIdByName(Context context, String className, String name){
		int resId = 0;

		// get full class name of R.java
		String fullClsName = ActivityResource.class.getPackage().getName() + "." + "R";
		try {
			// get all int from R
			Class[] subClses = Class.forName(fullClsName).getClasses();
			Class cls = null;
			for(int i = 0; i < subClses.length; i++){
				// The part after "$" in the nested class name must equal className exactly.
				if(subClses[i].getName().split("\\$")[1].equals(className)){
					// subClses[i].getName() return full class name seperate with "$"
					// e.g., cls.getName() return "com.evmelin.android.edu.R$string" 
					cls = subClses[i];
					break;
				}
			}

			if(cls != null){
				Field field = cls.getField(name);
				resId = field.getInt(cls);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return resId;
	}
	/**
	 * Same lookup as getIdByName, but for int-array fields such as styleable entries. Returns null
	 * when the field is missing or is not an array.
	 */
	public static int[] getIdsByName(Context context, String className, String name){
		int[] resIds = null;

		// get full class name of R.java
		String fullClsName = ActivityResource.class.getPackage().getName() + "." + "R";
		try {
			// get all int from R
			Class[] subClses = Class.forName(fullClsName).getClasses();
			Class cls = null;

			for(int i = 0; i < subClses.length; i++){
				if(subClses[i].getName().split("\\$")[1].equals(className)){
					// subClses[i].getName() return full class name: e.g. cls.getName() return "com.evmelin.android.edu.R$string" 
					cls = subClses[i];
					break;
				}
			}

			if(cls != null){
				if(cls.getField(name).get(cls) != null && cls.getField(name).get(cls).getClass().isArray())
					resIds = (int[])cls.getField(name).get(cls);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return resIds;
	}
}
