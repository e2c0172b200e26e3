package com.obnetra.aartisangrah.inapp;

import android.app.Activity;

import com.obnetra.aartisangrah.android.util.IabHelper;

/**
 * Drives the store's billing helper for one in-app item and reports each outcome to the listener.
 */
public class InAppPurchase {

	/** The purchase flow's request code; its result comes back through onActivityResult. */
	static final int RC_REQUEST = 10001;

	String songPath;
	String songName;
	private Activity activity;
	private InAppStateListener listener;
	private String sku;
	private IabHelper helper;

	/** Holds the song that a purchase would be for. */
	public InAppPurchase(String songPath, String songName) {
		this.songPath = songPath;
		this.songName = songName;
	}

	public InAppPurchase(Activity activity, InAppStateListener listener, String sku) {
		this.activity = activity;
		this.listener = listener;
		this.sku = sku;
	}

	/**
	 * Sets billing up, then asks whether the item is owned. Returns the helper, to which the
	 * activity hands its results.
	 */
	public IabHelper QueryInventry() {
		helper = new IabHelper(activity);
		helper.startSetup((success, message) -> {
			if (!success) {
				listener.onInAppInitialiseError();
				return;
			}
			listener.onInAppInitialiseSuccess();
			helper.queryInventoryAsync((ok, error, owned) -> {
				if (!ok) {
					listener.onQueryInventryError(error);
				} else {
					listener.onQueryInventryCompleted();
					if (owned.contains(sku)) {
						listener.onAlreadyPurchased(sku);
					} else {
						listener.onItemNotPurchased(sku);
					}
				}
			});
		});
		return helper;
	}

	public void initiatePurchase() {
		helper.launchPurchaseFlow(activity, sku, RC_REQUEST, (success, message) -> {
			if (success) {
				listener.onPurchaseSuccessfull(sku);
			} else {
				listener.onPurchaseError(sku, message);
			}
		});
	}
}
