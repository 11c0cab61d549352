/*
 * Hosts the game and wires in-app billing into it. onCreate creates the billing helper and starts
 * setup, which leads to an inventory query. Script code calls buy, which launches a purchase flow;
 * its result comes back through onActivityResult to the helper and then to the listeners built in
 * the constructor. Products reach the script through JsBridge, and each order id is recorded in
 * private preferences so that a product is provided at most once per order. Several listeners
 * share one wait dialog.
 */
package hana.store;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.security.SecureRandom;

import org.cocos2dx.lib.Cocos2dxActivity;

import billing.sku.IabHelper;
import billing.sku.Purchase;

public class StoreActivity extends Cocos2dxActivity {

	private String mBase64PublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	/**
	 * The single shared wait dialog. It is null while hidden, so the next show builds a new one
	 * with fresh text.
	 */
	private ProgressDialog iapProgressDialog;
	/**
	 * Built once in the constructor and read directly by the listener and task classes through
	 * their activity field.
	 */
	IabHelper.OnIabPurchaseFinishedListener mConsumablePurchaseFinishedListener;
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener;
										   
    // Debug tag, for logging
    static final String TAG = "HanaGoogleStore";

    // The helper object
    IabHelper mHelper;
    
    // Context
    private Context mContext;
    
    // activity
    private static StoreActivity mainActivity;
    
    public StoreActivity() {
    	iapProgressDialog = null;
    	mConsumablePurchaseFinishedListener = new PurchaseFinishedListener(this);
    	mGotInventoryListener = new InventoryListener(this);
    	mConsumeMultiFinishedListener = new ConsumeMultiFinishedListener(this);
    }

    /*
     * handleActivityResult(int requestCode, int resultCode, Intent data)
     * - pass on the activity result to the helper for handling
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // pass on the activity result to the helper for handling
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    /**
     * Results the helper recognises are consumed here; anything else falls through to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by HanaGoogleStore.");
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) { 		
    	super.onCreate(savedInstanceState);
    	// mainActivity is set only after openStore, so the static buy works only once onCreate has
    	// completed.
    	openStore();

        mainActivity = this;
    }

    @Override
    protected void onDestroy() {
    	closeStore();
    	super.onDestroy();
    }

    /**
     * Title and message are applied only when the dialog is created, so a second show while one is
     * already open keeps the first text. Hiding ignores both text arguments.
     */
    public void setIAPWaitScreen(boolean show, String title, String message) {
    	if (show) {
    		if (iapProgressDialog == null) {
    			iapProgressDialog = new ProgressDialog(this);
    			iapProgressDialog.setTitle(title);
    			iapProgressDialog.setMessage(message);
    			iapProgressDialog.setCancelable(false);
    			iapProgressDialog.setIndeterminate(true);
    		}
    		iapProgressDialog.show();
    	} else {
    		if (iapProgressDialog != null) {
	    		iapProgressDialog.dismiss();
	    		iapProgressDialog = null;
    		}
    	}
    }    
     /*
      * openStore() opens the store and initialize it
      */
    public void openStore() {
        String base64EncodedPublicKey = mBase64PublicKey;

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(getApplicationContext(), base64EncodedPublicKey);
        // debug logging stays off
        mHelper.enableDebugLogging(false);
        
        
        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        mHelper.startSetup(new SetupFinishedListener(this));
    }

    // closeStore() closes the store
    public void closeStore() {
        // very important:
        Log.d(TAG, "Destroying helper.");
        // Guarded so that a repeated call after the helper was released does nothing.
        if (mHelper != null)
        	mHelper.dispose();
        mHelper = null;
    }
    
    // developer payload sent with each purchase and checked on return
    static final String mPayload = "iwantbillions888"; 
    
    /**
     * Static entry point for script code; it forwards to the instance recorded in onCreate.
     */
    public static void buy(String skuName) {
    	mainActivity.buyConsumableItem(skuName);
    }

    /**
     * Round-trip check: logs the call that came from script, then queues a cc.log call back into
     * the script.
     */
    public static void test(String skuName) {
        Log.d(TAG, "test from script 2 java: " + skuName);
        JsBridge.evalScript("cc.log('this is a test from java 2 script!')");
    }

    public void buyConsumableItem(String skuName) 
    {
	        // We will be notified of completion via mConsumablePurchaseFinishedListener
	        Log.d(TAG, "Launching purchase flow for consumable item " + skuName);
	        // RC_REQUEST tags the purchase activity so that onActivityResult can route its result
	        // to the helper. mPayload travels with the purchase and verifyDeveloperPayload checks
	        // it later.
	        mHelper.launchPurchaseFlow(this, skuName, RC_REQUEST,  
	                mConsumablePurchaseFinishedListener, mPayload);
    }

    // some utils methods
    void complain(String message) {
        Log.e(TAG, "**** HanaGoogleStore Error: " + message);
    }
    
    public void showAlertDialog(String title, String message) {
    	runOnUiThread(new AlertDialogTask(this, title, message));
    }
        

    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        // A missing payload fails; otherwise the payload must equal mPayload exactly, since
        // compareTo returns 0 only for identical strings.
        return payload != null && payload.compareTo(mPayload) == 0;
    }

    public void sendPostRequest2Backend(String skuName, Purchase p) {
    }

    // provide skuName to user
    public void provideProduct2User(String skuName, Purchase p) {
		// Any exception while queuing the script is printed and swallowed, and the order stays
		// recorded as provided.
		try {
			// escape the sku so it stays a string literal in the script
			String safeSku = skuName == null ? null : skuName.replace("\\", "\\\\").replace("\"", "\\\"");
			// Backslashes are escaped before quotes so that the added quote escapes are not
			// doubled; e.g. the SKU a"b yields SDK.onPurchaseSucceed("a\"b");. A null SKU is
			// inserted as the text null.
			JsBridge.evalScript("SDK.onPurchaseSucceed(\""+safeSku+"\");");
		} catch (Exception e) {			
			e.printStackTrace();
		}
    }
    
    // save store data locally
    public boolean GetBoolPreferences(String key) 
    {
        // The activity-private preferences hold the record of provided orders; a key never saved
        // reads as false.
        SharedPreferences sp = getPreferences(Activity.MODE_PRIVATE);
        return sp.getBoolean(key, false);
    }
    
    public void SavePreferences(String key, boolean value) 
    {
        SharedPreferences sp = getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(key, value);
        // commit writes synchronously, so the flag is stored before the product is provided.
        spe.commit();
    }
    
    // save purchased orderid locally
    public boolean provideProduct2UserNoDuplicate(String skuName, String orderid, Purchase p) {
    	// Purchases without an order id are keyed by purchase time instead; e.g. a purchase time
    	// of 1500 gives the key TEST1500.
    	if (orderid == null || orderid.length() == 0) orderid = "TEST"+String.valueOf(p.getPurchaseTime());
    	boolean provided = GetBoolPreferences(orderid);
    	if (provided == false) {
    		// The order is marked before the product is provided, so a provide that fails is not
    		// retried on a later consume or inventory pass.
    		SavePreferences(orderid, true);
    		// provide product to user
    		provideProduct2User(skuName, p);
            Log.d(TAG, skuName + " orderid: " + orderid + " is just provided");
    		return true;
    	}
        Log.d(TAG, skuName + " orderid: " + orderid + " has been provided before. Skipped");
    	return false;
    }

    /**
     * Builds len characters, each drawn uniformly from the 62 in AB with SecureRandom. A len of 0
     * gives an empty string, and a negative len makes the StringBuilder constructor throw.
     */
    public String genRandomString(int len) {
    	StringBuilder sb = new StringBuilder( len );
    	for( int i = 0; i < len; i++ ) 
    		sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
    	return sb.toString();
    }
    
	static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    static final int RC_REQUEST = 12388;
	static SecureRandom rnd = new SecureRandom();
}
