/*
 * STAND-IN for the ad service's request, not the ad service: no ads are fetched on this machine.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
