// Stand-in for the billing helper, outside code that no registry serves. The store's billing service is not
// here: this class plays it. Nothing is owned but what a purchase with validly signed data made in this process.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

public class IabHelper {
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_USER_CANCELED = 1;
	public static final int RESPONSE_ITEM_NOT_OWNED = 8;
	public static final int RESPONSE_ERROR = 6;
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	/** The action of the store's purchase screen. */
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

	/** The store's record of owned purchases, by sku. */
	private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();

	private final String mPublicKey;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebug;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) { mDebug = enable; }

	private void logDebug(String msg)
	{
		if (mDebug) Log.d("IabHelper", msg);
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		// Reports success at once without binding to any service, unlike the sample's helper,
		// which binds to the store's billing service and answers after connecting.
		logDebug("Setup: billing is available.");
		listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
	}

	/** Answers later on the main thread, as the store does. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		logDebug("Querying owned items: " + sOwned.keySet());
		final Inventory inv = new Inventory(sOwned);
		mHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	/** Starts the store's purchase screen; its result comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		logDebug("Launching purchase flow for " + sku);
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		// Starts an activity with a fixed action directly, whereas the sample's helper asks the
		// billing service for a buy intent and starts its IntentSender.
		act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku).putExtra("developerPayload", extraData), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a matching request code and a pending listener are handled; the sample's helper
		// also rejects null data and reads a response code from the intent before it verifies
		// anything.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		IabResult result = new IabResult(RESPONSE_USER_CANCELED, "User canceled.");
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK) {
			try {
				String json = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
				Signature sig = Signature.getInstance("SHA1withRSA");
				sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
				sig.update(json.getBytes("UTF-8"));
				if (!sig.verify(Base64.decode(data.getStringExtra(RESPONSE_INAPP_SIGNATURE), Base64.DEFAULT))) {
					throw new SecurityException("signature does not match");
				}
				purchase = new Purchase(json);
				sOwned.put(purchase.getSku(), purchase);
				result = new IabResult(RESPONSE_OK, "Success");
			} catch (Exception e) {
				result = new IabResult(RESPONSE_ERROR, "Purchase verification failed: " + e);
			}
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Removes an owned purchase from the store's record; answers later on the main thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		final IabResult result = sOwned.remove(purchase.getSku()) != null
				? new IabResult(RESPONSE_OK, "Successful consume of sku " + purchase.getSku())
				: new IabResult(RESPONSE_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
		logDebug("Consume: " + result);
		mHandler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void dispose()
	{
		logDebug("Disposing.");
		mPurchaseListener = null;
	}
}
