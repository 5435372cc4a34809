/*
 * Bridges Unity script calls to the Google Play in-app billing helper and reports each outcome
 * back to a Unity object by name. Unity first sets the receiver object and callback method names,
 * registers SKUs with AddSKU, then calls Init. When setup succeeds, an inventory query runs and
 * consumes owned consumable items. Purchase opens MidActivity, which calls LaunchPurchaseFlow and
 * forwards its activity result to onActivityResult so the helper can complete the flow. All state
 * lives on one lazily created instance reached through GetInstance, and DoDestroy releases the
 * helper.
 */
package com.lq.googleinappbilling;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GooglePlayPurchaser {
	
	/**
	 * Single shared instance; every static entry point called from Unity reads and writes its
	 * fields through GetInstance.
	 */
	private static GooglePlayPurchaser mPurchaser = null;
	public static GooglePlayPurchaser GetInstance()
	{
		if(mPurchaser==null)
		{
			mPurchaser = new GooglePlayPurchaser();
		}
		
		return mPurchaser;
	}
	
	private IabHelper mHelper;
	/**
	 * Maps each registered SKU to whether it is consumable; stays null until the first AddSKU
	 * call.
	 */
	private Map<String, Boolean> mSKUMap = null;

	/**
	 * Name of the Unity object that receives every callback; each field below names the method
	 * invoked on it for one outcome.
	 */
	private String mUnityFeedbackObj;
	private String mUnityFeedbackInitSuccessFunc;
	private String mUnityFeedbackInitFailFunc;
	
	private String mUnityFeedbackInventoryResFunc;
	private String mUnityFeedbackConsumeSuccessFunc;
	private String mUnityFeedbackConsumeFailFunc;
	private String mUnityFeedbackPurchaseSuccessFunc;
	private String mUnityFeedbackPurchaseFailFunc;
	
	/**
	 * Request code handed to the purchase flow and matched again when the helper handles the
	 * activity result.
	 */
	static final int RC_REQUEST = 10001;
	
	/**
	 * The toast is built on the activity's UI thread; an isLong of exactly "1" gives a long toast,
	 * and any other value gives a short one.
	 */
	public static void ShowToast(final String content, final String isLong)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
            	Toast.makeText(UnityPlayer.currentActivity, content, "1".equals(isLong)?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
            }
        });
	}
	
	/**
	 * Locale.toString joins language and optional country with an underscore, for example en_US.
	 */
	public static String GetLang()
	{
		return Locale.getDefault().toString();
	}
	
	/**
	 * isConsume "1" marks the SKU consumable and any other value non-consumable; registering the
	 * same SKU again overwrites its earlier flag.
	 */
	public static void AddSKU(String sku, String isConsume)
	{
		if(GetInstance().mSKUMap==null)
		{
			GetInstance().mSKUMap = new HashMap<String, Boolean>();
		}
		GetInstance().mSKUMap.put(sku, isConsume.equals("1")?Boolean.TRUE:Boolean.FALSE);
	}
	
	public static void SetUnityFeedbackObj(String objName)
	{
		GooglePlayPurchaser.GetInstance().mUnityFeedbackObj = objName;
	}
	
	public static void SetUnityFeedbackInitSuccessFunc(String feedbackFunc)
	{
		GooglePlayPurchaser.GetInstance().mUnityFeedbackInitSuccessFunc = feedbackFunc;
	}
	
	public static void SetUnityFeedbackInitFailFunc(String feedbackFunc)
	{
		GooglePlayPurchaser.GetInstance().mUnityFeedbackInitFailFunc = feedbackFunc;
	}
	
	public static void SetUnityFeedbackInventoryResFunc(String feedbackFunc)
	{
		GooglePlayPurchaser.GetInstance().mUnityFeedbackInventoryResFunc = feedbackFunc;
	}
	
	public static void SetUnityFeedbackConsumeSuccessFunc(String feedbackFunc)
	{
		GooglePlayPurchaser.GetInstance().mUnityFeedbackConsumeSuccessFunc = feedbackFunc;
	}
	
	public static void SetUnityFeedbackConsumeFailFunc(String feedbackFunc)
	{
		GooglePlayPurchaser.GetInstance().mUnityFeedbackConsumeFailFunc = feedbackFunc;
	}
	
	public static void SetUnityFeedbackPurchaseSuccessFunc(String feedbackFunc)
	{
		GooglePlayPurchaser.GetInstance().mUnityFeedbackPurchaseSuccessFunc = feedbackFunc;
	}
	
	public static void SetUnityFeedbackPurchaseFailFunc(String feedbackFunc)
	{
		GooglePlayPurchaser.GetInstance().mUnityFeedbackPurchaseFailFunc = feedbackFunc;
	}
	
	/**
	 * Creates the helper for the current Unity activity, with debug logging on only when
	 * isDebugMode is "1". Setup is asynchronous, so the init callbacks arrive later, not during
	 * this call.
	 */
	public static void Init(String base64EncodedPublicKey, String isDebugMode)
	{
		  GooglePlayPurchaser.GetInstance().mHelper = new IabHelper(UnityPlayer.currentActivity, base64EncodedPublicKey);
	      GooglePlayPurchaser.GetInstance().mHelper.enableDebugLogging(isDebugMode.equals("1"));

	      GooglePlayPurchaser.GetInstance().mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	                 public void onIabSetupFinished(IabResult result) {
	                     if (!result.isSuccess()) {
	                    	 GooglePlayPurchaser.GetInstance().NotifyInitFail(result.toString());
	                         return;
	                     }
	                     
	                	 // Success is reported before the inventory query starts, so inventory
	                	 // callbacks can follow the init-success callback.
	                	 GooglePlayPurchaser.GetInstance().NotifyInitSuccess(result.toString());

	                     // Skips the query if DoDestroy cleared the helper while setup was still
	                     // pending.
	                     if (GooglePlayPurchaser.GetInstance().mHelper == null) return;
	                     
	                     GooglePlayPurchaser.GetInstance().mHelper.queryInventoryAsync(GooglePlayPurchaser.GetInstance().mGotInventoryListener);
	                 }
	             });
	}
	
	/**
	 * For each consumable SKU that the inventory holds a purchase for, starts consuming it and
	 * reports the SKU. Owned non-consumable items produce no callback.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (mHelper == null || result.isFailure()) return;
            
            for (Map.Entry<String, Boolean> entry : mSKUMap.entrySet()) 
        	{
        		if(entry.getValue())
        		{	
	            	Purchase p = inv.getPurchase(entry.getKey());
	            	if(p!=null && verifyDeveloperPayload(p))
	            	{
	            		mHelper.consumeAsync(p, mConsumeFinishedListener);
	            		// Sent as soon as consumption starts, before its result is known; the
	            		// outcome arrives separately through mConsumeFinishedListener.
	            		NotifyInventoryRes(p.getSku());
	            	}
        		}
        	}
        }
    };
    
    /** Accepts every purchase; the developer payload is read but not checked. */
    boolean verifyDeveloperPayload(Purchase p) 
	{
        p.getDeveloperPayload();

        return true;
    }
    
 // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failed result reports the purchase SKU when a purchase is present, otherwise the
        // result text. On success the SKU is looked up in mSKUMap and consumed only if it is
        // flagged consumable. For example, with coins true and noads false, buying noads sends
        // only purchase success, while buying coins also starts a consume.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (GooglePlayPurchaser.GetInstance().mHelper == null) return;

            if (result.isFailure()) {
            	GooglePlayPurchaser.GetInstance().NotifyPurchaseFail(purchase!=null? purchase.getSku():result.toString());
                return;
            }
            else if (GooglePlayPurchaser.GetInstance().verifyDeveloperPayload(purchase)) {
            	GooglePlayPurchaser.GetInstance().NotifyPurchaseSuccess(purchase.getSku());
            	
            	for (Map.Entry<String, Boolean> entry : mSKUMap.entrySet()) 
            	{
            		if(entry.getKey().equals(purchase.getSku()))
            		{
            			if(entry.getValue())
            			{
            				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            			}
            			break;
            		}
            	}
            }
            else 
            {
            	GooglePlayPurchaser.GetInstance().NotifyPurchaseFail(purchase.getSku());
            }
        }
    };
    
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Reports the consume outcome by SKU; a failure with no purchase sends the result text
        // instead.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (mHelper == null) return;
            
            if (result.isSuccess()) {
            	NotifyConsumeSuccess(purchase.getSku());
            }
            else {
            	NotifyConsumeFail(purchase!=null? purchase.getSku():result.toString());
            }
        }
    };
	
	/**
	 * Each Notify method passes one string to the configured Unity object and method, so those
	 * names must be set beforehand through the matching setters.
	 */
	private void NotifyInitSuccess(String msg)
	{
   	 	UnityPlayer.UnitySendMessage(mUnityFeedbackObj, mUnityFeedbackInitSuccessFunc, msg);
	}
	
	private void NotifyInitFail(String msg)
	{
   	 	UnityPlayer.UnitySendMessage(mUnityFeedbackObj, mUnityFeedbackInitFailFunc, msg);
	}
	
	private void NotifyInventoryRes(String sku)
	{
		UnityPlayer.UnitySendMessage(mUnityFeedbackObj, mUnityFeedbackInventoryResFunc, sku);
	}
	
	private void NotifyConsumeSuccess(String sku)
	{
		UnityPlayer.UnitySendMessage(mUnityFeedbackObj, mUnityFeedbackConsumeSuccessFunc, sku);
	}
	
	private void NotifyConsumeFail(String sku)
	{
		UnityPlayer.UnitySendMessage(mUnityFeedbackObj, mUnityFeedbackConsumeFailFunc, sku);
	}
	
	private void NotifyPurchaseFail(String sku)
	{
		UnityPlayer.UnitySendMessage(mUnityFeedbackObj, mUnityFeedbackPurchaseFailFunc, sku);
	}
	
	private void NotifyPurchaseSuccess(String sku)
	{
		UnityPlayer.UnitySendMessage(mUnityFeedbackObj, mUnityFeedbackPurchaseSuccessFunc, sku);
	}
	
	/**
	 * Opens this package's store page in the store app; if no activity handles the market scheme,
	 * the same page opens in a browser instead.
	 */
	public static void GotoGooglePlayStore()
    {
	    String packageName = UnityPlayer.currentActivity.getApplicationContext().getPackageName();
	    try {
	    	UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	    } catch (ActivityNotFoundException anfe) {
	        UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
	    }
    }
	
	/**
	 * The purchase runs in a separate MidActivity so the helper gets an activity that receives the
	 * purchase result. The SKU travels in the "sku" intent extra.
	 */
	public static void Purchase(final String sku)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent(UnityPlayer.currentActivity, MidActivity.class);
				intent.putExtra("sku", sku);
				UnityPlayer.currentActivity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Requires Init to have created the helper; the fixed payload string is attached to the
	 * purchase.
	 */
	public void LaunchPurchaseFlow(Activity act, String sku)
	{
		mHelper.launchPurchaseFlow(act, sku, RC_REQUEST, 
                mPurchaseFinishedListener, "payload");
	}
	
	/**
	 * True means the result was handled and the caller should skip its own handling; with no
	 * helper it also returns true.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return mHelper==null?true:mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Disposing and clearing the helper makes the listeners ignore callbacks that arrive later,
	 * since each of them first checks mHelper for null.
	 */
	public static void DoDestroy()
	{
		 if (GooglePlayPurchaser.GetInstance().mHelper != null) {
			 GooglePlayPurchaser.GetInstance().mHelper.dispose();
			 GooglePlayPurchaser.GetInstance().mHelper = null;
		 }
	}
}
