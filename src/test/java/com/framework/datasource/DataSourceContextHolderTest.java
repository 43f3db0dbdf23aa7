/*
 * Checks two things: the key a thread requests stays invisible to other threads, and
 * clearDataSourceType resets both the requested key and the current key.
 */
package com.framework.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DataSourceContextHolderTest {

	@Test
	public void keyIsPerThreadAndClearResetsBoth() throws Exception {
		DataSourceContextHolder.setDataSourceType("shard1");
		DataSourceContextHolder.setCurrentDataSourceType("shard1");
		final String[] seenByOther = new String[1];
		// A fresh thread starts with no key, so it must read null even though this thread has set
		// shard1.
		Thread other = new Thread(() -> seenByOther[0] = DataSourceContextHolder.getDataSourceType());
		other.start();
		other.join();
		assertNull(seenByOther[0]);
		assertEquals("shard1", DataSourceContextHolder.getDataSourceType());

		DataSourceContextHolder.clearDataSourceType();
		assertNull(DataSourceContextHolder.getDataSourceType());
		assertNull(DataSourceContextHolder.getCurrentDataSourceType());
	}
}
