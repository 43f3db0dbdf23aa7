/*
 * Example base with a nullable memberId. When it is set, the tests show it outranks any member_id
 * condition in the criteria.
 */
package com.framework.datasource.pojo;

/**
 * @description Example基类，设置了memberId时优先按它分库
 * @ClassName: MemberIdBaseExample.java
 */
public class MemberIdBaseExample {

	private Integer memberId;

	public Integer getMemberId() {
		return memberId;
	}

	public void setMemberId(Integer memberId) {
		this.memberId = memberId;
	}
}
