package com.obnetra.aartisangrah.inapp;

/**
 * What InAppPurchase reports of the store: set-up, the inventory query and a purchase.
 */
public interface InAppStateListener {

	void onInAppInitialiseError();

	void onInAppInitialiseSuccess();

	void onQueryInventryCompleted();

	void onQueryInventryError(String message);

	void onAlreadyPurchased(String inappItemID);

	void onItemNotPurchased(String inappItemID);

	void onPurchaseSuccessfull(String inappItemID);

	void onPurchaseError(String inappItemID, String message);
}
