/*
 * Builds a Spring context whose only DataSource is the routing DynamicDataSource, with a
 * JdbcTemplate and a transaction manager both bound to it. Component scanning covers the library
 * and example packages, so the aspect, mapper and service are found, and AspectJ proxying lets the
 * aspect intercept the mapper and the service. main calls the mapper, the aspect's order-code
 * look-up and the service in turn. After each call, print reads the holder's current key.
 */
package com.plateno.booking;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.LinkedHashMap;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import com.framework.datasource.DataSourceContextHolder;
import com.framework.datasource.DynamicDataSource;
import com.framework.datasource.aspect.ShardDaoApect;
import com.plateno.booking.dao.mapper.OrderInnEntityMapper;

/**
 * Example host application: wires the shard library over three H2 in-memory shards, and its
 * main runs each routing way once, printing the shard each call went to.
 */
@Configuration
@ComponentScan({ "com.framework", "com.plateno.booking" })
@EnableAspectJAutoProxy
@EnableTransactionManagement
public class ExampleApplication {

	@Bean
	public DynamicDataSource dataSource() {
		// Insertion order fixes the key order as shard0, shard1, shard2, which the tests assert
		// through DataSourceKeys.
		LinkedHashMap<Object, Object> shards = new LinkedHashMap<Object, Object>();
		// Each shard gets its own name, and so its own in-memory database, and runs order_inn.sql,
		// so all three start with the same empty table.
		for (int i = 0; i < 3; i++) {
			// An embedded H2 database is kept alive between connections (DB_CLOSE_DELAY=-1).
			shards.put("shard" + i, new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2)
					.setName("shard" + i).addScript("order_inn.sql").build());
		}
		DynamicDataSource dataSource = new DynamicDataSource();
		// Hands the keyed shards to the routing source, and DataSourceKeys then lists those keys.
		dataSource.setMyDataSources(shards);
		return dataSource;
	}

	@Bean
	public JdbcTemplate jdbcTemplate(DataSource dataSource) {
		// Bound to the routing source, so a statement runs on the shard the thread's key names, as
		// keyRoutesToItsShardOnly shows.
		return new JdbcTemplate(dataSource);
	}

	@Bean
	public DataSourceTransactionManager transactionManager(DataSource dataSource) {
		// Binds one connection of the same source for the whole of a @Transactional method, so
		// every statement in it runs on the connection taken when the method began.
		return new DataSourceTransactionManager(dataSource);
	}

	public static void main(String[] args) throws Exception {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleApplication.class);
		OrderInnEntityMapper mapper = context.getBean(OrderInnEntityMapper.class);
		ShardDaoApect shardDaoApect = context.getBean(ShardDaoApect.class);
		OrderInnService service = context.getBean(OrderInnService.class);
		// Fresh order codes each run: Redis keeps its order-code cache for 60 days.
		String run = "E" + System.currentTimeMillis() + "-";

		// Members 1 to 3 are each routed by their entity's own memberId.
		for (int memberId = 1; memberId <= 3; memberId++) {
			mapper.insert(new OrderInnEntity(run + memberId, memberId));
			print("insert order " + run + memberId + " of member " + memberId);
		}
		// The whole list goes to one shard, chosen from its first element.
		mapper.insertList(Arrays.asList(new OrderInnEntity(run + "4a", 4), new OrderInnEntity(run + "4b", 4)));
		print("list insert of two orders of member 4");
		for (int i = 0; i < 2; i++) {
			// Clearing first resets the current key, so a null in print means no shard served this
			// look-up.
			DataSourceContextHolder.clearDataSourceType();
			Integer memberId = shardDaoApect.getMemberIdByOrderCode(run + 2);
			print("look-up of order " + run + 2 + " gives member " + memberId);
		}
		// memberId is null, so the order code alone must find member 4's shard.
		OrderInnEntity found = mapper.selectByOrderCode(new OrderInnEntity(run + "4a", null));
		print("read by order code " + run + "4a (member " + found.getMemberId() + ")");
		OrderInnEntityExample example = new OrderInnEntityExample();
		// The Example has no memberId of its own, so its member_id = 4 condition routes it.
		example.or().andMemberIdEqualTo(4);
		int count = mapper.countByExample(example);
		print("count by Example member_id = 4 gives " + count);
		// Routed by the request's @ShardTable memberId.
		service.saveOrder(new OrderRequest(3, null, new OrderInnEntity(run + "s3", 3)));
		print("service with memberId 3");
		// Routed by the member of order run+1, which is member 1.
		service.saveOrder(new OrderRequest(null, run + 1, new OrderInnEntity(run + "s1", 1)));
		print("service with order code " + run + 1);
		try {
			// With neither a memberId nor an order code, the aspect refuses with a checked
			// Exception, which the proxy wraps because insert declares none.
			mapper.insert(new OrderInnEntity(null, null));
		} catch (UndeclaredThrowableException e) {
			System.out.println("insert without memberId or order code -> " + e.getCause());
		}
		context.close();
	}

	private static void print(String call) {
		String shard = DataSourceContextHolder.getCurrentDataSourceType();
		// A null current key means the last call reached no shard.
		System.out.println(call + " -> " + (shard == null ? "no shard asked (from Redis)" : shard));
	}
}
