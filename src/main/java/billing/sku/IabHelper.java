/*
 * Binds the store app's billing service, then makes four kinds of call on it: a support check
 * during setup, a query of owned items, a buy intent and a consume. startSetup has to finish
 * before any other call, since every service call goes through the service field that
 * onServiceConnected fills. Queries and consumes run on a thread named TAG and post their listener
 * onto the main looper; setup and purchase listeners run where the connection callback or the
 * caller runs. A purchase takes two steps: launchPurchaseFlow stores a request code and listener,
 * and handleActivityResult, fed the activity's result, uses them once. Purchase data is accepted
 * only when verify checks its signature against the game's key.
 */
package billing.sku;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

// Talks to the store app's in-app billing service, version 3, for items of type "inapp".
public class IabHelper {
	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }
	public interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results); }

	static final String TAG = "IabHelper";
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * Same value as the service's own code for billing unavailable; the helper reports it itself
	 * when the bind cannot start.
	 */
	static final int BILLING_UNAVAILABLE = 3;
	/**
	 * Negative codes from here down are made by the helper, not the service, and travel in
	 * IabResult just like the service's codes.
	 */
	static final int REMOTE_EXCEPTION = -1001;
	static final int BAD_RESPONSE = -1002;
	static final int VERIFICATION_FAILED = -1003;
	static final int SEND_INTENT_FAILED = -1004;
	static final int USER_CANCELLED = -1005;

	final Context context;
	final String base64PublicKey;
	/**
	 * The background query and consume threads post their listener calls here, so those listeners
	 * run on the main thread.
	 */
	final Handler mainHandler = new Handler(Looper.getMainLooper());
	boolean debugLogging;
	IInAppBillingService service;
	ServiceConnection serviceConnection;
	/**
	 * Request code and listener of the one purchase in flight; a new launchPurchaseFlow overwrites
	 * both, and handleActivityResult clears the listener after one use.
	 */
	int requestCode;
	OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context;
		this.base64PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) { debugLogging = enable; }

	void logDebug(String message) {
		if (debugLogging) Log.d(TAG, message);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Binding the in-app billing service.");
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				try {
					// Only API 3 and inapp items are checked; any nonzero answer goes to the
					// listener unchanged as the failure code.
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response, response == 0 ? "Setup successful." : "Billing v3 not supported for in-app items."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}
			@Override
			public void onServiceDisconnected(ComponentName name) { service = null; }
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When the bind cannot even start, no connection callback will come, so the listener is
		// told here, before startSetup returns, with code 3; clearing serviceConnection keeps
		// dispose from unbinding it.
		if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			serviceConnection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// The service call is synchronous, so it runs off the main thread; StoreExample.settle
		// finds this thread by its name TAG.
		new Thread(() -> {
			Inventory inventory = new Inventory();
			IabResult result = queryPurchases(inventory);
			mainHandler.post(() -> listener.onQueryInventoryFinished(result, inventory));
		}, TAG).start();
	}

	IabResult queryPurchases(Inventory inventory) {
		logDebug("Querying owned items.");
		try {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != 0) return new IabResult(response, "Error refreshing inventory.");
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			IabResult result = new IabResult(0, "Inventory refresh successful.");
			// The loop follows the data list and takes the signature at the same index. An item
			// that fails verify is left out, the rest are still added, and the result becomes
			// -1003: three items with the second failing give an inventory of two and a failed
			// result. A later item with the same SKU replaces an earlier one.
			for (int i = 0; i < data.size(); i++) {
				if (verify(data.get(i), signatures.get(i))) {
					Purchase purchase = new Purchase(data.get(i), signatures.get(i));
					inventory.purchases.put(purchase.getSku(), purchase);
				} else {
					result = new IabResult(VERIFICATION_FAILED, "Signature verification failed.");
				}
			}
			return result;
		} catch (RemoteException e) {
			return new IabResult(REMOTE_EXCEPTION, "RemoteException while refreshing inventory.");
		} catch (JSONException e) {
			return new IabResult(BAD_RESPONSE, "Bad purchase data while refreshing inventory.");
		}
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		logDebug("Constructing buy intent for " + sku);
		try {
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
			int response = buy.getInt(RESPONSE_CODE);
			// A refused buy, such as 7 for an item BillingServiceStandIn already holds as owned,
			// reaches the listener at once and leaves any pending request untouched.
			if (response != 0) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			// Stored only once a buy intent exists, so handleActivityResult answers only for a
			// flow that reached the purchase screen.
			this.requestCode = requestCode;
			purchaseListener = listener;
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			// A RemoteException from getBuyIntent is reported as -1004 as well, not as -1001.
			listener.onIabPurchaseFinished(new IabResult(SEND_INTENT_FAILED, "Failed to send the buy intent."), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// False lets the activity pass on results that aren't this purchase's: another request
		// code, or no flow pending, which includes a second delivery after the first one cleared
		// the listener.
		if (requestCode != this.requestCode || purchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before any callback, so a listener that starts a new purchase keeps its new
		// listener instead of having it wiped afterward.
		purchaseListener = null;
		// A missing RESPONSE_CODE extra counts as 0; only a null intent counts as a bad response.
		int response = data == null ? BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, 0);
		// Cancellation outranks the response code: BillingServiceStandIn's unpaid answer carries 1
		// but is reported as -1005.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(USER_CANCELLED, "User cancelled."), null);
		} else if (resultCode != Activity.RESULT_OK || response != 0) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else {
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// The purchase is built only after its signature verifies; verified data that
				// isn't a JSON object gives -1002.
				if (verify(json, signature))
					listener.onIabPurchaseFinished(new IabResult(0, "Success."), new Purchase(json, signature));
				else
					listener.onIabPurchaseFinished(new IabResult(VERIFICATION_FAILED, "Signature verification failed."), null);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(BAD_RESPONSE, "Bad purchase data."), null);
			}
		}
		return true;
	}

	// The signature must be the store's SHA1withRSA signature of the data, made with the key
	// whose base64 X.509 public half the game gave; a key that can't be read verifies nothing.
	boolean verify(String data, String signature) {
		try {
			Signature check = Signature.getInstance("SHA1withRSA");
			// The key is decoded and rebuilt on every call.
			check.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
			check.update(data.getBytes("UTF-8"));
			// An empty signature decodes to no bytes and fails, either by false or by an exception
			// caught below, so purchases carrying an empty signature never verify.
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature not verified: " + e);
			return false;
		}
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		new Thread(() -> {
			List<IabResult> results = new ArrayList<>();
			// Consumes run one after another on a single thread; results line up with purchases by
			// index, and one failure does not stop the rest.
			for (Purchase purchase : purchases)
				results.add(consume(purchase));
			mainHandler.post(() -> listener.onConsumeMultiFinished(purchases, results));
		}, TAG).start();
	}

	IabResult consume(Purchase purchase) {
		logDebug("Consuming " + purchase.getSku());
		try {
			// The token comes from the purchase JSON; a purchase without one sends an empty
			// string.
			int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
			return new IabResult(response, (response == 0 ? "Consumed " : "Error consuming ") + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(REMOTE_EXCEPTION, "RemoteException while consuming " + purchase.getSku());
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		// Only a live connection is unbound, so a second dispose leaves the context alone; service
		// is cleared here because onServiceDisconnected is not called after an explicit unbind.
		if (serviceConnection != null) context.unbindService(serviceConnection);
		serviceConnection = null;
		service = null;
	}
}
