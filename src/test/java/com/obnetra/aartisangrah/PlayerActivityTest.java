/*
 * Drives the player screen end to end under Robolectric. Each test opens it through Host on the
 * song ids 1, 2 and 3, acts on it by clicks, touches and dialog buttons, and advances the main
 * looper so playback and posted callbacks run. It then checks the views, the shared MediaPlayer,
 * toasts, started intents and the billing helper. A fresh SongService on a free port is set as
 * webservice's address before the screen opens, and Host and IabHelper are reset alongside it.
 */
package com.obnetra.aartisangrah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.obnetra.aartisangrah.Host.background;
import static com.obnetra.aartisangrah.Host.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;

import com.obnetra.aartisangrah.activity.MainActivity;
import com.obnetra.aartisangrah.android.util.IabHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import songservice.SongService;

/** Each job of the player screen, opened as the host opens it, against the song service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

	/**
	 * A new service per test, started in startService and stopped in stopService.
	 */
	private SongService service;

	@Before
	public void startService() throws Exception {
		// Port 0 asks for any free port, which port() then reports for the property below.
		service = new SongService(Paths.get("stubs/service"), 0);
		// Must be set before the screen opens: webservice reads this property on every call and
		// otherwise falls back to localhost:8080.
		System.setProperty("songservice.url", "http://localhost:" + service.port() + "/");
		// Installs the MediaPlayer hooks, so durations come from the songs' own files, and
		// registers a fresh media-store provider whose rows the ringtone test reads.
		Host.prepare();
		// IabHelper keeps its paid flag and owned set in static fields, so they are reset here to
		// unpaid and empty or one test's purchase would outlast it.
		IabHelper.setPaidForTest(false);
	}

	@After
	public void stopService() {
		service.stop();
	}

	/**
	 * Position indexes the list 1, 2, 3, so open(0) is id 1 and open(1) is id 2; the names
	 * asserted below follow that order.
	 */
	private static playerActivity open(int position) {
		return Host.open(position, "1", "2", "3").get();
	}

	private static void click(playerActivity a, int id) {
		a.findViewById(id).performClick();
		// Settling lets a newly loaded song's lyrics image and the screen's posted work finish
		// before the caller asserts.
		Host.settle(a);
	}

	/**
	 * Presses a button on the dialog shown last; idle(0) runs what the press posted without moving
	 * the clock on.
	 */
	private static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle(0);
	}

	private static void idle(long millis) {
		// Advancing the looper's clock is how playback time passes in these tests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static MediaPlayer player() {
		// Loading a song replaces this player, so it is fetched afresh on each call rather than
		// held.
		return MyMediaPlayer.getInstance().player;
	}

	private static void touch(View v, int action, float x, float y) {
		// The coordinates are in the view's own frame, since the event is dispatched to that view
		// directly.
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	@Test
	public void opensOnTheChosenSongAndPlaysIt() {
		playerActivity a = open(1);
		assertEquals("Om Jai Jagdish Hare", text(a, R.id.tv_song_name));
		assertEquals("Shardha Ram Phillauri", text(a, R.id.tv_sinsger_name));
		assertEquals("00:00", text(a, R.id.t_start_time));
		// The end time is the length of id 2's file as Host's duration provider reads it.
		assertEquals("00:12", text(a, R.id.t_end_time));
		assertTrue(player().isPlaying());
		assertNotNull(((ImageView) a.findViewById(R.id.iv_player_main_image)).getDrawable());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.progressBar1).getVisibility());
		assertEquals(R.drawable.like_icon, background(a, R.id.iv_player_like));
		assertEquals(0f, ((RatingBar) a.findViewById(R.id.ratingBar)).getRating(), 0);
	}

	@Test
	public void playButtonPausesAndResumes() {
		playerActivity a = open(0);
		ImageView play = (ImageView) a.findViewById(R.id.iv_play);
		click(a, R.id.iv_play);
		assertFalse(player().isPlaying());
		// The icon shows what the next tap will do: play while paused, pause while playing.
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
		click(a, R.id.iv_play);
		assertTrue(player().isPlaying());
		assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aSongTheServiceCannotGiveLeavesTheScreenOpenAndSilent() {
		// Id 9 is one the service cannot give; the screen must stay open with an empty name and no
		// playback.
		playerActivity a = Host.open(0, "9").get();
		assertEquals("", text(a, R.id.tv_song_name));
		assertFalse(player().isPlaying());
	}

	@Test
	public void seekBarFollowsPlaybackAndADragSeeks() {
		playerActivity a = open(2);
		SeekBar bar = (SeekBar) a.findViewById(R.id.player_seekbar);
		idle(1500);
		assertEquals("00:01", text(a, R.id.t_start_time));
		// 1.5 s reads as 00:01 because the timer drops part seconds; the bound of 1400 on the
		// progress leaves room for the screen's update period.
		assertTrue(bar.getProgress() >= 1400);
		float y = bar.getHeight() / 2f;
		// Down, move and up all at 90% of the width; after idle(0) runs the resulting seek,
		// playback must be past 13 s.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.9f, y);
		touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.9f, y);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.9f, y);
		idle(0);
		assertTrue(player().getCurrentPosition() > 13000);
	}

	@Test
	public void nextAndPreviousAreHeldAtTheListsEnds() {
		playerActivity a = open(0);
		// Previous on the first song and next on the last both leave the song unchanged.
		click(a, R.id.iv_prev);
		assertEquals("Sukhakarta Dukhaharta", text(a, R.id.tv_song_name));
		click(a, R.id.iv_next);
		click(a, R.id.iv_next);
		assertEquals("Jai Ganga Maiya", text(a, R.id.tv_song_name));
		click(a, R.id.iv_next);
		assertEquals("Jai Ganga Maiya", text(a, R.id.tv_song_name));
		click(a, R.id.iv_prev);
		assertEquals("Om Jai Jagdish Hare", text(a, R.id.tv_song_name));
		assertTrue(player().isPlaying());
	}

	@Test
	public void theEndOfATrackPlaysTheNextHeldAtTheLast() {
		playerActivity a = open(1);
		// 12.1 s runs id 2 (00:12) past its end, and completion must move on to id 3; the later
		// 15.1 s runs past id 3, and the screen must stay on it and still report playing.
		idle(12100);
		Host.settle(a);
		assertEquals("Jai Ganga Maiya", text(a, R.id.tv_song_name));
		assertTrue(player().isPlaying());
		idle(15100);
		Host.settle(a);
		assertEquals("Jai Ganga Maiya", text(a, R.id.tv_song_name));
		assertTrue(player().isPlaying());
	}

	@Test
	public void repeatLoopsTheSong() {
		playerActivity a = open(0);
		// The shuffle button toggles looping; 10.5 s of playback while looping must leave the same
		// song on screen.
		click(a, R.id.iv_player_shuffle);
		assertTrue(player().isLooping());
		assertEquals(R.drawable.main_repeate, background(a, R.id.iv_player_shuffle));
		idle(10500);
		assertEquals("Sukhakarta Dukhaharta", text(a, R.id.tv_song_name));
		click(a, R.id.iv_player_shuffle);
		assertFalse(player().isLooping());
		assertEquals(R.drawable.shuffle, background(a, R.id.iv_player_shuffle));
	}

	@Test
	public void muteSilencesThePlayerAndUnmutes() {
		playerActivity a = open(0);
		// Mute sets the left volume to 0 and unmute back to 1, the full volume Host gives each new
		// player.
		click(a, R.id.iv_player_volume);
		assertEquals(0f, shadowOf(player()).getLeftVolume(), 0);
		assertEquals(R.drawable.volume_icon_mute, background(a, R.id.iv_player_volume));
		click(a, R.id.iv_player_volume);
		assertEquals(1f, shadowOf(player()).getLeftVolume(), 0);
		assertEquals(R.drawable.volume_icon, background(a, R.id.iv_player_volume));
	}

	@Test
	public void volumeBarSetsTheMusicStream() {
		playerActivity a = open(0);
		View bar = a.findViewById(R.id.seekBar1);
		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		// A touch at y 0, the top of the volume bar, must set the music stream to its maximum, and
		// one at the bar's full height must set it to 0.
		touch(bar, MotionEvent.ACTION_DOWN, 5, 0);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		touch(bar, MotionEvent.ACTION_UP, 5, bar.getHeight());
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void favouriteIsAddedAndRemovedOnTheService() {
		playerActivity a = open(1);
		// The liked state lives on the service, so reopening id 2 must show it liked, and after
		// unliking a later open must show it unliked.
		click(a, R.id.iv_player_like);
		assertEquals(R.drawable.like_icon_main, background(a, R.id.iv_player_like));
		a = open(1);
		assertEquals(R.drawable.like_icon_main, background(a, R.id.iv_player_like));
		click(a, R.id.iv_player_like);
		assertEquals(R.drawable.like_icon, background(a, R.id.iv_player_like));
		assertEquals(R.drawable.like_icon, background(open(1), R.id.iv_player_like));
	}

	@Test
	public void aUsersRatingIsKeptAndShownWhenTheSongLoadsAgainAndLoadingSendsNone() throws Exception {
		// Seeds a stored rating of 5.0 for songId 3 and userId 7 through the same call the screen
		// uses.
		webservice.invokeHelloWorldWS("{songId:3,userId:7,rating:5.0}", "wsSongAddRatingGrid", "json");
		playerActivity a = open(1);
		View bar = a.findViewById(R.id.ratingBar);
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.7f, bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.7f, bar.getHeight() / 2f);
		idle(0);
		click(a, R.id.iv_next);
		// The rating read back must still be the seeded 5.0 after the touch and a move to the next
		// song, so loading a song sends no rating of its own.
		assertTrue(webservice.invokeHelloWorldWS("{songId:3,userId:7}", "wsSongGetDataForUserGrid", "json")
				.contains("\"rating\":\"5.0\""));
		// A new open of id 2 must show 4 stars, read back when the song loads.
		assertEquals(4f, ((RatingBar) open(1).findViewById(R.id.ratingBar)).getRating(), 0);
	}

	@Test
	public void ringtoneIsDownloadedAndSetOnceThenOnlyToasts() throws Exception {
		playerActivity a = open(0);
		click(a, R.id.iv_player_music);
		answer(DialogInterface.BUTTON_POSITIVE);
		DownloadManager downloads = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
		// The positive answer queues exactly one download and changes the icon, but nothing
		// reaches the media store until the download completes.
		assertEquals(1, shadowOf(downloads).getRequestCount());
		assertEquals(R.drawable.main_ringtone, background(a, R.id.iv_player_music));
		assertEquals(0, Host.mediaStore.rows.size());
		// Host fetches each queued file and broadcasts its completion; the screen must then have
		// inserted the file's path into the media store and made the new row the default ringtone.
		Host.completeDownloads(a);
		File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"Sukhakarta Dukhaharta.wav");
		assertTrue(ringtone.length() > 0);
		assertEquals(ringtone.getPath(), Host.mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE)
				.toString().startsWith("content://media/"));
		// A second request finds the file already present, so it only toasts and queues no further
		// download.
		click(a, R.id.iv_player_music);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(" This Ringtone is Already Downloaded....", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(downloads).getRequestCount());
	}

	@Test
	public void lyricsImageIsSavedOnceThenOnlyToasts() {
		playerActivity a = open(1);
		// The image is saved under the external storage's "Aarti Sangrah" folder, named after the
		// song; a second tap finds it and only toasts.
		click(a, R.id.tv_downloadimage);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Aarti Sangrah/Om Jai Jagdish Hare.jpg")
				.length() > 0);
		assertEquals("Download complete... Image Save successfully", ShadowToast.getTextOfLatestToast());
		click(a, R.id.tv_downloadimage);
		assertEquals(" This Image is Already Downloaded....", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheAppsText() {
		playerActivity a = open(0);
		click(a, R.id.iv_player_share);
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Aarti Sangrah is"));
	}

	@Test
	public void buyingFailsUnpaidAndNoClosesTheDialog() {
		playerActivity a = open(0);
		click(a, R.id.iv_player_download);
		// No must close the dialog with no toast; yes on the unpaid helper fails the purchase,
		// which is shown as a toast.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(ShadowToast.getTextOfLatestToast());
		click(a, R.id.iv_player_download);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Purchase Error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPaidPurchaseSucceedsAndIsFoundOwnedOnTheNextOpen() {
		IabHelper.setPaidForTest(true);
		playerActivity a = open(0);
		click(a, R.id.iv_player_download);
		answer(DialogInterface.BUTTON_POSITIVE);
		// 10001 is InAppPurchase.RC_REQUEST; with the paid helper this result completes the flow
		// and adds the item to IabHelper's owned set, so the next open's inventory query finds it
		// owned.
		a.onActivityResult(10001, Activity.RESULT_OK, null);
		assertEquals("Purchase Successful", ShadowToast.getTextOfLatestToast());
		open(0);
		assertEquals("Item already Purchased.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openingQueriesBillingAndFindsTheItemNotPurchased() {
		// The not-purchased outcome is only printed, so System.out is captured, and the finally
		// puts it back even if opening throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			open(0);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("onItemNotPurchased : aarti_sangrah_26feb"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void adsLoadForFreeUsersAndAreRemovedOtherwise() {
		assertEquals("Advertisement", text(open(0), R.id.adView));
		// With the "status" preference set to "paid", the next open must have no ad view in its
		// layout.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0).edit().putString("status", "paid").commit();
		assertNull(open(0).findViewById(R.id.adView));
	}

	@Test
	public void toolbarBackClosesAndSearchOpensTheMainScreen() {
		playerActivity a = open(0);
		click(a, R.id.search);
		assertEquals(MainActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		click(a, R.id.back);
		assertTrue(a.isFinishing());
	}

	@Test
	public void publicCalls() {
		playerActivity a = open(0);
		// The screen must be the one getInstance returns once it has opened.
		assertTrue(playerActivity.getInstance() == a);
		a.tempDownload();
		assertEquals(Intent.ACTION_SEND, shadowOf(a).getNextStartedActivity().getAction());
		a.showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}
}
