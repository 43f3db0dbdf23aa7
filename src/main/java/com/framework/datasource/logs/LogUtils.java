/*
 * Static helpers. One renders a join point as its short signature followed by its arguments; the
 * other asks Spring whether the calling thread already holds a real transaction.
 */
package com.framework.datasource.logs;

import java.util.Arrays;

import org.aspectj.lang.JoinPoint;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * @description 切面日志与事务判断
 * @ClassName: LogUtils.java
 */
public class LogUtils {

	/**
	 * The intercepted method and its arguments.
	 */
	public static String getAspectLogStr(JoinPoint joinPoint) {
		// Arrays.toString prints each argument with its own toString, so a call with 4 and null
		// gives args: [4, null].
		return joinPoint.getSignature().toShortString() + " args: " + Arrays.toString(joinPoint.getArgs());
	}

	/**
	 * True when the calling thread is already inside an active Spring transaction.
	 */
	public static boolean checkTransaction() {
		return TransactionSynchronizationManager.isActualTransactionActive();
	}
}
