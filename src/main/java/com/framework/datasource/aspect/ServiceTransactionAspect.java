/*
 * Before any method annotated @Transactional runs, picks the shard data source from the method's
 * arguments so the work starts on that shard. When checkTransaction reports a transaction already
 * in progress, the earlier choice is kept. Otherwise the first argument field annotated ShardTable
 * with a non-null value supplies a memberId, either directly or by looking up an order code, and
 * ShardDaoApect turns it into a data source key. Failures are logged and rethrown, which stops the
 * annotated method from running.
 */
package com.framework.datasource.aspect;

import com.framework.datasource.logs.LogUtils;
import com.framework.spring.SpringContextUtil;
import com.framework.utils.ClassUtils;
import com.fremework.datasource.annotation.ShardTable;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * @description 拦截所有事务
 * @ClassName: ServiceTransactionAspect.java
 */
@Component
@Aspect
@Order(0)
public class ServiceTransactionAspect {

	private static Logger log = Logger
			.getLogger(ServiceTransactionAspect.class);

	@Before("@annotation(org.springframework.transaction.annotation.Transactional)")
	public void invoke(JoinPoint pjp) throws Exception {
		log.debug(LogUtils.getAspectLogStr(pjp));
		try {
			doinvoke(pjp);
		} catch (Exception e) {
			log.error(e, e);
			throw e;
		} finally {
			log.debug(LogUtils.getAspectLogStr(pjp));
		}
	}

	private void doinvoke(JoinPoint pjp) throws Exception {
		ShardDaoApect platenoDaoApect = SpringContextUtil
				.getApplicationContext().getBean(ShardDaoApect.class);
		boolean hasTransaction = LogUtils.checkTransaction();
		if (hasTransaction) {
			log.debug("由于已经有事务存在，不再选择数据源");
			return;
		} else {
			// 根据参数中带ShardTable注解的字段（memberId或orderCode）确定分库
			Object[] args = pjp.getArgs();
			if (args == null || args.length == 0) {
				throw new Exception("参数中没有发现ShardTable的注解不能分片，不能使用事务");
			}
			// The first non-null ShardTable field across all arguments decides; null arguments and
			// null field values are skipped.
			for (Object bean : args) {
				if (bean == null) {
					continue;
				}
				List<Field> fields = ClassUtils.getBeanAllFields(bean.getClass()); 
				// A non-null argument with no fields ends the search at once without choosing a
				// data source, even when later arguments have ShardTable fields.
				if (fields == null || fields.isEmpty()) {
					return;
				}
				
				for (Field field : fields) {
					ShardTable shardTable = field
							.getAnnotation(ShardTable.class);
					if (shardTable == null) {
						continue;
					}
					Integer memberId = null;
					field.setAccessible(true);
					Object obj = field.get(bean);
					if (obj == null) {
						continue;
					}
					String fieldValue = obj.toString();

					// A non-blank orderCodeStr marks the field as an order code, resolved to a
					// memberId across shards; otherwise the value must parse as an integer, and
					// text such as "A12" throws NumberFormatException.
					if (StringUtils.isNotBlank(shardTable.orderCodeStr())) {
						memberId = platenoDaoApect
								.getMemberIdByOrderCode(fieldValue);
					} else {
						memberId = Integer.valueOf(fieldValue);
					}
					if (memberId == null || memberId == 0) {
						throw new Exception("memberId为空，无法识别分片");
					}
					platenoDaoApect.selectDatasourceByMemberId(memberId);
					return;
				}
			}
		}
		throw new Exception("参数中没有发现ShardTable的注解不能分片，不能使用事务");
	}

}
