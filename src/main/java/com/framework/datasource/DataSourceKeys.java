/*
 * Holds the shared, process-wide list of data source keys whose order decides member-based
 * routing.
 */
package com.framework.datasource;

import java.util.ArrayList;
import java.util.List;

public class DataSourceKeys {

	private static List<String> dataSourceKeyList = new ArrayList<String>();

	public static List<String> getDataSourceKeyList() {
		return dataSourceKeyList;
	}
}
