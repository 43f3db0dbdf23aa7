/*
 * Routes each connection request to the target whose key is the current thread's chosen data
 * source type, and records that key back into the thread's holder.
 */
package com.framework.datasource;

import java.util.LinkedHashMap;
import java.util.Set;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class DynamicDataSource extends AbstractRoutingDataSource {

    private LinkedHashMap<Object, Object> myDataSources = null;

    @Override
    protected Object determineCurrentLookupKey() {
        String dataSourceType = DataSourceContextHolder.getDataSourceType();
        DataSourceContextHolder.setCurrentDataSourceType(dataSourceType);
        return dataSourceType;
    }

    /**
     * Appends each key to DataSourceKeys in map insertion order, the order that memberId modulo
     * indexing relies on, then hands the map to the parent as its targets.
     */
    public void setMyDataSources(LinkedHashMap<Object, Object> myDataSources) {
        this.myDataSources = myDataSources;
        Set<Object> set = myDataSources.keySet();
        for (Object key : set) {
        	DataSourceKeys.getDataSourceKeyList().add(key.toString());
        }
        // 从父类继承而来的属性
        super.setTargetDataSources(this.myDataSources);
    }
    public LinkedHashMap<Object, Object> getMyDataSources() {
		return myDataSources;
	}
}
