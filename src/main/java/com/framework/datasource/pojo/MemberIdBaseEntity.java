/*
 * Entity base holding the nullable memberId that entity arguments are routed by. With neither it
 * nor an order code, the tests expect the call to be refused.
 */
package com.framework.datasource.pojo;

/**
 * @description 带memberId的实体基类，memberId决定分库
 * @ClassName: MemberIdBaseEntity.java
 */
public class MemberIdBaseEntity {

	private Integer memberId;

	public Integer getMemberId() {
		return memberId;
	}

	public void setMemberId(Integer memberId) {
		this.memberId = memberId;
	}
}
