/*
 * Chooses the shard data source for each mapper call by putting a key into DataSourceContextHolder
 * before the call runs. The key comes from, in order of checks: an explicit DataSourceSign as the
 * last argument, a memberId on an entity or on the first element of a lone List argument, or the
 * criteria of a ShardTable-annotated Example object. A memberId picks a key by modulo over
 * DataSourceKeys; an order code is first resolved to a memberId through a Redis hash, falling back
 * to querying every shard. When no argument yields a shard, the call is stopped with an exception.
 */
package com.framework.datasource.aspect;

import com.framework.cache.RedisHelper;
import com.framework.datasource.DataSourceContextHolder;
import com.framework.datasource.DataSourceKeys;
import com.framework.datasource.DataSourceSign;
import com.framework.datasource.logs.LogUtils;
import com.framework.datasource.pojo.MemberIdBaseEntity;
import com.framework.datasource.pojo.MemberIdBaseExample;
import com.framework.datasource.pojo.OrderCodeBaseEntity;
import com.framework.spring.SpringContextUtil;
import com.fremework.datasource.annotation.ShardTable;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;

/**
 * @description 决定走哪个数据源<br>
 *              用法：主动指定切库<br>
 *              DataSourceKeys.getDataSourceKeyList();
 *              DataSourceSign dataSource = new DataSourceSign(num);<br>
 *              在dao层最后一个参数增加一个DataSourceSign，该参数分库不传递到sql.<br>
 * @ClassName: ShardDaoApect.java
 */
@Component
@Aspect
public class ShardDaoApect {

	private static Logger log = Logger.getLogger(ShardDaoApect.class);
	/**
	 * Condition texts that mark a criterion as the shard column; each Example adds its own from
	 * its ShardTable annotation.
	 */
	private static Set<String> conditionMapSet = new HashSet<String>();
	private static final String ORDER_CODE_SQL = "order_code =";
	private static final String MEMBER_ID_SQL = "member_id =";
	static {
		conditionMapSet.add(ORDER_CODE_SQL);
		conditionMapSet.add(MEMBER_ID_SQL);
	}

	@Pointcut("execution (* com.plateno.booking.dao.mapper.*.*(..))")
	public void allMethod() {
	}

	@Before(value = "allMethod()")
	public void invoke(JoinPoint pjp) throws Exception {
		log.debug(LogUtils.getAspectLogStr(pjp));
		try {
			selectDatasource(pjp);
		} catch (Exception e) {
			log.error(e, e);
			throw e;
		} finally {
			log.debug(LogUtils.getAspectLogStr(pjp));
		}
	}

	@SuppressWarnings({ "rawtypes" })
	public void selectDatasource(JoinPoint pjp) throws Exception {
		boolean hasTransaction = LogUtils.checkTransaction();
		if (hasTransaction) {
			log.debug("由于已经有事务存在，不再选择数据源");
			return;
		}
		Object[] args = pjp.getArgs();
		if (args == null || args.length == 0) {
			throw new Exception("Dao层拦截器由于未拦截到参数，无法分表处理");
		}
		// A DataSourceSign as last argument names the key directly and skips every other rule,
		// which is how callers force a shard.
		if (args[args.length - 1] instanceof DataSourceSign) {
			DataSourceSign dataSourceSign = (DataSourceSign) args[args.length - 1];
			DataSourceContextHolder.setDataSourceType(dataSourceSign.getValue());
			return;
		}
		// A lone non-empty List is routed by its first element, which must be a MemberIdBaseEntity
		// or the cast throws ClassCastException; an empty List falls through to the checks below.
		if (args[0] instanceof List && args.length == 1) {
			List temp = (List) args[0];
			if (temp != null && temp.size() > 0) {
				handleMemberIdBaseEntity(temp.get(0));
				return;
			}
		}
		if (args[0] instanceof MemberIdBaseEntity) {
			handleMemberIdBaseEntity(args[0]);
			return;
		}
		ShardTable shardTable = args[0].getClass().getAnnotation(ShardTable.class);
		if (shardTable != null) {
			handleEntityExample(args[0], shardTable);
			return;
		}
		throw new Exception("Dao层拦截器由于未拦截到可以区分分表的参数，无法分表处理");
	}

	/**
	 * desc:根据Example的查询条件（memberId或orderCode）确定分库
	 * 
	 * @param arg
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void handleEntityExample(Object arg, ShardTable shardTable) throws Exception {

		// The Example and its criteria are read by reflection through getOredCriteria,
		// getAllCriteria, getCondition and getValue; getDeclaredMethod finds only methods declared
		// on the class itself, not inherited ones.
		List<Object> oredCriteria = (List<Object>) arg.getClass().getDeclaredMethod("getOredCriteria").invoke(arg);
		Set<String> entityConditionMapSet = new HashSet<String>();
		entityConditionMapSet.addAll(conditionMapSet);
		String memberIdSqlStr = shardTable.memberIdStr();
		String orderCodeSqlStr = shardTable.orderCodeStr();
		if (StringUtils.isNotBlank(memberIdSqlStr)) {
			entityConditionMapSet.add(memberIdSqlStr);
		}
		if (StringUtils.isNotBlank(orderCodeSqlStr)) {
			entityConditionMapSet.add(orderCodeSqlStr);
		}
		// A MemberIdBaseExample carrying a non-zero memberId decides at once, before any criteria
		// are read.
		if (arg != null && arg instanceof MemberIdBaseExample) {
			MemberIdBaseExample example = (MemberIdBaseExample) arg;
			Integer memberId = example.getMemberId();
			if (memberId != null && memberId != 0) {
				selectDatasourceByMemberId(memberId);
				return;
			}
		}
		
		// The first criterion, across all OR groups, whose condition text is in the set decides
		// the shard; for example condition "member_id =" with value 15 gives memberId 15.
		for (Object criteria : oredCriteria) {
			List<Object> criterionList = (List<Object>) criteria.getClass().getDeclaredMethod("getAllCriteria").invoke(criteria);

			for (Object criterion : criterionList) {
				String condition = criterion.getClass().getDeclaredMethod("getCondition").invoke(criterion).toString();

				if (!entityConditionMapSet.contains(condition)) {
					continue;
				}
				Integer memberId = null;
				if (ORDER_CODE_SQL.equals(condition) || orderCodeSqlStr.equals(condition)) {
					String orderCode = criterion.getClass().getDeclaredMethod("getValue").invoke(criterion).toString();
					if (StringUtils.isBlank(orderCode)) {
						throw new Exception("orderCode属性为空，无法识别分片");
					}
					memberId = getMemberIdByOrderCode(orderCode);
				} else {
					// memberId
					memberId = Integer.valueOf(criterion.getClass().getDeclaredMethod("getValue").invoke(criterion).toString());
				}

				if (memberId == null || memberId == 0) {
					throw new Exception("memberId为空，无法识别分片");
				}
				selectDatasourceByMemberId(memberId);
				return;
			}
		}
		throw new Exception("Dao 层传入的第一个参数对象为***Example， 找不到memberId，无法识别分片");
	}

	private void handleMemberIdBaseEntity(Object arg) throws Exception {
		MemberIdBaseEntity memberIdBaseEntity = (MemberIdBaseEntity) arg;
		Integer memberId = memberIdBaseEntity.getMemberId();
		// An entity with no memberId, null or 0, that is also an OrderCodeBaseEntity falls back to
		// its order code.
		if (arg instanceof OrderCodeBaseEntity && (memberId == null || memberId == 0)) {
			OrderCodeBaseEntity orderCodeBaseEntity = (OrderCodeBaseEntity) arg;
			String orderCode = orderCodeBaseEntity.getOrderCode();
			if (!StringUtils.isBlank(orderCode)) {
				memberId = getMemberIdByOrderCode(orderCode);
			}
		}
		if (memberId == null || memberId == 0) {
			throw new Exception("Dao 层传入的第一个参数对象为***Entity，找不到memberId，无法识别分片");
		}
		selectDatasourceByMemberId(memberId);
	}

	public void selectDatasourceByMemberId(Integer memberId) {
		// For example memberId 7 with four keys gives 7 % 4 = 3, the fourth key; an empty key list
		// makes % throw ArithmeticException.
		int num = memberId % DataSourceKeys.getDataSourceKeyList().size();
		DataSourceContextHolder.setDataSourceType(DataSourceKeys.getDataSourceKeyList().get(num));
	}

	/**
	 * 根据订单号跨各分库查询memberId，查询结果缓存在redis中，缓存时间为2个月.<br>
	 * 
	 * @param orderCode
	 * @return
	 */
	public Integer getMemberIdByOrderCode(String orderCode) throws Exception {

		String key = "orderCodeMemberIdMap";
		// Looks in the Redis hash first; a cached 0 is treated as a miss.
		Integer memberId = RedisHelper.hget(key, orderCode, Integer.class);
		if (memberId != null && memberId != 0) {
			return memberId;
		} else {
			// On a miss each shard is queried in key order, with both the thread's data source
			// type and a DataSourceSign set to that shard; the first positive memberId is cached
			// and returned. If no shard has the order, the result is null and the thread is left
			// on the last shard tried.
			for (String datasourceKey : DataSourceKeys.getDataSourceKeyList()) {
				DataSourceContextHolder.setDataSourceType(datasourceKey);
				DataSourceSign dataSourceSign = new DataSourceSign(datasourceKey);
				memberId = findInOrderInn(orderCode, dataSourceSign);
				if (memberId != null && memberId > 0) {
					cacheOrderCodeMemberIdMap(orderCode, memberId);
					break;
				}
			}
		}
		return memberId;
	}

	private void cacheOrderCodeMemberIdMap(String orderCode, Integer memberId) {
		String key = "orderCodeMemberIdMap";
		// 3600 * 24 * 60 = 5,184,000 seconds, that is 60 days.
		int seconds = 3600*24 * 60;// 2个月
		RedisHelper.hset(key, orderCode, memberId, seconds);
	}

	private Integer findInOrderInn(String orderCode, DataSourceSign datasource) throws Exception {
		// The mapper is fetched by bean name and called by reflection on its getMemberId(String,
		// DataSourceSign) method; zero or negative results become null.
		Object orderMapper = SpringContextUtil.getApplicationContext().getBean("orderInnEntityMapper");
		Method method = orderMapper.getClass().getDeclaredMethod("getMemberId", String.class, DataSourceSign.class);
		Integer memberId = (Integer) method.invoke(orderMapper, orderCode, datasource);
		if (memberId != null && memberId > 0) {
			return memberId;
		}
		return null;
	}
}
