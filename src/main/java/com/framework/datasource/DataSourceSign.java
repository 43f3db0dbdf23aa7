/*
 * Wraps one data-source key. Passed as a DAO method's last argument, it routes that call, and in
 * the tests it outranks the thread's key.
 */
package com.framework.datasource;

/**
 * @description 主动指定数据源：作为dao方法的最后一个参数，值为DataSourceKeys中的key，不传递到sql
 * @ClassName: DataSourceSign.java
 */
public class DataSourceSign {

	private final String value;

	public DataSourceSign(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
