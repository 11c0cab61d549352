/*
 * Holds owned purchases keyed by SKU, so a second purchase with one SKU replaces the first; an
 * unowned SKU gives null.
 */
package billing.sku;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	final Map<String, Purchase> purchases = new HashMap<>();

	public List<String> getAllOwnedSkus() { return new ArrayList<>(purchases.keySet()); }
	public Purchase getPurchase(String sku) { return purchases.get(sku); }
}
