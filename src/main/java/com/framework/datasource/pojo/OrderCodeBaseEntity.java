/*
 * Adds a nullable order code to the member entity, so a call with no memberId can still be routed;
 * the tests read member 4's order back by its code alone.
 */
package com.framework.datasource.pojo;

/**
 * @description 带订单号的实体基类，没有memberId时按订单号查出memberId再分库
 * @ClassName: OrderCodeBaseEntity.java
 */
public class OrderCodeBaseEntity extends MemberIdBaseEntity {

	private String orderCode;

	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}
}
