/*
 * Order row for the example, routed by its memberId or, when that is null, by its order code.
 */
package com.plateno.booking;

import com.framework.datasource.pojo.OrderCodeBaseEntity;

/**
 * A row of the example's order_inn table.
 */
public class OrderInnEntity extends OrderCodeBaseEntity {

	public OrderInnEntity(String orderCode, Integer memberId) {
		setOrderCode(orderCode);
		setMemberId(memberId);
	}
}
