/*
 * Thin wrapper over commons-lang3 FieldUtils. It lists a class's fields, private ones included,
 * walking up through every superclass.
 */
package com.framework.utils;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * @description 反射工具
 * @ClassName: ClassUtils.java
 */
public class ClassUtils {

	/**
	 * The fields declared by the class and by its superclasses.
	 */
	public static List<Field> getBeanAllFields(Class<?> clazz) {
		return FieldUtils.getAllFieldsList(clazz);
	}
}
