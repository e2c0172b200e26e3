/*
 * Plays one song at a time from a list of song IDs passed in by intent, through the shared
 * MyMediaPlayer instance, and shows the song's lyrics image, rating and favourite state fetched
 * from a remote web service. On create, and on every next, previous or completion step, three
 * background tasks are started for the song ID held in the static field j. One loads the lyrics
 * image and ringtone URL, one fetches the stream path and starts playback, and one reads the
 * favourite flag and rating. Every request writes its raw reply into the shared serviceReply
 * field, and screen updates happen in the tasks' onPostExecute callbacks on the main thread.
 * Toolbar buttons also rate, favourite, share, set a ringtone through the download manager, save
 * the lyrics image and start an in-app purchase.
 */
package com.obnetra.aartisangrah;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obnetra.aartisangrah.activity.Fragment_Setting;
import com.obnetra.aartisangrah.activity.MainActivity;
import com.obnetra.aartisangrah.android.util.IabHelper;
import com.obnetra.aartisangrah.inapp.InAppPurchase;
import com.obnetra.aartisangrah.inapp.InAppStateListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class playerActivity extends ActionBarActivity implements
		InAppStateListener, MediaPlayer.OnCompletionListener {

	private TextView tv_songname;
	/**
	 * 0 means repeat is off and 1 means on; the repeat button always changes it together with
	 * isRepeate.
	 */
	int repeatFlag = 0;
	int fav = 0;
	private int songIndex;
	/**
	 * Song IDs from the "SongUrl" intent extra, indexed by pos; being static, it is shared by
	 * every instance of this screen.
	 */
	public static ArrayList<String> list;
	/**
	 * Index in list of the song now loaded; the next, previous and completion handlers move it and
	 * copy the ID at that index into j.
	 */
	public static int pos;
	Utilities utilities = new Utilities();
	private ImageView playPause;
	public long CurrentPlayTime;
	private AudioManager audioManager = null;

	private TextView end_time;
	private SeekBar playerSeekbar;
	private MyMediaPlayer player = MyMediaPlayer.getInstance();
	private VerticalSeekBar vol;
	private ImageView ringtone;
	private ImageView like;
	private ImageView share;
	public static String SongIdFav;
	private ImageView repeate;
	private ImageView download;

	private TextView tv_singerName;
	private ImageView mainImage;
	private TextView start_time;
	private ImageView nextSong;
	private ImageView prevSong;
	private float setRate;
	boolean result;
	private ImageView mute;

	Context context;

	/**
	 * Created on the main thread, so the progress runnables posted here run on the UI thread;
	 * onDestroy clears all of them.
	 */
	private final Handler handler = new Handler();
	private double timeElapsed = 0;
	private double timeRemaining;

	private Toolbar mToolbar;
	/**
	 * Song ID sent in every web request; static, so it keeps its value across screens and is only
	 * replaced by the categoryId extra or by navigation.
	 */
	public static String j;
	private String favourite;
	/**
	 * Raw text of the last reply from any request in this class; all six request methods overwrite
	 * it.
	 */
	private String serviceReply;
	protected static final String TAG_lyricsImagePath = null;
	public static final String MyPREFERENCES = "MyRecentPrefs";
	public static ArrayList<String> recentH = new ArrayList<String>();
	int mapCount;
	Context mcontext;
	public static final String ACTION_PLAY = "com.sampledev.playsong.PLAY";
	public static final String ACTION_PAUSE = "com.sampledev.playsong.PAUSE";
	private TextView downloadImage;
	private DownloadManager downloadManager;
	private Bitmap bitmap;
	private Uri Download_Uri;
	/**
	 * Set to j each time playsongMainmethod runs.
	 */
	public static String selectSongID = "gauri";
	public static String temp = "gauri";
	public static String setFlage;

	public String SONGPATH;
	public String SONGNAME;

	public static String Songname = "gauri";
	private String UserId;
	public static final String MY_PREFS_NAME = "MyPrefsFile";
	InAppPurchase inapp;
	public static String ratedValue;
	RatingBar ratingBar;
	private String whereI;
	String lyricsPath;
	public String value;
	public String title;
	private int tp;
	int[] array;

	/**
	 * myDir is the external storage folder where saveImageToGallery writes lyrics images.
	 */
	String root = Environment.getExternalStorageDirectory().toString();
	File myDir = new File(root + "/Aarti Sangrah");

	private static playerActivity singleton;

	/**
	 * Returns the instance most recently created by onCreate, or null if none has been created
	 * yet.
	 */
	public static playerActivity getInstance() {

		return singleton;
	}

	/**
	 * Builds the screen, reads the song list and position from the intent, shows or removes the ad
	 * by the stored status, starts loading the song in j, and wires every control. The loaders
	 * read j, UserId and setFlage when their background work runs, so those fields are set before
	 * the loaders are called.
	 */
	@SuppressWarnings("static-access")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		singleton = this;
		setContentView(R.layout.activity_player_screen);
		// Bit-rate setting read once here and sent as bitRate in every song-data request.
		setFlage = Fragment_Setting.flag;
		mcontext = this;
		mToolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.actionbar_layout);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		LinearLayout actionBarLayout = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.actionbar_layout, null);
		playPause = (ImageView) findViewById(R.id.iv_play);
		ringtone = (ImageView) findViewById(R.id.iv_player_music);
		like = (ImageView) findViewById(R.id.iv_player_like);
		share = (ImageView) findViewById(R.id.iv_player_share);
		mainImage = (ImageView) findViewById(R.id.iv_player_main_image);
		downloadImage = (TextView) findViewById(R.id.tv_downloadimage);
		tv_songname = (TextView) findViewById(R.id.tv_song_name);
		tv_singerName = (TextView) findViewById(R.id.tv_sinsger_name);
		playerSeekbar = (SeekBar) findViewById(R.id.player_seekbar);
		start_time = (TextView) findViewById(R.id.t_start_time);
		end_time = (TextView) findViewById(R.id.t_end_time);
		repeate = (ImageView) findViewById(R.id.iv_player_shuffle);
		download = (ImageView) findViewById(R.id.iv_player_download);
		nextSong = (ImageView) findViewById(R.id.iv_next);
		prevSong = (ImageView) findViewById(R.id.iv_prev);
		mute = (ImageView) findViewById(R.id.iv_player_volume);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);

		Intent intent = getIntent();
		SONGPATH = intent.getStringExtra("SongPath");
		SONGNAME = intent.getStringExtra("SongName");
		inapp = new InAppPurchase(SONGPATH, SONGNAME);

		// This instance uses the activity as its listener and is the one the download button's
		// purchase uses; the helper it returns serves onActivityResult.
		inapp = new InAppPurchase(this, this, SKU_INAPPITEM_ID);
		mHelper = inapp.QueryInventry();

		ImageView back = (ImageView) mToolbar.findViewById(R.id.back);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setCustomView(actionBarLayout);

		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
		UserId = prefs.getString("UserId", null);

		SharedPreferences prefeditor1 = getSharedPreferences("MyPrefsFile", 0);
		// A missing status is read as "free", so ads show unless the preference says otherwise.
		String gg = prefeditor1.getString("status", "free");
		if (gg.equals("free")) {
			AdView mAdView = (AdView) findViewById(R.id.adView);

			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);

		} else {
			// Paid users get no ads
			LinearLayout adscontainer = (LinearLayout) findViewById(R.id.adsContainer);
			View adView = findViewById(R.id.adView);
			adscontainer.removeView(adView);

		}

		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageView search = (ImageView) mToolbar.findViewById(R.id.search);
		search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				getFragmentManager().popBackStack();
				Intent intent = new Intent(playerActivity.this,
						MainActivity.class);

				startActivity(intent);

			}
		});

		// With no extras, j keeps whatever value the static field already held.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			j = (String) b.get("categoryId");
		}

		temp = j;

		// Stops any song the shared player still holds from an earlier screen before the new one
		// loads.
		if (player.player != null) {
			player.player.stop();
		}
		// The three loaders run together for the same j; each makes its own request and reads its
		// own fields from the reply.
		SettingBannerToPlayer("");

		playsongMainmethod("");
		favouritewebservice("");
		context = getApplicationContext();

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		initControls();
		// Returning false lets the SeekBar handle the touch itself after seekChange has read its
		// progress.
		playerSeekbar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				seekChange(v);
				return false;
			}
		});

		// The download button asks about the full version and, on Yes, starts the purchase flow
		// held by inapp.
		download.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						playerActivity.this);
				alertDialogBuilder.setTitle("Download Song");
				alertDialogBuilder
						.setMessage(
								"Are you sure you want to Purchase this App Full Version?")
						.setCancelable(false)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										if (inapp != null) {
											inapp.initiatePurchase();
										}
									}
								})

						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});

				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();

			}
		});

		mute.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// muteFlag 0 means sound on and 1 means muted. Only this player's volume is set, not
				// the stream volume shown on the vertical bar.
				if (muteFlag == 0) {
					muteFlag = 1;

					mute.setBackgroundResource(R.drawable.volume_icon_mute);
					player.player.setVolume(0, 0);
				} else {
					muteFlag = 0;
					mute.setBackgroundResource(R.drawable.volume_icon);
					player.player.setVolume(1, 1);
				}

			}
		});

		// setRating in favouritewebservice also fires this listener, but with fromUser false, so
		// no rating request is sent then.
		ratingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Only the user's own change is sent, not the setRating call after a song loads.
				if (fromUser) {
					ratedValue = String.valueOf(ratingBar.getRating());
					Log.d("Rating", ratedValue);
					rateingWebservice("");
				}

			}
		});

		// On Yes the icon changes and DownloadRingtone fetches the file at RingtonePath, which
		// SettingBannerToPlayer stored for the current song.
		ringtone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						playerActivity.this);
				alertDialogBuilder.setTitle("Set Ringtone");
				alertDialogBuilder
						.setMessage("Would you like to set this song as a ringtone ?")
						.setCancelable(false)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

										ringtone
												.setBackgroundResource(R.drawable.main_ringtone);
										DownloadRingtone("");
									}
								})

						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});

				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();

			}
		});

		// result holds the favourite state last set by favouritewebservice or by an add or remove
		// reply. The icon changes at once, and result is updated only when the request's reply
		// arrives.
		like.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (result) {
					like.setBackgroundResource(R.drawable.like_icon);
					RemoveSongFavouritewebservice("");

				} else {
					like.setBackgroundResource(R.drawable.like_icon_main);
					AddSongFavouritewebservice("");
				}

			}
		});

		repeate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// repeatFlag and isRepeate change together. Looping is set on the current player,
				// and onCompletion reloads the same song while isRepeate is true.
				if (repeatFlag == 0) {
					isRepeate = true;
					repeatFlag = 1;
					repeate.setBackgroundResource(R.drawable.main_repeate);
					player.player.setLooping(true);
				} else {
					isRepeate = false;
					repeatFlag = 0;
					repeate.setBackgroundResource(R.drawable.shuffle);
					player.player.setLooping(false);
				}
			}
		});

		// Shares a fixed promotional text with the store link through any app that accepts plain
		// text.
		share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent
						.putExtra(
								Intent.EXTRA_TEXT,
								"Aarti Sangrah is the most precious collection of more than 40+ unique Aartis...\n" + URL_APP_LINK);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
			}
		});

		// Saves the bitmap that SettingBannerToPlayer downloaded for the current song.
		downloadImage.setOnClickListener(v -> saveImageToGallery());

		// This runs before any loader's onPostExecute, because those callbacks can only run on the
		// main thread after onCreate returns.
		if (player.player != null) {
			player.player.release();
		}
		player.player = new MediaPlayer();
		// Resuming restarts startPlayProgressUpdater, because both progress loops stop
		// rescheduling once playback pauses.
		playPause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (player.player.isPlaying()) {
					player.player.pause();
					playPause.setImageResource(R.drawable.play);
				} else {
					player.player.start();
					playPause.setImageResource(R.drawable.pause);
					startPlayProgressUpdater();
				}
			}
		});

		// The list is read after the loaders start; that is enough because they use j, not list.
		list = getIntent().getStringArrayListExtra("SongUrl");

		// pos and songIndex are kept equal; songIndex decides the boundary cases in the next and
		// previous handlers.
		pos = getIntent().getIntExtra("SongPosition", 0);
		songIndex = pos;

		// Stops the current song and loads the next ID. For example, with 5 songs at index 2 it
		// moves to index 3, and at index 4 it replays index 4.
		nextSong.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (player.player != null) {
					player.player.stop();
				}
				if (songIndex == list.size() - 1) {

					// Already at the last song: replay it
					songIndex = list.size() - 1;
					j = list.get(songIndex).toString();

					SettingBannerToPlayer("");

					playsongMainmethod("");
					favouritewebservice("");

				} else {
					int key = pos + 1;
					j = list.get(key).toString();
					pos = key;
					songIndex = pos;

					SettingBannerToPlayer("");

					playsongMainmethod("");
					favouritewebservice("");

				}

			}
		});

		// Stops the current song and loads the previous ID; at index 0 it reloads instead of going
		// below the list.
		prevSong.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (player.player != null) {
					player.player.stop();
				}
				if (songIndex == 0) {
					songIndex = 0;
					// This branch stores the first ID in SongIdFav and leaves j as it is, so the
					// reload requests whatever j already holds.
					SongIdFav = list.get(0).toString();

					SettingBannerToPlayer("");
					playsongMainmethod("");
					favouritewebservice("");

				} else {
					int key = pos - 1;
					j = list.get(key).toString();
					pos = key;
					songIndex = pos;

					SettingBannerToPlayer("");
					playsongMainmethod("");
					favouritewebservice("");

				}

			}
		});

	}

	Boolean Count;
	private int muteFlag = 0;

	/**
	 * Writes the lyrics bitmap as a full-quality JPEG named after Songname, for example
	 * myDir/X.jpg for song X. It does nothing but show a toast if that file already exists. A
	 * media-scan broadcast follows so that the gallery lists the new file.
	 */
	private void saveImageToGallery() {
		myDir.mkdirs();
		String fname = Songname + ".jpg";
		File f = new File(myDir + "/" + fname);
		if (f.exists())
			Toast.makeText(getApplicationContext(),
					" This Image is Already Downloaded....", Toast.LENGTH_LONG)
					.show();
		else {
			myDir.mkdirs();
			File file = new File(myDir, fname);
			if (file.exists())
				file.delete();
			try {
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				Toast.makeText(getApplicationContext(),
						"Download complete... Image Save successfully",
						Toast.LENGTH_LONG).show();
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Let the media scanner pick up the saved image
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(file);
			mediaScanIntent.setData(contentUri);
			getApplicationContext().sendBroadcast(mediaScanIntent);
		}
	}

	/**
	 * Links the vertical bar to the STREAM_MUSIC volume one level per step. For example, if the
	 * stream reports 15 levels, the bar's max is 15 and progress 7 sets volume 7. Flag 0 changes
	 * the volume without showing the system volume panel.
	 */
	private void initControls() {
		try {
			vol = (VerticalSeekBar) findViewById(R.id.seekBar1);
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			vol.setMax(audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			vol.setProgress(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC));
			vol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar arg0) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar arg0) {

				}

				@Override
				public void onProgressChanged(SeekBar arg0, int progress,
						boolean arg2) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							progress, 0);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the current song's data, then on the main thread starts playback through
	 * MyMediaPlayer and shows its name, singer and duration. The seekbar max becomes the duration
	 * in milliseconds, and the mUpdateTimeTask loop is started.
	 */
	@SuppressLint("NewApi")
	private void playsongMainmethod(String name) {
		selectSongID = j;
		double timeRemainin = 0;
		// The label shows minutes and the seconds left over from whole minutes. For example,
		// 125000 ms gives 2 minutes and 125-120=5 seconds, "02:05 ". Here the value is 0, so it
		// resets to "00:00 ".
		start_time
				.setText(String.format(
						"%02d:%02d ",
						TimeUnit.MILLISECONDS.toMinutes((long) timeRemainin),
						TimeUnit.MILLISECONDS.toSeconds((long) timeRemainin)
								- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
										.toMinutes((long) timeRemainin))));

		new AsyncTask<String, Void, String>() {
			String songPath = null;

			@Override
			protected String doInBackground(String... url) {

				try {
					// The request is a brace-wrapped text of unquoted key:value pairs built from
					// the user ID, the song ID j and the bit-rate setting.
					String request = "{userId:" + UserId
							+ ",songId:" + j + ",bitRate:" + setFlage
							+ "}";
					serviceReply = webservice.invokeHelloWorldWS(request,
							"wsSongGetDataForUserGrid", "json");
				} catch (Exception ex) {

				}

				try {
					// serviceReply is shared by every request in this class. If the call above
					// threw, this parses whatever an earlier request left there, or fails on null;
					// songPath then stays null. Only the first element of "Result" is used.
					JSONObject json = new JSONObject(serviceReply);
					JSONArray jsonArray = json.getJSONArray("Result");
					JSONObject song = jsonArray.getJSONObject(0);
					songPath = song.getString("songPath");
					// These fields are written on the background thread and read by onPostExecute
					// after doInBackground has finished.
					songName = song.getString("songName");
					Songname = songName;
					singerName = song.getString("composerName");
					songRating = song.getString("rating");
					favourite = song.getString("Favorite");

					fileName = songName + ".png";

				} catch (Exception e) {

				}
				return songPath;
			}

			@Override
			protected void onPostExecute(String url) {

				// No song path: the request failed or its reply lacked the song's fields.
				if (url == null) {
					return;
				}
				Uri Songurl;
				Songurl = Uri.parse(url);

				tv_songname.setText(songName);
				tv_singerName.setText(singerName);
				if (player.player != null) {
					player.player.stop();
				}
				// The shared player is stopped and then set up again with the new URI before
				// playback starts.
				MyMediaPlayer.getInstance().initalizeMediaPlayer(context,
						Songurl, songId);
				MyMediaPlayer.getInstance().startPlaying();
				// Registers this activity so that onCompletion decides between repeating the song
				// and moving on to the next one.
				player.player.setOnCompletionListener(playerActivity.this);
				// The duration in milliseconds becomes the seekbar max, so its progress is a
				// playback position and seekChange can pass it straight to seekTo.
				playerSeekbar.setMax(player.player.getDuration());
				timeElapsed = player.player.getDuration();
				end_time.setText(String
						.format("%02d:%02d ",
								TimeUnit.MILLISECONDS
										.toMinutes((long) timeElapsed),
								TimeUnit.MILLISECONDS
										.toSeconds((long) timeElapsed)
										- TimeUnit.MINUTES
												.toSeconds(TimeUnit.MILLISECONDS
														.toMinutes((long) timeElapsed))));
				double timeRemainin = 0;
				start_time.setText(String
						.format("%02d:%02d ",
								TimeUnit.MILLISECONDS
										.toMinutes((long) timeRemainin),
								TimeUnit.MILLISECONDS
										.toSeconds((long) timeRemainin)
										- TimeUnit.MINUTES
												.toSeconds(TimeUnit.MILLISECONDS
														.toMinutes((long) timeRemainin))));

				// Starts the mUpdateTimeTask chain, which refreshes both time labels and the
				// seekbar every 100 ms while playing.
				updateProgressBar();

			}
		}.execute(null, null, null);
	}

	/**
	 * Loads the lyrics image twice: as a bitmap for saveImageToGallery, and through Picasso into
	 * the main image. It also stores the ringtone URL that DownloadRingtone uses. lyricsPath is a
	 * field, so the last value survives a failed parse.
	 */
	private void SettingBannerToPlayer(String name) {
		double timeRemainin = 0;
		start_time
				.setText(String.format(
						"%02d:%02d ",
						TimeUnit.MILLISECONDS.toMinutes((long) timeRemainin),
						TimeUnit.MILLISECONDS.toSeconds((long) timeRemainin)
								- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
										.toMinutes((long) timeRemainin))));
		// The spinner is shown only while the lyrics data and bitmap are being fetched, and hidden
		// in onPostExecute.
		final ProgressBar pg = (ProgressBar) findViewById(R.id.progressBar1);
		new AsyncTask<String, Void, String>() {

			@Override
			protected void onPreExecute() {
				pg.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(String... url) {

				try {
					String request = "{userId:" + UserId + ",songId:" + j + ",bitRate:" + setFlage + "}";

					serviceReply = webservice.invokeHelloWorldWS(request, "wsSongGetDataForUserGrid", "json");
				} catch (Exception ex) {
				}

				try {
					JSONObject json = new JSONObject(serviceReply);
					JSONArray jsonArray = json.getJSONArray("Result");
					JSONObject song = jsonArray.getJSONObject(0);

					lyricsPath = song.getString("lyricsPath");
					// The bitmap is decoded here on the background thread because opening the URL
					// does network work.
					bitmap = BitmapFactory.decodeStream((InputStream) new URL(
							lyricsPath).getContent());

					String ring = song.getString("ringtonePath");
					// RingtonePath is read by DownloadRingtone when the user agrees to set a
					// ringtone.
					RingtonePath = Uri.parse(ring);

				} catch (Exception ex) {

				}
				return lyricsPath;
			}

			@Override
			protected void onPostExecute(String msg1) {
				pg.setVisibility(View.INVISIBLE);
				// Picasso fetches the same lyricsPath again for display; the bitmap decoded above
				// is kept only for saving.
				Picasso.with(context).load(lyricsPath).into(mainImage);

				double timeRemainin = 0;
				start_time
						.setText(String
								.format("%02d:%02d ",
										TimeUnit.MILLISECONDS
												.toMinutes((long) timeRemainin),
										TimeUnit.MILLISECONDS
												.toSeconds((long) timeRemainin)
												- TimeUnit.MINUTES
														.toSeconds(TimeUnit.MILLISECONDS
																.toMinutes((long) timeRemainin))));

			}
		}.execute(null, null, null);
	}

	/**
	 * While playing, posts a runnable after 100 ms that first reschedules this method and then
	 * updates the label and seekbar. For example, position 61500 ms shows "01:01 ". When playback
	 * is not playing the chain ends. It can run at the same time as mUpdateTimeTask, since both
	 * post to handler.
	 */
	@SuppressLint("NewApi")
	public void startPlayProgressUpdater() {
		if (player.player.isPlaying()) {

			Runnable notification = new Runnable() {
				public void run() {
					startPlayProgressUpdater();
					timeElapsed = player.player.getCurrentPosition();
					start_time.setText(String
							.format("%02d:%02d ",
									TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed),
									TimeUnit.MILLISECONDS.toSeconds((long) timeElapsed)
											- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
													.toMinutes((long) timeElapsed))));
					playerSeekbar.setProgress(player.player
							.getCurrentPosition());
				}
			};
			handler.postDelayed(notification, 100);
		} else {
			player.player.pause();
		}

	}

	/**
	 * While playing, shows the total and elapsed times through Utilities, moves the seekbar to the
	 * current position and reposts itself every 100 ms. Once playback stops it stops reposting, so
	 * after a pause only the play button restarts updates, through startPlayProgressUpdater.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {

			long totalDuration = player.player.getDuration();
			long currentDuration = player.player.getCurrentPosition();
			if (player.player.isPlaying()) {

				// Displaying Total Duration time
				end_time.setText("" + utilities.milliSecondsToTimer(totalDuration));
				// Displaying time CompletedDuration time
				start_time.setText("" + utilities.milliSecondsToTimer(currentDuration));

				utilities.getProgressPercentage(currentDuration, totalDuration);
				playerSeekbar.setProgress(player.player.getCurrentPosition());

				// Running this thread after 100 milliseconds
				handler.postDelayed(this, 100);
			}
		}
	};

	private void updateProgressBar() {
		handler.postDelayed(mUpdateTimeTask, 100);
	}

	/**
	 * Seeks only while playing; the progress is in milliseconds because the max was set to the
	 * duration.
	 */
	private void seekChange(View v) {
		if (player.player.isPlaying()) {
			SeekBar sb = (SeekBar) v;
			player.player.seekTo(sb.getProgress());
		}
	}

	/**
	 * Reads the favourite flag and the rating for j, then shows them on the like icon and the
	 * rating bar. Boolean.parseBoolean gives true only for the text "true" in any case, so a
	 * missing or odd value shows as not favourite. If the rating fails to parse, setRate keeps its
	 * previous value.
	 */
	private void favouritewebservice(String name) {

		new AsyncTask<String, Void, Boolean>() {
			private String temprate;

			@Override
			protected Boolean doInBackground(String... url) {

				try {
					String request = "{userId:" + UserId
							+ ",songId:" + j + ",bitRate:" + setFlage + "}";
					serviceReply = webservice.invokeHelloWorldWS(request, "wsSongGetDataForUserGrid", "json");
				} catch (Exception ex) {

				}
				JSONObject json;
				try {
					json = new JSONObject(serviceReply);
					JSONArray jsonArray = json.getJSONArray("Result");
					JSONObject song = jsonArray.getJSONObject(0);
					favourite = song.getString("Favorite");
					result = Boolean.parseBoolean(favourite);
					temprate = song.getString("Rating");

					setRate = Float.parseFloat(temprate);
				} catch (Exception e) {
				}
				// The field result is returned and onPostExecute reads the field, so its value is
				// the last one set by any task.
				return result;
			}

			@Override
			protected void onPostExecute(Boolean string) {
				ratingBar.setRating(setRate);
				if (result == false) {
					like.setBackgroundResource(R.drawable.like_icon);
				} else {
					like.setBackgroundResource(R.drawable.like_icon_main);
				}

			}
		}.execute(null, null, null);

	}

	/**
	 * Marks j as a favourite for the user with flag true. Afterwards result is true only if the
	 * reply text is "true" in any case; a null reply gives false.
	 */
	private void AddSongFavouritewebservice(String name) {
		new AsyncTask<String, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(String... url) {

				try {
					String request = "{songId:" + j + ",userId:"
							+ UserId + ",flag:true}";

					serviceReply = webservice.invokeHelloWorldWS(
							request, "wsSongAddInFavouriteGrid", "json");
				} catch (Exception ex) {
				}
				try {
					result = Boolean.parseBoolean(serviceReply);
				} catch (Exception e) {

				}
				return result;

			}

			@Override
			protected void onPostExecute(Boolean string) {
				result = Boolean.parseBoolean(serviceReply);
			}
		}.execute(null, null, null);

	}

	/**
	 * Same request as AddSongFavouritewebservice with flag false; result is again taken from
	 * whether the reply text is "true".
	 */
	private void RemoveSongFavouritewebservice(String name) {
		new AsyncTask<String, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(String... url) {

				try {
					String request = "{songId:" + j + ",userId:"
							+ UserId + ",flag:false}";
					serviceReply = webservice.invokeHelloWorldWS(
							request, "wsSongAddInFavouriteGrid", "json");
				} catch (Exception ex) {
				}

				try {
					result = Boolean.parseBoolean(serviceReply);
				} catch (Exception e) {

				}

				return result;

			}

			@Override
			protected void onPostExecute(Boolean string) {
				result = Boolean.parseBoolean(serviceReply);
			}
		}.execute(null, null, null);

	}

	/**
	 * Uses the application context, which onCreate sets before any in-app callback can show a
	 * toast.
	 */
	public void showToast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	static final String TAG = "INAPPTESTING";

	private IabHelper inappBillingHelper;
	IabHelper mHelper;
	private String songName;
	private String composerId;
	private String composerName;
	private String songRating;
	private String picturePath;
	private String yearComposed;
	private String ringtonePath;
	private String lyricsId;
	private String pictureId;
	private String lyristId;
	private String songId;
	private String lyricsImagePath;
	private String genreId;
	private String singerName;
	public String fileName;
	private Uri RingtonePath;

	/**
	 * Purchase results go to the billing helper first, and only the results it does not handle
	 * reach the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}

		else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * The in-app listener callbacks below only report through a toast or console output; none of
	 * them changes player or ad state.
	 */
	@Override
	public void onInAppInitialiseError() {
		showToast("In App initialise Error.");
	}

	@Override
	public void onInAppInitialiseSuccess() {
		System.out.println("onInAppInitialiseSuccess");
	}

	@Override
	public void onQueryInventryCompleted() {
		System.out.println("onQueryInventryCompleted");
	}

	@Override
	public void onQueryInventryError(String message) {
		showToast("Querying Items Error.");
	}

	@Override
	public void onAlreadyPurchased(String inappItemID) {

		showToast("Item already Purchased.");

	}

	@Override
	public void onItemNotPurchased(String inappItemID) {
		System.out.println("onItemNotPurchased : " + inappItemID);
	}

	@Override
	public void onPurchaseSuccessfull(String inappItemID) {
		showToast("Purchase Successful");
	}

	@Override
	public void onPurchaseError(String inappItemID, String message) {
		showToast("Purchase Error");
	}

	/**
	 * Product ID passed to InAppPurchase in onCreate for the full-version purchase.
	 */
	static String SKU_INAPPITEM_ID = "aarti_sangrah_26feb";
	protected static final String URL_APP_LINK = "https://play.google.com/store/apps/details?id=com.obnetra.aartisangrah";
	protected static final String URL_mareapp = "https://play.google.com/store/search?q=obnetra&c=apps";

	/**
	 * Opens the system send action with a fixed text and the store link.
	 */
	public void tempDownload() {

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent
				.putExtra(
						Intent.EXTRA_TEXT,
						"Download the Best 50+ Nursery Rhymes ....\n " + URL_APP_LINK);
		sendIntent.setType("text/plain");
		startActivity(sendIntent);

	}

	/**
	 * Skips the download if Downloads/Songname.wav already exists, for example Downloads/X.wav.
	 * Otherwise it queues RingtonePath to that name over Wi-Fi or mobile data but not while
	 * roaming. A receiver on the application context waits for completion, so it can still fire
	 * after this screen closes.
	 */
	private void DownloadRingtone(String selectSongID2) {
		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root + "/Nursery Rhymes");
		myDir.mkdirs();
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		Download_Uri = RingtonePath;
		String downloadPath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS).toString();
		File ringtoneFile = new File(downloadPath + "/" + Songname + ".wav");
		if (ringtoneFile.exists()) {
			System.out.println("if");
			Toast.makeText(getApplicationContext(),
					" This Ringtone is Already Downloaded....",
					Toast.LENGTH_LONG).show();
		} else {
			System.out.println("else");
			DownloadManager.Request request = new DownloadManager.Request(
					Download_Uri);

			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
					| DownloadManager.Request.NETWORK_MOBILE);
			request.setAllowedOverRoaming(false);
			request.setTitle("Ringtone Download");
			request.setDescription("Android Data download using DownloadManager.");
			request.setDestinationInExternalPublicDir(
					Environment.DIRECTORY_DOWNLOADS, Songname + ".wav");
			// The queued download's ID is captured so that the receiver can ignore completion
			// broadcasts for other downloads.
			final long id = downloadManager.enqueue(request);
			// The ringtone is set once the download manager reports this file as arrived.
			getApplicationContext().registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					// The receiver unregisters itself only on its own download's broadcast, where
					// -1 is the default when the extra is missing. It sets the ringtone only if
					// the file is now present.
					if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == id) {
						getApplicationContext().unregisterReceiver(this);
						if (ringtoneFile.exists()) {
							setringtone(ringtoneFile);
						}
					}
				}
			}, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}

	}

	/**
	 * Adds a MediaStore audio row for the downloaded ringtoneFile, with fixed title, size, artist
	 * and duration values. It is flagged as ringtone, notification, alarm and music, and the new row
	 * becomes the default ringtone.
	 */
	private void setringtone(File ringtoneFile) {

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, "MySongtitle");
		values.put(MediaStore.MediaColumns.SIZE, 215454);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
		values.put(MediaStore.Audio.AudioColumns.ARTIST, "Madonna");
		values.put(MediaStore.Audio.AudioColumns.DURATION, 230);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);

		// The content URI chosen depends on whether the path is in internal or external storage.
		Uri uri = MediaStore.Audio.Media
				.getContentUriForPath(ringtoneFile.getAbsolutePath());

		Uri newUri = this.getContentResolver().insert(uri, values);

		RingtoneManager.setActualDefaultRingtoneUri(this,
				RingtoneManager.TYPE_RINGTONE, newUri);

	}

	/**
	 * Sent only for user changes on the rating bar, with ratedValue for the song in j; nothing is
	 * updated when the reply arrives.
	 */
	@SuppressLint("NewApi")
	private void rateingWebservice(String name) {

		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... url) {

				try {
					// The rating goes out as the float's text, for example 4 stars becomes "4.0".
					// The reply is stored in serviceReply and not used here.
					String request = "{songId:" + j + ",userId:"
							+ UserId + ",rating:" + ratedValue + "}";
					serviceReply = webservice.invokeHelloWorldWS(
							request, "wsSongAddRatingGrid", "json");
				} catch (Exception ex) {
				}

				return serviceReply;

			}

			@Override
			protected void onPostExecute(String url) {

			}
		}.execute(null, null, null);

	}

	@Override
	protected void onDestroy() {
		// The progress ticks hold this screen; the shared player may play on without it.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Checked by onCompletion; changed only by the repeat button, together with repeatFlag.
	 */
	private Boolean isRepeate = false;

	/**
	 * With repeat on, reloads the same j through the three loaders. Otherwise it resets the label,
	 * swaps in a fresh MediaPlayer and loads the next ID, clamped to the last one. For example,
	 * with 3 songs at pos 2, key 3 becomes 2, so the last song is reloaded.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {

		if (isRepeate) {
			player.player.setLooping(true);
			SettingBannerToPlayer("");
			playsongMainmethod("");
			favouritewebservice("");

		} else {
			double timeRemainin = 0;
			start_time.setText(String.format(
					"%02d:%02d ",
					TimeUnit.MILLISECONDS.toMinutes((long) timeRemainin),
					TimeUnit.MILLISECONDS.toSeconds((long) timeRemainin)
							- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
									.toMinutes((long) timeRemainin))));

			player.player.release();
			player.player = new MediaPlayer();
			int key = pos + 1;
			// Stay on the last song instead of running past the list
			if (key > list.size() - 1) {
				key = list.size() - 1;
			}
			j = list.get(key).toString();
			pos = key;
			songIndex = pos;

			SettingBannerToPlayer("");

			playsongMainmethod("");
			favouritewebservice("");
		}

	}
}
