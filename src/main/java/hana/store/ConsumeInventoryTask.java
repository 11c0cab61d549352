package hana.store;

import java.util.List;

class ConsumeInventoryTask implements Runnable {
	final List purchases;
	final InventoryListener inventoryListener;
	ConsumeInventoryTask(InventoryListener inventoryListener, List purchases) { 
		this.inventoryListener = inventoryListener;
 		this.purchases = purchases;
 	}
	@Override
	public void run() {
		inventoryListener.activity.mHelper.consumeAsync(purchases, inventoryListener.activity.mConsumeMultiFinishedListener);
    }
}
