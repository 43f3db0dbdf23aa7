/*
 * Query conditions whose @ShardTable lets the aspect route a DAO call that takes them. The call is
 * routed by the inherited memberId if set, and otherwise by a member_id or order_code condition.
 */
package com.plateno.booking;

import java.util.ArrayList;
import java.util.List;

import com.framework.datasource.pojo.MemberIdBaseExample;
import com.fremework.datasource.annotation.ShardTable;

/**
 * Query conditions on order_inn: criteria joined by or, each a list of conditions joined by and.
 */
@ShardTable
public class OrderInnEntityExample extends MemberIdBaseExample {

	private final List<Criteria> oredCriteria = new ArrayList<Criteria>();

	public List<Criteria> getOredCriteria() {
		return oredCriteria;
	}

	/**
	 * Every call starts a new group that is ored with the others. An Example with no group gives
	 * the mapper no where clause, and the tests expect routing to refuse it.
	 */
	public Criteria or() {
		Criteria criteria = new Criteria();
		oredCriteria.add(criteria);
		return criteria;
	}

	public static class Criteria {

		private final List<Criterion> criteria = new ArrayList<Criterion>();

		public List<Criterion> getAllCriteria() {
			return criteria;
		}

		public Criteria andMemberIdEqualTo(Integer value) {
			// The mapper prints this text before " ?", and routing looks for these exact texts.
			// Changing the text therefore changes both the SQL and the routing.
			criteria.add(new Criterion("member_id =", value));
			return this;
		}

		public Criteria andOrderCodeEqualTo(String value) {
			criteria.add(new Criterion("order_code =", value));
			return this;
		}
	}

	public static class Criterion {

		private final String condition;
		private final Object value;

		Criterion(String condition, Object value) {
			this.condition = condition;
			this.value = value;
		}

		public String getCondition() {
			return condition;
		}

		public Object getValue() {
			return value;
		}
	}
}
