/*
 * Starts the example context once and clears the thread's key before every test. Routing is
 * checked both through the holder's current key and through where rows actually landed.
 * memberIdInEachShard reads an order's member from each shard in key order via DataSourceSign, so
 * [null, 7, null] means the row sits in shard1 only.
 */
package com.plateno.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.framework.datasource.DataSourceContextHolder;
import com.framework.datasource.DataSourceKeys;
import com.framework.datasource.DataSourceSign;
import com.framework.datasource.aspect.ShardDaoApect;
import com.plateno.booking.dao.mapper.OrderInnEntityMapper;

import redis.clients.jedis.Jedis;

/**
 * Each routing way through the example application's wiring; one context for the whole run, as
 * setMyDataSources appends to the static key list.
 */
public class ShardRoutingTest {

	// Fresh order codes each run: Redis keeps its order-code cache between runs.
	private static final String RUN = "T" + System.currentTimeMillis() + "-";
	private static AnnotationConfigApplicationContext context;
	private static OrderInnEntityMapper mapper;

	@BeforeClass
	public static void start() {
		context = new AnnotationConfigApplicationContext(ExampleApplication.class);
		mapper = context.getBean(OrderInnEntityMapper.class);
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	@Before
	public void clearKey() {
		// The key is per thread and outlives a test, so any key left by an earlier test is cleared
		// here.
		DataSourceContextHolder.clearDataSourceType();
	}

	@Test
	public void keyRoutesToItsShardOnly() {
		// Keys follow the LinkedHashMap order set up in ExampleApplication.
		assertEquals(Arrays.asList("shard0", "shard1", "shard2"), DataSourceKeys.getDataSourceKeyList());
		DataSourceContextHolder.setDataSourceType("shard1");
		// With the key set by hand, this bare JdbcTemplate write must land in shard1 and nowhere
		// else.
		context.getBean(JdbcTemplate.class).update("insert into order_inn values (?, ?)", RUN + "k", 9);
		assertEquals("shard1", current());
		assertEquals(Arrays.asList(null, 9, null), memberIdInEachShard(RUN + "k"));
	}

	@Test
	public void signOutranksThreadKey() {
		mapper.insert(new OrderInnEntity(RUN + "s", 2));
		DataSourceContextHolder.setDataSourceType("shard2");
		// The key names shard2, which is member 2's shard, as the service test shows for order t2.
		// Only a look-up on shard0, the shard the sign names, can return null here.
		assertNull(mapper.getMemberId(RUN + "s", new DataSourceSign("shard0")));
		assertEquals("shard0", current());
	}

	@Test
	public void memberIdOfEntityOrFirstListElementChoosesShard() {
		// Member 7 routes to shard1, and the row exists there alone.
		mapper.insert(new OrderInnEntity(RUN + "m", 7));
		assertEquals("shard1", current());
		assertEquals(Arrays.asList(null, 7, null), memberIdInEachShard(RUN + "m"));

		// The first element, member 5, routes the batch, so member 6's row follows it into shard2.
		mapper.insertList(Arrays.asList(new OrderInnEntity(RUN + "l5", 5), new OrderInnEntity(RUN + "l6", 6)));
		assertEquals(Arrays.asList(null, null, 6), memberIdInEachShard(RUN + "l6"));

		// An empty list has no element to route by, so it is refused.
		assertRefused(() -> mapper.insertList(Collections.<OrderInnEntity> emptyList()));
		assertRefused(() -> mapper.insert(new OrderInnEntity(null, null)));
	}

	@Test
	public void orderCodeFindsMembersShardThenRedis() throws Exception {
		Properties settings = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/redis.properties")) {
			settings.load(in);
		}
		try (Jedis jedis = new Jedis(settings.getProperty("redis.host"), Integer.parseInt(settings.getProperty("redis.port")))) {
			// PERSIST drops any expiry left on the cache hash, so the TTL checked below must have
			// been set again by this run's look-up.
			jedis.persist("orderCodeMemberIdMap");
			mapper.insert(new OrderInnEntity(RUN + "o", 4));
			DataSourceContextHolder.clearDataSourceType();
			// With memberId null, the read must find member 4 by order code. It is served by
			// shard1, and the code's member is written to the Redis hash as 4.
			assertEquals(Integer.valueOf(4), mapper.selectByOrderCode(new OrderInnEntity(RUN + "o", null)).getMemberId());
			assertEquals("shard1", current());
			assertEquals("4", jedis.hget("orderCodeMemberIdMap", RUN + "o"));
			long ttl = jedis.ttl("orderCodeMemberIdMap");
			// Sixty days is 3600 * 24 * 60 = 5184000 seconds; the minute of slack covers the time
			// since the TTL was set.
			assertTrue("ttl " + ttl, ttl > 3600 * 24 * 60 - 60 && ttl <= 3600 * 24 * 60);
		}
		DataSourceContextHolder.clearDataSourceType();
		// The repeat look-up is answered from Redis: the current key stays null after the clear,
		// so no shard was asked.
		assertEquals(Integer.valueOf(4), context.getBean(ShardDaoApect.class).getMemberIdByOrderCode(RUN + "o"));
		assertNull("no shard asked", current());
	}

	@Test
	public void exampleRoutesByOwnMemberIdThenCriteria() {
		mapper.insert(new OrderInnEntity(RUN + "e", 8));
		OrderInnEntityExample ownMemberId = new OrderInnEntityExample();
		ownMemberId.setMemberId(4);
		ownMemberId.or().andMemberIdEqualTo(8);
		// Own memberId 4 outranks member_id = 8, so the count runs on shard1, where member 8's row
		// is absent, and gives 0.
		assertEquals(0, mapper.countByExample(ownMemberId));
		assertEquals("shard1", current());

		OrderInnEntityExample byMemberId = new OrderInnEntityExample();
		byMemberId.or().andMemberIdEqualTo(8).andOrderCodeEqualTo(RUN + "e");
		// Without an own memberId, member_id = 8 routes the count to the shard that holds the row,
		// so it matches once.
		assertEquals(1, mapper.countByExample(byMemberId));

		DataSourceContextHolder.clearDataSourceType();
		OrderInnEntityExample byOrderCode = new OrderInnEntityExample();
		byOrderCode.or().andOrderCodeEqualTo(RUN + "e");
		// With only an order code, the aspect finds member 8 and counts on shard2.
		assertEquals(1, mapper.countByExample(byOrderCode));
		assertEquals("shard2", current());

		// No memberId and no conditions, so the call is refused rather than counted on some shard.
		assertRefused(() -> mapper.countByExample(new OrderInnEntityExample()));
	}

	@Test
	public void serviceKeepsRequestsShardForTheTransaction() {
		OrderInnService service = context.getBean(OrderInnService.class);
		// The request's member 4 chooses shard1 for the whole transaction, although the order
		// belongs to member 5, and the thread's key still reads shard1 afterwards.
		service.saveOrder(new OrderRequest(4, null, new OrderInnEntity(RUN + "t4", 5)));
		assertEquals("shard1", current());
		assertEquals("shard1", DataSourceContextHolder.getDataSourceType());
		assertEquals(Arrays.asList(null, 5, null), memberIdInEachShard(RUN + "t4"));

		mapper.insert(new OrderInnEntity(RUN + "t2", 2));
		// Routed by order t2's member 2, so member 6's order joins it in shard2.
		service.saveOrder(new OrderRequest(null, RUN + "t2", new OrderInnEntity(RUN + "t6", 6)));
		assertEquals(Arrays.asList(null, null, 6), memberIdInEachShard(RUN + "t6"));

		// A request with neither field set, and a null request, are both refused.
		assertRefused(() -> service.saveOrder(new OrderRequest(null, null, new OrderInnEntity(RUN + "t3", 3))));
		assertRefused(() -> service.saveOrder(null));
	}

	private static String current() {
		return DataSourceContextHolder.getCurrentDataSourceType();
	}

	private static List<Integer> memberIdInEachShard(String orderCode) {
		List<Integer> memberIds = new ArrayList<Integer>();
		for (String key : DataSourceKeys.getDataSourceKeyList()) {
			// Each sign forces the look-up onto one shard, whatever the thread's key; null there
			// means that shard has no such row.
			memberIds.add(mapper.getMemberId(orderCode, new DataSourceSign(key)));
		}
		return memberIds;
	}

	/** The aspect's own Exception, which the proxy wraps as the mapper and service declare none. */
	private static void assertRefused(Runnable call) {
		try {
			call.run();
			fail("a shard was chosen");
		} catch (UndeclaredThrowableException e) {
			// The cause must be exactly Exception, so a subclass thrown elsewhere does not count
			// as a refusal.
			assertEquals(Exception.class, e.getCause().getClass());
		}
	}
}
