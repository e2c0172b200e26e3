package com.obnetra.aartisangrah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, for the start and the tests: what Android and a device would give the screen
 * under Robolectric. A song's duration is read from its real file, as a decoder would; the media
 * store is a stand-in that keeps inserted rows; background tasks run as they are executed.
 */
public class Host {

	/** STAND-IN for the device's media store: keeps the rows inserted and answers their type. */
	public static class MediaStoreStandIn extends ContentProvider {
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	public static MediaStoreStandIn mediaStore;

	public static void prepare() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A new player is at full volume, and without a song answers a duration of 0, as a device's.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			player.setVolume(1, 1);
			ReflectionHelpers.setField(shadow, "mediaInfo", new ShadowMediaPlayer.MediaInfo(0, 0));
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try {
				String url = ReflectionHelpers.getField(source, "dataSource");
				AudioFileFormat format = AudioSystem.getAudioFileFormat(new URL(url));
				return new ShadowMediaPlayer.MediaInfo(
						(int) (format.getFrameLength() * 1000 / format.getFormat().getFrameRate()), 0);
			} catch (Exception e) {
				return null;
			}
		});
		mediaStore = new MediaStoreStandIn();
		ShadowContentResolver.registerProviderInternal("media", mediaStore);
	}

	/** Starts the player screen on the song list ids at position, and waits until it has loaded. */
	public static ActivityController<playerActivity> open(int position, String... ids) {
		Intent intent = new Intent(Intent.ACTION_VIEW)
				.putExtra("categoryId", ids[position])
				.putStringArrayListExtra("SongUrl", new ArrayList<String>(Arrays.asList(ids)))
				.putExtra("SongPosition", position);
		ActivityController<playerActivity> controller = Robolectric
				.buildActivity(playerActivity.class, intent).setup();
		settle(controller.get());
		return controller;
	}

	/** Runs the main thread until the lyrics image has arrived (Picasso batches its results). */
	public static void settle(playerActivity activity) {
		ImageView image = (ImageView) activity.findViewById(R.id.iv_player_main_image);
		for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A TextView's text, without the padding spaces the screen puts after its times. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString().trim();
	}

	/** The drawable resource that a view's background was set from. */
	public static int background(Activity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * Does the device's DownloadManager's work: fetches each queued file, once, to its destination,
	 * and then announces that download as complete.
	 */
	public static void completeDownloads(Context context) throws Exception {
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		for (long id = 0; id <= shadowOf(manager).getRequestCount(); id++) {
			DownloadManager.Request request = shadowOf(manager).getRequest(id);
			File file = request == null ? null : new File(shadowOf(request).getDestination().getPath());
			if (file != null && !file.exists()) {
				try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
						.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
