/*
 * STAND-IN for the ad service's banner, not the ad service: no ads are fetched on this machine. A
 * loaded request shows a plain "Advertisement" label where the banner would be.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		setText("Advertisement");
	}
}
