package com.fremework.datasource.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description 标记分库依据：DAO层的Example类，或Service参数中存放memberId（或订单号）的字段
 * @ClassName: ShardTable.java
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface ShardTable {

	/**
	 * Extra Example condition, beside "member_id =", whose value is a memberId.
	 */
	String memberIdStr() default "";

	/**
	 * Extra Example condition, beside "order_code =", whose value is an order code; on a field, a
	 * non-blank value marks the field as an order code.
	 */
	String orderCodeStr() default "";
}
