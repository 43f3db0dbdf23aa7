/*
 * Carries the service's routing fields: memberId marked by a plain @ShardTable, and orderCode by a
 * non-blank orderCodeStr. The order is not annotated, so it never routes, and with both fields
 * null the call is refused.
 */
package com.plateno.booking;

import com.fremework.datasource.annotation.ShardTable;

/**
 * A request to the example service: the member, or an order of the member, whose shard takes the order.
 */
public class OrderRequest {

	@ShardTable
	private Integer memberId;

	@ShardTable(orderCodeStr = "order_code")
	private String orderCode;

	private OrderInnEntity order;

	public OrderRequest(Integer memberId, String orderCode, OrderInnEntity order) {
		this.memberId = memberId;
		this.orderCode = orderCode;
		this.order = order;
	}

	public OrderInnEntity getOrder() {
		return order;
	}
}
