/*
 * Receives the outcome of consuming a batch of purchases and first hides the wait screen. For each
 * successful consumption it provides the product unless that order was already recorded, and it
 * logs each failure. Afterwards a thank-you dialog appears if at least one product was newly
 * provided, or a short toast if consumptions succeeded but everything had been provided before.
 */
package hana.store;

import android.util.Log;
import android.widget.Toast;

import billing.sku.IabHelper;
import billing.sku.IabResult;
import billing.sku.Purchase;

import java.util.List;

class ConsumeMultiFinishedListener implements IabHelper.OnConsumeMultiFinishedListener {
	final StoreActivity activity;
	ConsumeMultiFinishedListener(StoreActivity activity) {
 		this.activity = activity;
 	}
    @Override
    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
    	activity.setIAPWaitScreen(false, null, null);
    	boolean show_alert_dialog = false;
    	boolean provide_prod_success = false;
        // purchases and results are read by the same index, so both lists must have equal length
        // and matching order.
        for (int i = 0; i < purchases.size(); i++) {
        	Purchase purchase = purchases.get(i);
        	IabResult result = results.get(i);
        	Log.d(activity.TAG, "Consumption callback. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                // successfully consumed, so provide the product unless it was provided before
            	show_alert_dialog = true;
                Log.d(activity.TAG, "Consumption successful. Try provisioning again in case we failed before");
                String sku = purchase.getSku();
                String orderid = purchase.getOrderId();
                boolean has_provided = activity.provideProduct2UserNoDuplicate(sku, orderid, purchase);
                // The flag turns true at the first newly provided purchase and then stays true;
                // e.g. outcomes (provided before, new, provided before) still end with it true.
                if (provide_prod_success == false && has_provided == false) continue;
                provide_prod_success = true;
            }
            else {
                activity.complain("Error while consuming: " + result);
            }
        }
        if (show_alert_dialog == true) {
        	if (provide_prod_success == true) {
        		activity.showAlertDialog("Purchase succeeded", "Thank you!");
        	} else {
	        	Toast .makeText(activity.getApplicationContext(), "Order processed.", Toast.LENGTH_SHORT).show();
        	}
        }		
    }
}
