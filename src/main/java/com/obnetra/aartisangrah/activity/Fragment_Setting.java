package com.obnetra.aartisangrah.activity;

/**
 * The user's settings that other screens read.
 */
public class Fragment_Setting {

	/** The bit rate, in kbit/s, that song requests ask for. */
	public static String flag = "128";
}
