package com.ge.med.dragon.rispacs.remote;

import com.ge.med.OrderInfo;
import com.ge.med.dragon.rispacs.domain.Order;

/**
 * Turns an order into the structure sent to the clients.
 */
public class OrderAssmbler {

	/**
	 * The order carries no patient, so patientIntraID stays "".
	 */
	public OrderInfo writeOrderInfo(Order order) {
		OrderInfo orderInfo = new OrderInfo();
		// Only the order ID is filled. The other fields keep whatever the OrderInfo constructor
		// sets.
		orderInfo.orderID = String.valueOf(order.getOrderID());
		return orderInfo;
	}
}
