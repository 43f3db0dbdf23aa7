/*
 * One transactional insert whose shard comes from the request, not from the order; the tests store
 * member 5's order in member 4's shard.
 */
package com.plateno.booking;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.plateno.booking.dao.mapper.OrderInnEntityMapper;

/**
 * The example's service: one transaction on the shard that the request's @ShardTable field chooses.
 */
@Service
public class OrderInnService {

	private final OrderInnEntityMapper orderInnEntityMapper;

	public OrderInnService(OrderInnEntityMapper orderInnEntityMapper) {
		this.orderInnEntityMapper = orderInnEntityMapper;
	}

	/**
	 * The insert shares the transaction's single connection, so the order's own memberId does not
	 * move it to another shard.
	 */
	@Transactional
	public void saveOrder(OrderRequest request) {
		orderInnEntityMapper.insert(request.getOrder());
	}
}
