/*
 * Short-lived activity that only hosts one purchase flow: it starts the flow for the SKU in its
 * intent and closes once the result comes back.
 */
package com.lq.googleinappbilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MidActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String sku = getIntent().getStringExtra("sku");
		GooglePlayPurchaser.GetInstance().LaunchPurchaseFlow(this, sku);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (!GooglePlayPurchaser.GetInstance().onActivityResult(requestCode, resultCode, data)) {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
		
	    // Finishes whether or not the helper handled the result.
	    finish();
	}

}
