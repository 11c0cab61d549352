/*
 * Called when billing helper setup completes. On failure it only logs. On success it queries owned
 * items, so that purchases left unconsumed from earlier sessions are provided and consumed through
 * InventoryListener.
 */
package hana.store;

import android.util.Log;

import billing.sku.IabHelper;
import billing.sku.IabResult;

class SetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {
	final StoreActivity activity;
    SetupFinishedListener(StoreActivity activity) {
    	this.activity = activity;
    }
    @Override
    public void onIabSetupFinished(IabResult result) {
        Log.d(activity.TAG, "Setup finished.");
    	
        if (!result.isSuccess()) {
            // Oh noes, there was a problem.
            activity.complain("Problem setting up in-app billing: " + result);
            return;
        }
    	
        // IAB is fully set up. Now, let's get an inventory of stuff we own.
        Log.d(activity.TAG, "Setup successful. Querying inventory.");
        activity.mHelper.queryInventoryAsync(activity.mGotInventoryListener);
    }
}
