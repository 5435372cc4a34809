/*
 * Robolectric tests drive GooglePlayPurchaser's static entry points the way a Unity game does, and
 * check what it sends back by reading the "Unity" log tag that the UnityPlayer stub writes to.
 * Before each test, startGame resets the static state that would otherwise carry over between
 * tests: the purchaser field and the stub store's owned map. It then creates an activity,
 * registers it as Unity's activity and names the callback object and methods. A purchase runs
 * through Purchase, then a MidActivity built from the intent the game started, then a result
 * delivered to that MidActivity. Payment succeeds only when the purchase data is signed with the
 * private half of a key pair generated once per class; Init receives the public half.
 */
package com.lq.googleinappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayPurchaserTest {
	private static final KeyPair KEYS;
	static {
		try {
			// Generated once, when the class loads. A static initializer cannot throw a checked
			// exception, so a failure is rethrown unchecked.
			KEYS = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * X.509-encoded public key in base64, the form that handleActivityResult decodes with
	 * X509EncodedKeySpec before it verifies a signature.
	 */
	private static final String KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());

	private Activity game;

	@Before
	public void startGame() throws Exception
	{
		// Static fields outlive a single test, so the purchaser field is nulled here.
		Field purchaser = GooglePlayPurchaser.class.getDeclaredField("mPurchaser");
		purchaser.setAccessible(true);
		purchaser.set(null, null);
		// The owned map is cleared too; otherwise a "car" bought in one test would show up in a
		// later test's inventory answer and be consumed there.
		Field owned = IabHelper.class.getDeclaredField("sOwned");
		owned.setAccessible(true);
		((Map<?, ?>) owned.get(null)).clear();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// Purchase and GotoGooglePlayStore start their activities from this activity, and the
		// tests read those through its shadow.
		UnityPlayer.currentActivity = game;
		GooglePlayPurchaser.SetUnityFeedbackObj("Shop");
		GooglePlayPurchaser.SetUnityFeedbackInitSuccessFunc("InitSuccess");
		GooglePlayPurchaser.SetUnityFeedbackInitFailFunc("InitFail");
		GooglePlayPurchaser.SetUnityFeedbackInventoryResFunc("InventoryRes");
		GooglePlayPurchaser.SetUnityFeedbackConsumeSuccessFunc("ConsumeSuccess");
		GooglePlayPurchaser.SetUnityFeedbackConsumeFailFunc("ConsumeFail");
		GooglePlayPurchaser.SetUnityFeedbackPurchaseSuccessFunc("PurchaseSuccess");
		GooglePlayPurchaser.SetUnityFeedbackPurchaseFailFunc("PurchaseFail");
	}

	/** What the game's object received since the last call, a line each. */
	private static String received()
	{
		// Inventory and consume answers are posted to the main-thread handler, so they are missing
		// until the looper runs. The log is cleared afterwards so each call returns only lines
		// that are new since the last one.
		shadowOf(Looper.getMainLooper()).idle();
		String lines = ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
		ShadowLog.clear();
		return lines;
	}

	private static void init()
	{
		GooglePlayPurchaser.Init(KEY, "1");
		// With nothing owned, only the setup line is expected and no InventoryRes follows.
		assertEquals("Shop.InitSuccess: IabResult: Setup successful. (response: 0)", received());
	}

	/** Purchase as the game calls it, then Android starting the MidActivity that it asked for. */
	private MidActivity openPurchase(String sku)
	{
		GooglePlayPurchaser.Purchase(sku);
		// The intent that Purchase started on the game activity is used to build MidActivity, as
		// Android would launch it.
		return Robolectric.buildActivity(MidActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	/** The store screen's answer: purchase data signed with the test's own key, the one way to pay. */
	private static void pay(MidActivity mid, String sku) throws Exception
	{
		String json = "{\"productId\":\"" + sku + "\",\"developerPayload\":\"payload\"}";
		// SHA1withRSA over the UTF-8 bytes of exactly this JSON, matching what the helper
		// verifies. Any change to the JSON after signing fails verification.
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(KEYS.getPrivate());
		sig.update(json.getBytes("UTF-8"));
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(sig.sign()));
		// peek leaves the started intent in place and takes MidActivity's purchase-screen intent,
		// so the result carries that screen's request code back through MidActivity.
		shadowOf(mid).receiveResult(shadowOf(mid).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
	}

	@Test
	public void initAnswersTheObjectAndMethodTheGameNamed()
	{
		GooglePlayPurchaser.AddSKU("gem", "1");
		init();
	}

	@Test
	public void paidConsumableIsConsumedAndMidActivityFinishes() throws Exception
	{
		GooglePlayPurchaser.AddSKU("gem", "1");
		init();
		MidActivity mid = openPurchase("gem");
		pay(mid, "gem");
		// "gem" was added with "1" and is consumed right after the purchase. The ConsumeSuccess
		// line appears only because received idles the looper.
		assertEquals("Shop.PurchaseSuccess: gem\nShop.ConsumeSuccess: gem", received());
		assertTrue(mid.isFinishing());
	}

	@Test
	public void nonConsumableStaysOwnedAndInitConsumesAnOwnedConsumable() throws Exception
	{
		GooglePlayPurchaser.AddSKU("car", "0");
		init();
		pay(openPurchase("car"), "car");
		assertEquals("Shop.PurchaseSuccess: car", received());
		// "car" is now registered with "1". The stub store still owns it from the payment, so a
		// second Init reports it in the inventory and then consumes it.
		GooglePlayPurchaser.AddSKU("car", "1");
		GooglePlayPurchaser.Init(KEY, "0");
		assertEquals("Shop.InitSuccess: IabResult: Setup successful. (response: 0)\nShop.InventoryRes: car\nShop.ConsumeSuccess: car", received());
	}

	@Test
	public void unpaidPurchaseFailsAndMidActivityFinishes()
	{
		GooglePlayPurchaser.AddSKU("gem", "1");
		init();
		MidActivity mid = openPurchase("gem");
		// A cancel with null data becomes RESPONSE_USER_CANCELED, shown as response 1.
		shadowOf(mid).receiveResult(shadowOf(mid).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("Shop.PurchaseFail: IabResult: User canceled. (response: 1)", received());
		assertTrue(mid.isFinishing());
	}

	@Test
	public void foreignRequestCodeStillFinishesMidActivity()
	{
		GooglePlayPurchaser.AddSKU("gem", "1");
		init();
		MidActivity mid = openPurchase("gem");
		// Request code 1 is treated as one the purchase flow did not issue. Nothing reaches the
		// game, but MidActivity still finishes.
		mid.onActivityResult(1, Activity.RESULT_OK, new Intent());
		assertEquals("", received());
		assertTrue(mid.isFinishing());
	}

	@Test
	public void answersAfterDestroyAreIgnored() throws Exception
	{
		GooglePlayPurchaser.AddSKU("gem", "1");
		init();
		MidActivity mid = openPurchase("gem");
		// The payment result arrives after DoDestroy. The expected outcome is silence toward the
		// game, yet MidActivity still closes.
		GooglePlayPurchaser.DoDestroy();
		pay(mid, "gem");
		assertEquals("", received());
		assertTrue(mid.isFinishing());
	}

	@Test
	public void toastShowsTheTextLong()
	{
		GooglePlayPurchaser.ShowToast("Saved", "1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void langIsTheDeviceLocale()
	{
		// The fr-rFR qualifier sets the device locale, and GetLang reports it as language_COUNTRY.
		assertEquals("fr_FR", GooglePlayPurchaser.GetLang());
	}

	@Test
	public void storeLinkNamesTheGamePackage()
	{
		GooglePlayPurchaser.GotoGooglePlayStore();
		assertEquals("market://details?id=com.lq.crazyracingGP", shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void storeLinkFallsBackToTheWebPageWithoutAMarketApp()
	{
		String page = "https://play.google.com/store/apps/details?id=com.lq.crazyracingGP";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		// A browser is registered for the web URL only.
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
		// With activity checking on, starting the market: URI finds no handler, and the plug-in
		// has to fall back to the web page.
		shadowOf(game.getApplication()).checkActivities(true);
		GooglePlayPurchaser.GotoGooglePlayStore();
		assertEquals(page, shadowOf(game).getNextStartedActivity().getDataString());
	}
}
