/*
 * Shows a non-cancelable thank-you dialog for just-provided purchases. Its OK button, through
 * ConsumeClickListener, passes the stored purchase list on for consumption, so the dialog must be
 * acknowledged before consuming begins.
 */
package hana.store;

import android.app.AlertDialog;

import billing.sku.Purchase;

import java.util.List;

class PurchaseSuccessDialog implements Runnable {
	final List<Purchase> purchases;
	final PurchaseFinishedListener purchaseListener;
	PurchaseSuccessDialog(PurchaseFinishedListener purchaseListener, List<Purchase> purchases) { 
		this.purchaseListener = purchaseListener;
 		this.purchases = purchases;
 	}
	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(purchaseListener.activity);
		builder.setTitle("Purchase succeeded");
		builder.setMessage("Thank you!");
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new ConsumeClickListener(this));
		AlertDialog dlg = builder.create();
		dlg.show();
	}
}
