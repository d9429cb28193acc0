package com.zenvetia.worldpenscan.billing.utility;

import java.util.Set;

/**
 * Stand-in for the IAB sample's Inventory (see IabHelper): the products the account owns.
 */
public class Inventory {
	private final Set<String> mPurchases;

	Inventory(Set<String> purchases) {
		mPurchases = purchases;
	}

	public boolean hasPurchase(String sku) {
		return mPurchases.contains(sku);
	}
}
