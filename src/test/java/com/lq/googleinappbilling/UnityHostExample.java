/*
 * One scripted run of the plug-in that prints each answer rather than asserting it: setup, locale,
 * toast, a purchase the player cancels, and the store link, ending with DoDestroy.
 */
package com.lq.googleinappbilling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The start: plays Unity's part, calling the plug-in as the game's scripts do. Each "Unity" log line is what the game receives. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void playTheGame()
	{
		// Sends the log, including the "Unity" lines that stand for the game's callbacks, to
		// standard output.
		ShadowLog.stream = System.out;
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
		GooglePlayPurchaser.SetUnityFeedbackObj("IAPManager");
		GooglePlayPurchaser.SetUnityFeedbackInitSuccessFunc("OnInitSuccess");
		GooglePlayPurchaser.SetUnityFeedbackInitFailFunc("OnInitFail");
		GooglePlayPurchaser.SetUnityFeedbackInventoryResFunc("OnInventoryRes");
		GooglePlayPurchaser.SetUnityFeedbackConsumeSuccessFunc("OnConsumeSuccess");
		GooglePlayPurchaser.SetUnityFeedbackConsumeFailFunc("OnConsumeFail");
		GooglePlayPurchaser.SetUnityFeedbackPurchaseSuccessFunc("OnPurchaseSuccess");
		GooglePlayPurchaser.SetUnityFeedbackPurchaseFailFunc("OnPurchaseFail");
		GooglePlayPurchaser.AddSKU("gems_100", "1");
		GooglePlayPurchaser.AddSKU("no_ads", "0");
		GooglePlayPurchaser.Init("the-game-s-base64-public-key", "1");
		// The setup and inventory answers are delivered only once the main looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("GetLang: " + GooglePlayPurchaser.GetLang());
		GooglePlayPurchaser.ShowToast("Welcome back!", "0");
		System.out.println("Toast shown: " + ShadowToast.getTextOfLatestToast());

		GooglePlayPurchaser.Purchase("gems_100");
		// getNextStartedActivity takes the intent that Purchase started on the game activity;
		// MidActivity is built from it as Android would.
		MidActivity mid = Robolectric.buildActivity(MidActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		// the player leaves the store's screen without paying
		shadowOf(mid).receiveResult(shadowOf(mid).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// Expected true: MidActivity finishes whatever the store answered.
		System.out.println("MidActivity finished: " + mid.isFinishing());

		GooglePlayPurchaser.GotoGooglePlayStore();
		System.out.println("Store link started: " + shadowOf(game).getNextStartedActivity().getDataString());
		GooglePlayPurchaser.DoDestroy();
	}
}
