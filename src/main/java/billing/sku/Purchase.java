/*
 * Parses one purchase's JSON into its fields and keeps the raw JSON and signature. Absent keys
 * give empty strings or zero, because the opt getters are used; only text that isn't a JSON object
 * throws.
 */
package billing.sku;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	String orderId;
	String sku;
	long purchaseTime;
	String developerPayload;
	String token;
	String json;
	String signature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		json = jsonPurchaseInfo;
		this.signature = signature;
		JSONObject o = new JSONObject(json);
		orderId = o.optString("orderId");
		sku = o.optString("productId");
		purchaseTime = o.optLong("purchaseTime");
		developerPayload = o.optString("developerPayload");
		// This token is what IabHelper.consume sends back to the service.
		token = o.optString("purchaseToken");
	}

	public String getOrderId() { return orderId; }
	public String getSku() { return sku; }
	public long getPurchaseTime() { return purchaseTime; }
	public String getDeveloperPayload() { return developerPayload; }

	@Override
	public String toString() {
		return "Purchase:" + json;
	}
}
