/*
 * Wraps Google Play's in-app billing service for items of type inapp: startSetup binds the service
 * and reports through its listener, and only after that connection has set mService can getSkus,
 * launchPurchaseFlow, queryInventoryAsync and consumeAsync reach the store. A purchase runs in two
 * halves: launchPurchaseFlow starts the store's purchase screen, and handleActivityResult matches
 * the screen's answer by request code to the stored listener. Inventory and consume calls run on
 * new threads and post their listeners to the main looper, while getSkus blocks its caller.
 * Purchases are handed on only after verifyPurchase checks the store's signature with the app's
 * public key, and dispose unbinds the service and drops any pending listener.
 */
package kr.co.torsavio.superstar.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service, API version 3, for items of type "inapp".
 * Every purchase that the store reports is checked against the app's base64 public key
 * (SHA1withRSA) before it is handed on.
 */
public class IabHelper
{
	/**
	 * Store response codes this helper reads: 0 is success, and 3 is also what the helper reports
	 * by itself when no billing service can be bound.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * The helper's own outcomes, kept negative and so apart from the store codes above; an
	 * IabResult carries either kind.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Sent as the API version on every store call, so the support check at setup tests this same
	 * version.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The application context taken in the constructor, so a helper that outlives an activity does
	 * not hold on to that activity.
	 */
	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * The worker threads of queryInventoryAsync and consumeAsync post their listener calls here,
	 * so listeners run on the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect or dispose; the store
	 * calls dereference it without a check, so setup has to come first.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private boolean mDebugLog = false;
	private String mDebugTag = "IabHelper";
	/**
	 * mRequestCode and mPurchaseListener describe the one pending purchase flow; a non-null
	 * listener means a flow is waiting for its result, and a new launch replaces the old one.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey)
	{
		mContext = context.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag)
	{
		mDebugLog = enable;
		mDebugTag = tag;
	}

	/**
	 * Binds the billing service and asks whether it supports in-app items; the listener hears
	 * the answer, or BILLING_UNAVAILABLE when no service can be bound.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// Set before the support check, so the setup listener can already start store
				// calls.
				mService = IInAppBillingService.Stub.asInterface(service);
				// Stays BILLING_UNAVAILABLE when asInterface gives no service; a RemoteException
				// becomes the helper's own code instead.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try
				{
					if (mService != null)
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("setup finished: " + response);
				listener.onIabSetupFinished(new IabResult(response));
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}
		};
		// Targets the package com.android.vending explicitly; MainActivityTest registers its bound
		// service under that package.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		boolean bound;
		try
		{
			bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
		catch (SecurityException e)
		{
			bound = false;
		}
		if (!bound)
		{
			// Dropped so that dispose does not unbind a connection that was never bound; the
			// listener then hears BILLING_UNAVAILABLE at once, on the calling thread.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
		}
	}

	public void dispose()
	{
		// Unbinds only a bound connection, so a second dispose skips this step; clearing
		// mPurchaseListener makes any later handleActivityResult return false.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Asks the store for the details of skus on the calling thread and puts them into out by
	 * product id. Gives the store's response code, 0 on success.
	 */
	public int getSkus(String itemType, List<String> skus, Hashtable<String, SkuDetails> out) throws RemoteException, JSONException
	{
		Bundle query = new Bundle();
		// The store reads the ids from ITEM_ID_LIST; they are copied into an ArrayList because
		// putStringArrayList takes that type.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
		int response = getResponseCode(details);
		// A non-OK code is returned before out is touched.
		if (BILLING_RESPONSE_RESULT_OK != response)
			return response;
		ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
		// An OK answer without DETAILS_LIST is treated as a bad response.
		if (list == null)
			return IABHELPER_BAD_RESPONSE;
		for (String json : list)
		{
			SkuDetails detail = new SkuDetails(json);
			// Keyed by each entry's productId, so a repeated id keeps the last entry; a
			// JSONException stops the loop with the earlier entries already in out.
			out.put(detail.getJson().getString("productId"), detail);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Asks the store for a buy intent carrying extraData as developer payload and starts its
	 * purchase screen for result; handleActivityResult ends the flow. A refusal goes straight to
	 * the listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		IabResult result;
		try
		{
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (BILLING_RESPONSE_RESULT_OK == response)
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored before the screen starts, because handleActivityResult finds the flow
				// through these two fields.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// Starts the purchase screen with an empty fill-in intent and no flags; the answer
				// arrives in the activity's onActivityResult, which has to pass it to
				// handleActivityResult to end the flow.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response);
		}
		catch (IntentSender.SendIntentException e)
		{
			// The screen never started, so the stored listener is dropped and hears the failure
			// below instead.
			mPurchaseListener = null;
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED);
		}
		catch (RemoteException e)
		{
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION);
		}
		logDebug("purchase flow refused: " + result.getResponse());
		// A refused flow gives the listener a null purchase on each path.
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Ends the pending purchase flow of requestCode with the purchase screen's answer; with no
	 * data (as SSIAP sends it to force the end) the flow ends as a bad response.
	 * @return false when no flow of requestCode is pending
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Rejects both a foreign request code and a flow that is not pending, so a caller can pass
		// every activity result here.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a second answer for the same code returns false and
		// a flow launched from inside the listener keeps its own listener.
		mPurchaseListener = null;
		// With no data there is no store code, so the raw code is taken as OK.
		int response = data == null ? BILLING_RESPONSE_RESULT_OK : getResponseCode(data.getExtras());
		IabResult result;
		Purchase purchase = null;
		// The checks run in order. Cancellation wins even without data, with raw code 0. Missing
		// data on any other result is a bad response. Any result code other than RESULT_OK is
		// unknown. Only then is the store's code read: RESULT_OK with data carrying code 7 gives
		// IabResult(7).
		if (Activity.RESULT_CANCELED == resultCode)
			result = new IabResult(IABHELPER_USER_CANCELLED, response);
		else if (data == null)
			result = new IabResult(IABHELPER_BAD_RESPONSE);
		else if (Activity.RESULT_OK != resultCode)
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, response);
		else if (BILLING_RESPONSE_RESULT_OK != response)
			result = new IabResult(response);
		else
		{
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// Starts as a failure, so only a signature that verifies turns the result into OK.
			result = new IabResult(IABHELPER_VERIFICATION_FAILED);
			try
			{
				// verifyPurchase answers false for missing data or a missing signature, because it
				// catches its own exceptions.
				if (verifyPurchase(purchaseData, signature))
				{
					purchase = new Purchase(purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK);
				}
			}
			catch (JSONException e)
			{
				// The signature held, but Purchase could not parse the data as JSON.
				result = new IabResult(IABHELPER_BAD_RESPONSE);
			}
		}
		logDebug("purchase finished: " + result.getResponse() + ", raw " + result.getRawResponse());
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Lists the owned purchases on a worker thread; the listener hears on the main looper. A
	 * purchase that fails the signature check fails the whole query.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		// The service is read once here, so a dispose while the thread runs does not null it under
		// the worker.
		final IInAppBillingService service = mService;
		new Thread(new Runnable()
		{
			public void run()
			{
				IabResult result;
				Inventory inventory = null;
				try
				{
					Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					result = new IabResult(getResponseCode(owned));
					if (result.isSuccess())
					{
						ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						List<Purchase> purchases = new ArrayList<Purchase>();
						// Stops at the first purchase that fails its signature check. With three
						// purchases and the second failing, the first is kept, the third is never
						// checked, and no Inventory is made.
						for (int i = 0; i < data.size() && result.isSuccess(); ++i)
						{
							if (verifyPurchase(data.get(i), signatures.get(i)))
								purchases.add(new Purchase(data.get(i), signatures.get(i)));
							else
								result = new IabResult(IABHELPER_VERIFICATION_FAILED);
						}
						if (result.isSuccess())
							inventory = new Inventory(purchases);
					}
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION);
				}
				catch (JSONException | RuntimeException e)
				{
					// Missing lists, or a signature list shorter than the data list, end in a
					// NullPointerException or IndexOutOfBoundsException, and these also become a
					// bad response.
					result = new IabResult(IABHELPER_BAD_RESPONSE);
				}
				final IabResult finalResult = result;
				final Inventory finalInventory = inventory;
				// The listener runs on the main looper, with a null inventory unless every
				// purchase verified.
				mMainHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(finalResult, finalInventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Consumes the purchase in the store on a worker thread; the listener hears on the main
	 * looper.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		// Read once, as in queryInventoryAsync.
		final IInAppBillingService service = mService;
		new Thread(new Runnable()
		{
			public void run()
			{
				int response;
				try
				{
					// The token comes from the purchase's purchaseToken field, or is an empty
					// string when the JSON has none.
					response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// The result and raw codes are the same here, and the listener gets back the
				// purchase it passed in.
				final IabResult result = new IabResult(response);
				logDebug("consume finished: " + response);
				mMainHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	private boolean verifyPurchase(String signedData, String signature)
	{
		try
		{
			// The public key is decoded from base64 and rebuilt on every check.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			// Verifies the UTF-8 bytes of the purchase JSON against the base64-decoded signature.
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			// Any failure, such as null data, bad base64 or a bad key, counts as not verified and
			// is logged as a warning whether or not debug logging is on.
			Log.w(mDebugTag, "purchase signature check failed: " + e);
			return false;
		}
	}

	/** The store's RESPONSE_CODE, an Integer or a Long; none means OK. */
	private static int getResponseCode(Bundle bundle)
	{
		// A null bundle or a missing code both read as OK. An Integer or a Long code becomes its
		// int value, so a Long 6 gives 6, and any other type gives BAD_RESPONSE.
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		if (code == null)
			return BILLING_RESPONSE_RESULT_OK;
		return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
	}

	private void logDebug(String msg)
	{
		if (mDebugLog)
			Log.d(mDebugTag, msg);
	}
}
