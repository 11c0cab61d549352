/*
 * Shows the wait screen and starts an asynchronous inventory query. The activity's
 * InventoryListener receives the result and later hides the screen.
 */
package hana.store;

class QueryInventoryTask implements Runnable {
    final PurchaseFinishedListener listener;
    QueryInventoryTask(PurchaseFinishedListener listener) {
    	this.listener = listener;
    }
    @Override
    public void run() {
    	listener.activity.setIAPWaitScreen(true, "Please wait", "Processing previous uncompleted order.");
    	listener.activity.mHelper.queryInventoryAsync(listener.activity.mGotInventoryListener);
    }
}
