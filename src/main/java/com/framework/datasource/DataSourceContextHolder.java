/*
 * Keeps a per-thread pair of data source keys: the key that code asks for and the key that the
 * routing data source last used. Each thread gets its own ThreadHolder through a ThreadLocal,
 * created lazily by checkNull, so the static getters and setters never see null. setDataSourceType
 * is called before a connection is taken; determineCurrentLookupKey then reads getDataSourceType
 * and stores the same value through setCurrentDataSourceType. clearDataSourceType must run after
 * the work is done, or the thread keeps routing to the previous key.
 */
package com.framework.datasource;

import org.apache.log4j.Logger;

/**
 * @description 配合AbstractRoutingDataSource返回正确的currentDataSourceType
 * @ClassName: DataSourceContextHolder.java
 */
public class DataSourceContextHolder {

    private static Logger logger = Logger.getLogger(DataSourceContextHolder.class);

    /**
     * Inner non-static class, so each instance is built through an outer instance, as in new
     * DataSourceContextHolder().new ThreadHolder().
     */
    class ThreadHolder {
        private String dataSourceType; // 开发者自己设置
        private String currentDataSourceType; // 开发者不要调用，当前dataSourceType，AbstractRoutingDataSource才会用到

        public String getDataSourceType() {
            return dataSourceType;
        }

        public void setDataSourceType(String dataSourceType) {
            this.dataSourceType = dataSourceType;
        }

        public String getCurrentDataSourceType() {
            return currentDataSourceType;
        }

        public void setCurrentDataSourceType(String currentDataSourceType) {
            this.currentDataSourceType = currentDataSourceType;
        }

    }

    private static final ThreadLocal<ThreadHolder> contextHolder = new ThreadLocal<ThreadHolder>();
    
    // 初始化运行环境
    static {
        // Runs once, in the thread that loads the class; every other thread starts with no holder,
        // which is why each accessor calls checkNull first.
        contextHolder.set(new DataSourceContextHolder().new ThreadHolder());
    }
    
    public static void main(String[] args) {
        ThreadHolder holder = contextHolder.get();
        System.out.println(holder);
        
        // Same thread as above, so this prints the same holder instance.
        ThreadHolder holder2 = contextHolder.get();
        System.out.println(holder2);
        
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new thread starts with no value here, since the static block only filled the
                // loading thread; it reads null and then sets its own holder.
                ThreadHolder holder = contextHolder.get();
                contextHolder.set(new DataSourceContextHolder().new ThreadHolder());
                ThreadHolder holder2 = contextHolder.get();
                System.out.println("="+holder2);
            }
        }).start();
        
        ThreadHolder holder3 = contextHolder.get();
        System.out.println("-"+holder3);
    }

    public static void setDataSourceType(String dataSourceType) {
        checkNull();
        ThreadHolder threadHolder = contextHolder.get();
        threadHolder.setDataSourceType(dataSourceType);
        
        // Stores back the same object that was just changed; the mutation above has already taken
        // effect.
        contextHolder.set(threadHolder);
        logger.debug("current thread id: "+Thread.currentThread().getId()+" setting dataSourceType to "+ dataSourceType);
    }

    public static String getDataSourceType() {
        checkNull();
        ThreadHolder threadHolder = contextHolder.get();
        String dataSourceType = threadHolder.getDataSourceType();
        
        logger.debug("current thread id: "+Thread.currentThread().getId()+" setted dataSourceType to "+ dataSourceType);
        return dataSourceType;
    }

    private static void checkNull() {
        if (null == contextHolder.get()) {
            contextHolder.set(new DataSourceContextHolder().new ThreadHolder());
        }
    }
    /**
     * @description 配合AbstractRoutingDataSource返回正确的currentDataSourceType
     * @methodName setCurrentDataSourceType   
     * @param dataSourceType
     * @return void
     */
    public static void setCurrentDataSourceType(String dataSourceType) {
        checkNull();
        ThreadHolder threadHolder = contextHolder.get();
        threadHolder.setCurrentDataSourceType(dataSourceType);
        
        contextHolder.set(threadHolder);
        logger.debug("current thread id: "+Thread.currentThread().getId()+" dataSourceType " + dataSourceType + " effective");
    }
    /**
     * @description 配合AbstractRoutingDataSource返回正确的currentDataSourceType
     * @methodName getCurrentDataSourceType   
     * @return String
     */
    public static String getCurrentDataSourceType() {
        checkNull();
        ThreadHolder threadHolder = contextHolder.get();
        return threadHolder.getCurrentDataSourceType();
    }
    /**
     * @description 必须要清理的，否则数据源会一直是上一次的
     * @methodName clearDataSourceType   
     * @return void
     */
    public static void clearDataSourceType() {
        checkNull();
        // Removes the old holder and installs an empty one, so both keys read as null until set
        // again and the next lookup key is null.
        contextHolder.remove();
        contextHolder.set(new DataSourceContextHolder().new ThreadHolder());
    }
}
