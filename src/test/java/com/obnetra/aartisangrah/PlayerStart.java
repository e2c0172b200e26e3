package com.obnetra.aartisangrah;

import static com.obnetra.aartisangrah.Host.background;
import static com.obnetra.aartisangrah.Host.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: opens the player screen as Android would, on the song IDs -Dsongs (comma separated)
 * at -Dposition, against the running song service, then delivers the taps of -Dtaps in order (a
 * view id to click, id@fraction to touch a bar that far along, or yes / no for the open dialog) and prints the screen after each. One second
 * of playback passes after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

	private int toasts;

	@Test
	public void start() throws Exception {
		Host.prepare();
		playerActivity a = Host.open(Integer.getInteger("position", 0),
				System.getProperty("songs", "1,2,3").split(",")).get();
		show(a, "open");
		for (String tap : System.getProperty("taps", "").split("[ ,]+")) {
			if (tap.equals("yes") || tap.equals("no")) {
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(tap.equals("yes")
						? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			} else if (!tap.isEmpty()) {
				String[] at = tap.split("@");
				View v = a.findViewById(a.getResources().getIdentifier(at[0], "id", a.getPackageName()));
				if (at.length == 1) {
					v.performClick();
				} else {
					// A touch at that fraction along a bar: across for a rating or seek bar, up for the volume bar.
					float f = Float.parseFloat(at[1]);
					for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
						v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
								f * v.getWidth(), (1 - f) * v.getHeight(), 0));
					}
				}
			} else {
				continue;
			}
			Host.settle(a);
			Host.completeDownloads(a);
			show(a, tap);
		}
	}

	private void show(playerActivity a, String step) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		MediaPlayer player = MyMediaPlayer.getInstance().player;
		System.out.println("== " + step);
		System.out.println("song: " + text(a, R.id.tv_song_name) + " | composer: " + text(a, R.id.tv_sinsger_name)
				+ " | time: " + text(a, R.id.t_start_time) + " / " + text(a, R.id.t_end_time)
				+ " | " + (player.isPlaying() ? "playing" : "not playing")
				+ (background(a, R.id.iv_player_volume) == R.drawable.volume_icon_mute ? " | muted" : "")
				+ (player.isLooping() ? " | repeat" : "")
				+ " | favourite: " + (background(a, R.id.iv_player_like) == R.drawable.like_icon_main ? "yes" : "no")
				+ " | volume: " + ((AudioManager) a.getSystemService(Context.AUDIO_SERVICE))
						.getStreamVolume(AudioManager.STREAM_MUSIC)
				+ " | rating: " + ((RatingBar) a.findViewById(R.id.ratingBar)).getRating()
				+ " | lyrics image: " + (((ImageView) a.findViewById(R.id.iv_player_main_image))
						.getDrawable() != null ? "shown" : "none"));
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			System.out.println("dialog: " + ((TextView) ShadowDialog.getLatestDialog()
					.findViewById(android.R.id.message)).getText() + " (yes / no)");
		}
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
			System.out.println("started: " + (i.getComponent() != null ? i.getComponent().getClassName()
					: i.getAction() + " \"" + i.getStringExtra(Intent.EXTRA_TEXT) + "\""));
		}
		System.out.println("ringtone: " + RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE)
				+ (a.isFinishing() ? " | screen closed" : ""));
	}
}
