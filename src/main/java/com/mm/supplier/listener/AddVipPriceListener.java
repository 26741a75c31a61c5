/*
 * Callback for adding a VIP price; implementations may throw any exception.
 */
package com.mm.supplier.listener;

public interface AddVipPriceListener {
	void addVipPrice() throws Exception;
}
