// Part of the stand-in for the billing helper (see IabHelper): the outcome of one billing step.
package com.example.android.trivialdrivesample.util;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() { return mResponse == IabHelper.RESPONSE_OK; }

	public boolean isFailure() { return !isSuccess(); }

	public String toString() { return "IabResult: " + mMessage + " (response: " + mResponse + ")"; }
}
