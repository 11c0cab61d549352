// Stand-in for the store app's in-app billing service (a billing service is not rebuilt here).
// It keeps the items paid for in memory. Its purchase screen answers unpaid (cancelled);
// only a test sets it to paid. It holds no store key, so its signatures are empty.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	/** Set by tests alone: the purchase screen then answers paid. */
	public boolean paid;
	final Context context;
	final Map<String, JSONObject> owned = new LinkedHashMap<>();
	int count;

	public BillingServiceStandIn(Context context) {
		this.context = context;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		int response = owned.containsKey(sku) ? 7 : sku == null || sku.isEmpty() ? 4 : 0;
		answer.putInt("RESPONSE_CODE", response);
		if (response == 0) {
			Intent screen = new Intent("com.android.vending.billing.PURCHASE")
					.putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return answer;
	}

	/** The purchase screen's answer to the intent that the buy intent started. */
	public ActivityResult answer(Intent screen) throws JSONException {
		Intent data = new Intent();
		if (!paid)
			return new ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 1));
		count++;
		JSONObject purchase = new JSONObject()
				.put("orderId", "order." + count)
				.put("packageName", screen.getStringExtra("packageName"))
				.put("productId", screen.getStringExtra("sku"))
				.put("purchaseTime", System.currentTimeMillis())
				.put("developerPayload", screen.getStringExtra("developerPayload"))
				.put("purchaseToken", "token." + count);
		owned.put(screen.getStringExtra("sku"), purchase);
		return new ActivityResult(Activity.RESULT_OK, data.putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", ""));
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<>();
		for (JSONObject purchase : owned.values())
			data.add(purchase.toString());
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		// Ignores the continuation token and returns every owned item at once, without an
		// INAPP_PURCHASE_ITEM_LIST, whereas the Play service's getPurchases also returns that SKU
		// list and can split a long list by continuation token.
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(data.size(), "")));
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.values().removeIf(purchase -> purchase.optString("purchaseToken").equals(purchaseToken)) ? 0 : 8;
	}
}
