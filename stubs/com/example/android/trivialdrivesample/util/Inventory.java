// Part of the stand-in for the billing helper (see IabHelper): the purchases the store holds as owned.
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> mPurchases;

	Inventory(Map<String, Purchase> owned)
	{
		mPurchases = new HashMap<String, Purchase>(owned);
	}

	public Purchase getPurchase(String sku) { return mPurchases.get(sku); }
}
