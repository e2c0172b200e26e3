/*
 * STAND-IN for the app store's in-app billing helper, not the store's billing: no store runs on
 * this machine. It answers unpaid: set-up and the inventory query succeed with nothing owned, and a
 * purchase fails. Only a test's own call to setPaidForTest makes it answer paid; it holds no key.
 * Its answers come later on the main thread, as the store's do.
 */
package com.obnetra.aartisangrah.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

	/** The store's answer to a set-up or a purchase; message tells why it failed. */
	public interface OnFinishedListener {
		void onFinished(boolean success, String message);
	}

	/** The store's answer to an inventory query: the SKUs the user owns. */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(boolean success, String message, Set<String> owned);
	}

	private static boolean paid;
	private static final Set<String> owned = new HashSet<String>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int purchaseRequestCode = -1;
	private String purchaseSku;
	private OnFinishedListener purchaseListener;

	/** For tests only: true lets purchases go through; false answers unpaid and owns nothing. */
	public static void setPaidForTest(boolean answerPaid) {
		paid = answerPaid;
		owned.clear();
	}

	public IabHelper(Context context) {
	}

	public void startSetup(OnFinishedListener listener) {
		handler.post(() -> listener.onFinished(true, null));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Set<String> now = new HashSet<String>(owned);
		handler.post(() -> listener.onQueryInventoryFinished(true, null, now));
	}

	/** Unpaid, fails; paid, waits for the store screen's result, which handleActivityResult takes. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnFinishedListener listener) {
		if (!paid) {
			handler.post(() -> listener.onFinished(false, "No store to pay on this machine"));
			return;
		}
		purchaseRequestCode = requestCode;
		purchaseSku = sku;
		purchaseListener = listener;
	}

	/** True when the result is the purchase flow's; it then answers that flow. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode) {
			return false;
		}
		purchaseRequestCode = -1;
		if (resultCode == Activity.RESULT_OK) {
			owned.add(purchaseSku);
			purchaseListener.onFinished(true, null);
		} else {
			purchaseListener.onFinished(false, "Purchase cancelled");
		}
		return true;
	}
}
