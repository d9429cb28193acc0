package com.zenvetia.worldpenscan.billing.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Play In-app Billing v3 (the IabHelper of Google's IAB sample, which binds
 * the Play Store's billing service): a plain stand-in with no Play Store behind it. Setup
 * succeeds and the inventory is queried, but nothing is ever bought: every product answers
 * unpaid and a purchase flow ends as cancelled by the user. Only a test's own call
 * (purchasedByTest) may record a purchase. Answers arrive on the main thread.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int IABHELPER_ERROR_BASE = -1000;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final Set<String> sPurchases = new HashSet<String>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mSetupDone = false;
	private boolean mDisposed = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, String sku);
	}

	/**
	 * The key is ignored here, while the sample keeps it to verify purchase signatures.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** For tests only: the Play account owns this product from now on. */
	public static void purchasedByTest(String sku) {
		sPurchases.add(sku);
	}

	/**
	 * Ignored, unlike the sample, which turns its debug log on or off.
	 */
	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		if (mDisposed || mSetupDone) {
			throw new IllegalStateException("IAB helper is disposed or already set up.");
		}
		mHandler.post(new Runnable() {
			public void run() {
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkSetupDone();
		final Inventory inventory = new Inventory(new HashSet<String>(sPurchases));
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed) {
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
				}
			}
		});
	}

	/** An owned product answers "already owned"; any other ends as cancelled, as nothing can be paid. */
	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone();
		final IabResult result = sPurchases.contains(sku)
				? new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned.")
				: new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed) {
					listener.onIabPurchaseFinished(result, sku);
				}
			}
		});
	}

	/** No purchase activity is ever started, so no result belongs to billing. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		mDisposed = true;
		mSetupDone = false;
	}

	private void checkSetupDone() {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up.");
		}
	}
}
