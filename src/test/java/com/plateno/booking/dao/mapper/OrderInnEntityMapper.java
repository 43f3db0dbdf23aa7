/*
 * JdbcTemplate DAO over order_inn. Each method builds its SQL and positional values from its
 * parameter and runs on whichever shard the routing DataSource serves at call time; the parameters
 * themselves never pick a shard here.
 */
package com.plateno.booking.dao.mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import com.framework.datasource.DataSourceSign;
import com.plateno.booking.OrderInnEntity;
import com.plateno.booking.OrderInnEntityExample;

/**
 * The example's mapper of order_inn; ShardDaoApect chooses the shard before each call.
 */
@Repository
public class OrderInnEntityMapper {

	private static final String INSERT_SQL = "insert into order_inn (order_code, member_id) values (?, ?)";

	private final JdbcTemplate jdbcTemplate;

	public OrderInnEntityMapper(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * The member of the order in the shard that sign names, or null; sign only routes.
	 */
	public Integer getMemberId(String orderCode, DataSourceSign sign) {
		List<Integer> memberIds = jdbcTemplate.queryForList("select member_id from order_inn where order_code = ?",
				Integer.class, orderCode);
		// queryForList gives an empty list when no row matches, hence null; when several rows
		// match, the first one wins.
		return memberIds.isEmpty() ? null : memberIds.get(0);
	}

	public int insert(OrderInnEntity entity) {
		return jdbcTemplate.update(INSERT_SQL, entity.getOrderCode(), entity.getMemberId());
	}

	/**
	 * One batch of the same insert. Every row goes to the single shard chosen for the call,
	 * whatever each element's memberId.
	 */
	public void insertList(List<OrderInnEntity> entities) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (OrderInnEntity entity : entities) {
			rows.add(new Object[] { entity.getOrderCode(), entity.getMemberId() });
		}
		jdbcTemplate.batchUpdate(INSERT_SQL, rows);
	}

	public OrderInnEntity selectByOrderCode(OrderInnEntity entity) {
		// queryForObject throws when no row matches, and getInt turns a null member_id into 0.
		return jdbcTemplate.queryForObject("select order_code, member_id from order_inn where order_code = ?",
				(row, rowNum) -> new OrderInnEntity(row.getString(1), row.getInt(2)), entity.getOrderCode());
	}

	public int countByExample(OrderInnEntityExample example) {
		// Groups [member_id = 8 and order_code = X] and [member_id = 4] build " where (member_id =
		// ? and order_code = ?) or (member_id = ?)" with values [8, X, 4]. With no groups,
		// setEmptyValue leaves the where clause out.
		StringJoiner where = new StringJoiner(") or (", " where (", ")").setEmptyValue("");
		List<Object> values = new ArrayList<Object>();
		for (OrderInnEntityExample.Criteria criteria : example.getOredCriteria()) {
			StringJoiner conditions = new StringJoiner(" and ");
			for (OrderInnEntityExample.Criterion criterion : criteria.getAllCriteria()) {
				conditions.add(criterion.getCondition() + " ?");
				// Values are gathered in the same order as their ? marks, which positional binding
				// needs.
				values.add(criterion.getValue());
			}
			where.add(conditions.toString());
		}
		// Concatenating where calls its toString, which adds the prefix and suffix.
		return jdbcTemplate.queryForObject("select count(*) from order_inn" + where, Integer.class, values.toArray());
	}
}
