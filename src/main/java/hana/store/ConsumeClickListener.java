/*
 * Handles the OK tap on the purchase-success dialog by closing it, showing the wait screen and
 * starting consumption of that dialog's purchases. The activity's multi-consume listener receives
 * the outcome and hides the wait screen again.
 */
package hana.store;

import android.content.DialogInterface;
import android.util.Log;

class ConsumeClickListener implements DialogInterface.OnClickListener {
	final PurchaseSuccessDialog dialog;
	ConsumeClickListener(PurchaseSuccessDialog dialog) {
  		this.dialog = dialog;
  	}
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
    	dialogInterface.dismiss();
    	// Start consuming.
        Log.d(dialog.purchaseListener.activity.TAG, "Start consuming.");
        dialog.purchaseListener.activity.setIAPWaitScreen(true, "Processing order", "Please wait...");
        dialog.purchaseListener.activity.mHelper.consumeAsync(dialog.purchases, dialog.purchaseListener.activity.mConsumeMultiFinishedListener);
    }
}
