package hana.store;

import static hana.store.StoreExample.answerPurchase;
import static hana.store.StoreExample.bindStandIn;
import static hana.store.StoreExample.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation.ActivityResult;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import billing.sku.IabResult;
import billing.sku.Inventories;
import billing.sku.Purchase;

import com.android.vending.billing.BillingServiceStandIn;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
	BillingServiceStandIn billing;
	ActivityController<StoreActivity> controller;
	StoreActivity activity;

	@Before
	public void setUp() throws Exception {
		// Registered before the activity is built, since the first test expects the inventory
		// query to have finished by the end of setUp.
		billing = bindStandIn();
		controller = Robolectric.buildActivity(StoreActivity.class).setup();
		activity = controller.get();
		// Waits for the inventory query thread and the main-thread callbacks it posts.
		settle();
	}

	static List<String> logs(String tag, int type) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.type == type) messages.add(item.msg);
		return messages;
	}

	static List<String> scripts() { return logs(Cocos2dxJavascriptJavaBridge.TAG, Log.DEBUG); }
	static String complaints() { return logs(StoreActivity.TAG, Log.ERROR).toString(); }

	/**
	 * Makes a real paid buy through BillingServiceStandIn, which then holds the SKU as owned, and
	 * returns the purchase built from the screen's JSON with an empty signature; it never goes
	 * through handleActivityResult, so a test can hand it straight to a listener and skip verify.
	 */
	Purchase paidPurchase(String sku) throws Exception {
		billing.paid = true;
		StoreActivity.buy(sku);
		ActivityResult screen = billing.answer(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		return new Purchase(screen.getResultData().getStringExtra("INAPP_PURCHASE_DATA"), "");
	}

	@Test
	public void openStoreSetsUpBillingAndQueriesInventory() throws Exception {
		assertTrue(logs(StoreActivity.TAG, Log.DEBUG).contains("Query inventory was successful."));
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("[]", complaints());
		assertTrue(scripts().isEmpty());

		// A second activity now finds the bind refused, so its helper reports code 3 at once.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		Robolectric.buildActivity(StoreActivity.class).setup();
		settle();
		assertTrue(complaints(), complaints().contains("Problem setting up in-app billing: IabResult: Billing service unavailable on device. (response: 3)"));
		// Only the first activity's query logged this line; the second, whose setup failed, must
		// not log it again.
		assertEquals(1, logs(StoreActivity.TAG, Log.DEBUG).stream().filter("Query inventory finished."::equals).count());
	}

	@Test
	public void unpaidBuyFromScriptIsCancelled() throws Exception {
		StoreActivity.buy("gold_coins");
		// The buy is expected to use request code 12388; a result with any other code, like the 1
		// below, is refused with false and leaves the flow pending.
		assertEquals(12388, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		assertFalse(activity.handleActivityResult(1, Activity.RESULT_OK, null));
		// BillingServiceStandIn is unpaid by default and answers cancelled with response 1, which
		// IabHelper turns into -1005.
		answerPurchase(activity, billing);
		settle();
		assertTrue(complaints(), complaints().contains("Error purchasing: IabResult: User cancelled. (response: -1005)"));
		assertTrue(scripts().isEmpty());
	}

	@Test
	public void paidBuyFailsTheSignatureCheckAndOwnedItemIsQueried() throws Exception {
		billing.paid = true;
		StoreActivity.buy("gold_coins");
		// Paid now, but the screen's signature is empty, so verify fails and no script is sent,
		// although BillingServiceStandIn has recorded gold_coins as owned.
		answerPurchase(activity, billing);
		settle();
		assertTrue(complaints(), complaints().contains("Error purchasing: IabResult: Signature verification failed. (response: -1003)"));
		assertTrue(scripts().isEmpty());

		// Buying again meets the owned gold_coins, so getBuyIntent answers 7; the test expects a
		// progress dialog during the inventory query that follows, and that query fails too, since
		// every listed signature is empty.
		StoreActivity.buy("gold_coins");
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog && wait.isShowing());
		settle();
		assertFalse(wait.isShowing());
		assertTrue(complaints(), complaints().contains("Error purchasing: IabResult: Unable to buy item. (response: 7)"));
		assertTrue(complaints(), complaints().contains("Failed to query inventory: IabResult: Signature verification failed. (response: -1003)"));
		assertTrue(scripts().isEmpty());
	}

	@Test
	public void verifiedPurchaseIsProvidedOnceAndConsumed() throws Exception {
		// Calling the listener directly with a purchase from paidPurchase skips verify, so this
		// exercises only the activity's handling of a success.
		activity.mConsumablePurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success."), paidPurchase("gold_coins"));
		assertEquals("[evalString: SDK.onPurchaseSucceed(\"gold_coins\");]", scripts().toString());
		AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Purchase succeeded", shadowOf(thanks).getTitle());
		thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog && !wait.isShowing());
		assertEquals("[]", complaints());
		assertEquals(1, scripts().size());
		assertEquals("Order processed.", ShadowToast.getTextOfLatestToast());

		// A purchase with a different payload, order id and SKU, never issued by
		// BillingServiceStandIn, is expected to be refused without a script.
		Purchase forged = new Purchase("{\"productId\":\"gems\",\"orderId\":\"o.2\",\"developerPayload\":\"other\"}", "");
		activity.mConsumablePurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success."), forged);
		assertTrue(complaints(), complaints().contains("Error purchasing. Authenticity verification failed."));
		assertEquals(1, scripts().size());
	}

	@Test
	public void ownedPurchasesFromInventoryAreProvidedAndConsumed() throws Exception {
		// ruby carries a token BillingServiceStandIn never issued, so its consume answers 8, while
		// gold_coins and gems, bought through it, are expected to consume without error.
		Purchase notOwned = new Purchase("{\"productId\":\"ruby\",\"orderId\":\"o.9\",\"developerPayload\":\"iwantbillions888\",\"purchaseToken\":\"none\"}", "");
		activity.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "Success."),
				Inventories.of(paidPurchase("gold_coins"), paidPurchase("gems"), notOwned));
		// All three are expected to be provided, one script each, before the consumes finish.
		assertEquals(3, scripts().size());
		assertEquals("Purchase succeeded", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		settle();
		assertTrue(complaints(), complaints().contains("Error while consuming: IabResult: Error consuming ruby (response: 8)"));
		assertFalse(complaints(), complaints().contains("gems"));
		assertEquals("Order processed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void testFromScriptReachesTheBridge() {
		StoreActivity.test("hello");
		assertEquals("[evalString: cc.log('this is a test from java 2 script!')]", scripts().toString());
	}

	@Test
	public void destroyClosesTheStore() {
		controller.pause().stop().destroy();
		// Destroying is expected to dispose the helper, drop it and unbind the one service
		// connection.
		assertNull(activity.mHelper);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void provisionSkipsDuplicatesAndKeepsSkuOneString() throws Exception {
		Purchase test = new Purchase("{\"purchaseTime\":42}", "");
		assertTrue(activity.provideProduct2UserNoDuplicate("gold_coins", "o.1", test));
		// The same order id a second time is refused, so that SKU's script goes out once.
		assertFalse(activity.provideProduct2UserNoDuplicate("gold_coins", "o.1", test));
		// The SKU a"b\c has to reach the script as one quoted string with its quote and backslash
		// escaped, as the expected a\"b\\c below shows; an empty order id is still accepted.
		assertTrue(activity.provideProduct2UserNoDuplicate("a\"b\\c", "", test));
		assertTrue(activity.GetBoolPreferences("TEST42"));
		// A null order id is refused and sends no script.
		assertFalse(activity.provideProduct2UserNoDuplicate("gems", null, test));
		assertEquals("[evalString: SDK.onPurchaseSucceed(\"gold_coins\");, evalString: SDK.onPurchaseSucceed(\"a\\\"b\\\\c\");]", scripts().toString());
	}

	@Test
	public void randomStringHasLengthAndAlphabet() {
		assertTrue(activity.genRandomString(40).matches("[0-9A-Za-z]{40}"));
	}
}
