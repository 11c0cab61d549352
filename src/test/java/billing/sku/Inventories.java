/*
 * Fills an Inventory's package-private map directly, with no service query, so a test can hand it
 * to an inventory listener.
 */
package billing.sku;

// Test helper: an Inventory as the helper fills it after its signature check.
public class Inventories {
	public static Inventory of(Purchase... purchases) {
		Inventory inventory = new Inventory();
		for (Purchase purchase : purchases)
			inventory.purchases.put(purchase.getSku(), purchase);
		return inventory;
	}
}
