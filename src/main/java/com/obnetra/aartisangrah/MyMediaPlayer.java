package com.obnetra.aartisangrah;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * Holds the one MediaPlayer that every player screen shares.
 */
public class MyMediaPlayer {

	private static MyMediaPlayer instance;

	public MediaPlayer player;

	public static synchronized MyMediaPlayer getInstance() {
		if (instance == null) {
			instance = new MyMediaPlayer();
		}
		return instance;
	}

	/**
	 * Releases the player and replaces it with a new one, prepared for songUri on the music
	 * stream. A song that can't be opened leaves the new player unprepared, and the failure is
	 * logged.
	 */
	public void initalizeMediaPlayer(Context context, Uri songUri, String songId) {
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			player.setDataSource(context, songUri);
			player.prepare();
		} catch (Exception e) {
			Log.e("MyMediaPlayer", "Cannot open song " + songId + " at " + songUri, e);
		}
	}

	public void startPlaying() {
		player.start();
	}
}
