/*
 * Checks Utilities with worked values: part seconds are dropped, minutes past 59 stay minutes, and
 * progress truncates.
 */
package com.obnetra.aartisangrah;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilitiesTest {

	private final Utilities utilities = new Utilities();

	@Test
	public void timerShowsMinutesAndSecondsWithoutWrappingHours() {
		assertEquals("00:00", utilities.milliSecondsToTimer(999));
		assertEquals("03:05", utilities.milliSecondsToTimer(185000));
		// 3725000 ms is 3725 s, which is 62 minutes and 5 seconds, so 62:05 rather than any hour
		// form.
		assertEquals("62:05", utilities.milliSecondsToTimer(3725000));
	}

	@Test
	public void progressIsWholePercentAndZeroWithoutATotal() {
		// 1500 * 100 / 4000 is 37.5 before truncation, hence 37.
		assertEquals(37, utilities.getProgressPercentage(1500, 4000));
		assertEquals(0, utilities.getProgressPercentage(1500, 0));
	}
}
