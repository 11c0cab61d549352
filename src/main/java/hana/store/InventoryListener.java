/*
 * Handles the result of an inventory query, issued both at setup and after an already-owned
 * purchase error. Each owned SKU whose purchase exists and carries the expected developer payload
 * is provided unless its order was recorded before, and is queued for consumption either way. A
 * thank-you alert appears only if something was newly provided. While consumption runs the wait
 * screen stays up, and the multi-consume listener hides it later.
 */
package hana.store;

import android.util.Log;

import billing.sku.IabHelper;
import billing.sku.IabResult;
import billing.sku.Inventory;
import billing.sku.Purchase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Listener that's called when we finish querying the items and subscriptions we own
class InventoryListener implements IabHelper.QueryInventoryFinishedListener {
	final StoreActivity activity;
	InventoryListener(StoreActivity activity) { 
		this.activity = activity;
 	}
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        Log.d(activity.TAG, "Query inventory finished.");

        if (result.isFailure()) {
        	// The wait screen is hidden here because no consumption follows to hide it.
        	activity.setIAPWaitScreen(false, null, null);
            activity.complain("Failed to query inventory: " + result);
            return;
        }
        Log.d(activity.TAG, "Query inventory was successful.");
        boolean show_success_dialog = false;
        List<Purchase> purchases = new ArrayList<Purchase>();
        Iterator<String> iterator = inventory.getAllOwnedSkus().iterator();
        while (iterator.hasNext()) {
            String sku = iterator.next();
            Log.d(activity.TAG, sku + " is owned, will reward user if it hasn't been rewarded, then consume it");
            Purchase purchase = inventory.getPurchase(sku);
            if (purchase == null || !activity.verifyDeveloperPayload(purchase)) {
                Log.d(activity.TAG, sku + " is owned, but failed to get purchase details or verify developer load");
                continue;
            }
            // Already provided purchases are queued too, so consuming them frees the SKU to be
            // bought again.
            purchases.add(purchase);
            boolean has_provided = activity.provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId(), purchase);
            if (show_success_dialog == false && has_provided == false) continue;
            show_success_dialog = true;
        }
        if (show_success_dialog == true) {
        	activity.showAlertDialog("Purchase succeeded", "Thank you!");
        }        
        if (purchases.size() > 0) {
        	activity.runOnUiThread(new ConsumeInventoryTask(this, purchases));
        } else {
        	activity.setIAPWaitScreen(false, null, null);
        }
    }
}
