/*
 * Lends StoreActivityTest its three helpers and, as a test of its own, runs one session: setup, a
 * test script, and one buy answered by BillingServiceStandIn, printing every log line to standard
 * output.
 */
package hana.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The start: does the host's part for StoreActivity, with the billing stand-in as the store app's service,
// and calls it as the game's script does. Run: mvn -q test -Dtest=StoreExample -Dsku=gold_coins
@RunWith(RobolectricTestRunner.class)
public class StoreExample {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		BillingServiceStandIn billing = bindStandIn();
		StoreActivity activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
		settle();
		StoreActivity.test("hello from the game's script");
		// BillingServiceStandIn is unpaid here, so this buy ends cancelled.
		StoreActivity.buy(System.getProperty("sku", "gold_coins"));
		answerPurchase(activity, billing);
		settle();
	}

	static BillingServiceStandIn bindStandIn() {
		BillingServiceStandIn billing = new BillingServiceStandIn(RuntimeEnvironment.getApplication());
		// Robolectric hands this component and binder to the connection when bindService is
		// called; since Stub attached itself as its own local interface, asInterface in IabHelper
		// returns this BillingServiceStandIn object.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		return billing;
	}

	// hands the purchase screen's answer to the activity, with the request code it asked with
	static void answerPurchase(StoreActivity activity, BillingServiceStandIn billing) throws JSONException {
		ActivityResult screen = billing.answer(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The result goes back with the request code the activity asked with, so IabHelper's
		// request-code check accepts it.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
				screen.getResultCode(), screen.getResultData());
	}

	// lets the billing helper's background work and the main thread's queue finish
	static void settle() throws InterruptedException {
		// Runs the main looper's queued tasks first, and these may start a helper thread.
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("IabHelper")) {
				// Joining a thread named IabHelper and then settling again also catches a thread
				// started by a callback the joined thread posted, such as a consume after a query;
				// the recursion ends once idling leaves no such thread alive.
				thread.join();
				settle();
				return;
			}
	}
}
