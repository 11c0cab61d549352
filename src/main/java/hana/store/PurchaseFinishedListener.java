/*
 * Handles the end of a purchase flow. A failed purchase is logged, and an already-owned failure
 * starts an inventory query so that the owned item gets consumed. A successful purchase with a
 * matching developer payload is provided at most once per order. A success dialog then appears,
 * and its OK button starts consumption.
 */
package hana.store;

import android.util.Log;

import billing.sku.IabHelper;
import billing.sku.IabResult;
import billing.sku.Purchase;

import java.util.ArrayList;
import java.util.List;

class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
	final StoreActivity activity;
	PurchaseFinishedListener(StoreActivity activity) {
 		this.activity = activity;
 	}
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        Log.d(activity.TAG, "Purchase finished: " + result + ", purchase: " + purchase);
        
        if (result.isFailure()) {
            activity.complain("Error purchasing: " + result);
            // 7: item already owned
            if (result.getResponse() == 7 ||
            		result.response == 7) { 
            	Log.d(activity.TAG, "Query inventory to get and consume already owned item. Then user can purchase again...");
            	// Posted to the UI thread because QueryInventoryTask shows the wait screen before
            	// it queries.
            	activity.runOnUiThread(new QueryInventoryTask(this));
            }
            return;
        }
        if (!activity.verifyDeveloperPayload(purchase)) {
            activity.complain("Error purchasing. Authenticity verification failed.");
            return;
        }
        Log.d(activity.TAG, "Purchase successful. Providing to user. Start consuming.");
        String sku = purchase.getSku();
        String orderid = purchase.getOrderId();
        activity.provideProduct2UserNoDuplicate(sku, orderid, purchase);
        List<Purchase> list = new ArrayList<Purchase>();
        list.add(purchase);
        // Consumption waits until the user taps OK on this dialog.
        activity.runOnUiThread(new PurchaseSuccessDialog(this, list));
    }
}
