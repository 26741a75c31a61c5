/*
 * Single-method callback that callers invoke to request a message refresh.
 */
package com.mm.supplier.listener;

public interface RefreshMessageListener {
	void refreshMessage();

}
