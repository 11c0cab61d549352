/*
 * Runnable that starts asynchronous consumption of the purchases collected by an inventory query,
 * reporting to the activity's multi-consume listener; InventoryListener posts it to the UI thread.
 */
package hana.store;

import billing.sku.Purchase;

import java.util.List;

class ConsumeInventoryTask implements Runnable {
	final List<Purchase> purchases;
	final InventoryListener inventoryListener;
	ConsumeInventoryTask(InventoryListener inventoryListener, List<Purchase> purchases) { 
		this.inventoryListener = inventoryListener;
 		this.purchases = purchases;
 	}
	@Override
	public void run() {
		inventoryListener.activity.mHelper.consumeAsync(purchases, inventoryListener.activity.mConsumeMultiFinishedListener);
    }
}
