/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView and
 * passes playback to a bound AudioService through play, pause, stop, next and previous intents.
 * The service reports back by local broadcasts, which AudioServiceReceiver turns into seek bar,
 * time, title and play/pause updates. PlaylistManagerReceiver swaps in playlists that
 * Audio545803_PlaylistManager loads, expands or saves in the background. Binding and receiver
 * registration happen in onStart and are undone in onStop, so the service reference and the
 * receivers are live only between those calls. Row context menus set a track as a ringtone,
 * notification or alarm sound once permissions allow, share it, drive the audio cache, or open a
 * track-info dialog filled by asynchronous metadata tasks. Shuffle and repeat modes are kept in
 * shared preferences and mirrored into both the activity's playlist and the service's playlist.
 */
package com.miritix.hlengiwemhlaba;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own transport buttons and as the row-click and
 * row-context-menu listener for the PlaylistAdapter it creates in refreshPlaylistView.
 */
public class Audio545803
	extends AndromoActivity
	implements View.OnClickListener, 
	           PlaylistAdapter.ItemClickListener,
	           PlaylistAdapter.ContextMenuListener
{
	/** Internal dialog id */
	static final int DIALOG_TRACK_INFO = 2;
	/** Internal dialog id */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/** Just a value to identify a permission request */
	private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
	/**
	 * Request codes 1 to 3 are the switch keys in setSoundWithPermission and
	 * onRequestPermissionsResult, and each maps to exactly one RingtoneManager sound type.
	 */
	private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND = 3;

	/** Just a value to identify a permission request */
	private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Obtained in onCreate; the three receivers below are registered on it in onStart and
	 * unregistered in onStop, and each field is nulled there so the next onStart registers a fresh
	 * receiver.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentResolver parentResolver =
			new AndromoActivity.ParentResolver();

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; the two sides must use
	 * the same constants or restored state is silently lost.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String KEY_REFRESH_ACTION_VISIBLE = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Stays -1 until onCreate resolves it through AppLabels; the share paths use it for the
	 * fallback text when no track description is available.
	 */
	int appLabelRes = -1;
	private int toolbarColor;

	/**
	 * Both fields hold -1 when no sound-setting request is pending; every path that ends or
	 * abandons a request sets both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private TextView trackTitleView;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	private static boolean initialized = true;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private Toast toast = null;

	/**
	 * Both start with the same value and are replaced by applyToolbarTheme; defaultColor tints the
	 * active controls and toolbarTint tints the inactive shuffle and repeat indicators.
	 */
	private int defaultColor = 0xDFFFFFFF;
	private int toolbarTint = 0xDFFFFFFF;

	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBinding marks a bindService
	 * call whose connection has not arrived yet, which stops onStart and playTrack from binding a
	 * second time in that gap.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Set only when cacheConnection connects; every cache operation below checks it for null and,
	 * when it is null, falls back to sending an intent to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioCacheStatusSource cacheObserver;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean shareActionEnabled = true;

	/**
	 * Flipped on each blinker tick, so currentTimeView alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean timeBlinkOn = false;
	private final Handler handler = new Handler();

	/**
	 * Runs on each Blinker tick; the null check covers ticks that arrive before the time view has
	 * been looked up or after onStop.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the menu item existed;
	 * onCreateOptionsMenu replays the request, and the value also survives recreation through the
	 * bundle.
	 */
	private boolean progressPending;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item entirely; it becomes true once the
	 * playlist turns out to be expandable from local files.
	 */
	private boolean needRefreshAction;

	private Playlist playlist;

	/**
	 * Holds the display rotation read at the end of onCreate, or -1 when no display was returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is cleared once it
	 * has been handled in onServiceConnected or refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;
 
	// Used only when showing track info
	boolean showingTrackInfo;

	/**
	 * Builds share text for one item. Example: title "Song", album "A", no artist, year "2001"
	 * gives "Song (A, 2001)", followed by a space and the URI when the item is shareable. An item
	 * with no title falls back to its URI, and the result is always wrapped in the listening_to
	 * string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesised details are added only when at least one of album, artist or
				// year is non-empty, and they are joined by ", " in that fixed order.
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				if (item.isShareable()) {
					description = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					description = title;
				}
			} else {
				// An untitled item is described by its URI alone, whether or not it is shareable;
				// a null item or an empty URI leaves the description empty.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Stores the request code and track index so they outlive the permission dialog, because the result
	 * callbacks only get the request code back.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		// Saved before any branch runs, because the rationale dialog and
		// onRequestPermissionsResult both read these fields rather than the parameters.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int hasPermission = ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Only WRITE_EXTERNAL_STORAGE is checked here; the write-settings permission is handled
		// beforehand by canWriteSettings and requestWriteSettingsPermission.
		if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When the platform asks for a rationale, the request is made only after the user
			// accepts the confirm dialog; declining it or cancelling it clears the pending
			// request.
			if (showRationale) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the pendingRequestCode field, which was set from
									// requestCode a moment earlier, so onRequestPermissionsResult
									// receives the same code.
									ActivityCompat.requestPermissions(Audio545803.this,
											new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE
											}, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// The result arrives in onRequestPermissionsResult, which applies the sound to
				// pendingTrackIndex.
				ActivityCompat.requestPermissions(Audio545803.this,
						new String[] {
							Manifest.permission.WRITE_EXTERNAL_STORAGE
						}, requestCode);
			}
		} else {
			// With the permission already granted, the sound is applied at once; an unknown
			// request code falls through and does nothing before the pending state is cleared.
			switch (requestCode) {
			case PERMISSION_REQUEST_CODE_RINGTONE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_CODE_ALARM_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Runs once the bind from onStart or playTrack connects, and reconciles the service's playlist
	 * with this screen's playlist before any auto-play starts.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder and its service reference is unwrapped; the
			// result can be null, which is why the later steps check audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			updateSeekBar();

			// Resume blinking if this playlist's playback is paused
			if (audioService != null && isPlayingPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// An idle service with no playlist, or an empty one, takes this playlist. A service
			// already holding the same playlist is adopted instead, so the adapter and the service
			// share one instance and its current index.
			if (playlist != null && audioService != null) {
				Playlist playing = audioService.getPlaylist();
				if (playing == null || playing.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(playing)) {
					playlist = playing;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playing);
					}
				}
				// An explicit track from the launch intent wins over the generic pending
				// auto-play, which always starts at index 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Shuffle and repeat icons are refreshed last, because getShuffleMode and
			// getRepeatMode may fall back to the service's modes, which are only available once it
			// is connected.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service selects the shared cache file and then merges this
	 * screen's own cache file into it; the merged file is named by mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheServiceBound = true;
			audioCacheService.select("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio545803_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Asks Audio545803_PlaylistManager to read the saved JSON playlist. The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent intent = new Intent("com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.action.LOAD",
				null, this, Audio545803_PlaylistManager.class);
		intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILENAME", "Audio545803_playlist.json");
		// onCreate passes one day normally and 0 while a track-info dialog is showing or pending;
		// onRestart always passes one day.
		intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Item whose info is being fetched. It is saved in the bundle so a recreated screen can
	 * restart the fetch, and it is cleared when the info dialog is shown or the fetch is
	 * cancelled.
	 */
	AudioItem pendingTrackItem;

	// For getting track info
	InfoTask pendingTask;

	/** Receives the stream metadata of a live track */
	public class TrackDownloadListener implements MetadataFetchTask.LoaderListener {
		private Audio545803 activity;
		private AudioItem item;

		public TrackDownloadListener(Audio545803 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		public void onMetadataLoaded(StreamMetadata metadata) {
			activity.showTrackInfo(item, metadata);
		}

		/**
		 * Failure codes -3 and -1 record the URI, so the next info request for the same stream
		 * skips the network fetch and shows empty stream info; any other code leaves
		 * lastBadStreamUri as it was.
		 */
		public void onFailure(String uri, int code) {
			if (code == -3 || code == -1) {
				activity.lastBadStreamUri = uri;
			}
		}
	}

	/**
	 * Declared volatile so that a value written on another thread is seen by the main thread when
	 * it reads it in isDifferentFromLastBad; it is also kept across recreation in the bundle.
	 */
	volatile String lastBadStreamUri;

	/**
	 * Fills the trackInfo fields that onPrepareDialog renders for a live stream; artist, album and
	 * year are blanked so their rows are hidden.
	 */
	private void fillStreamInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcastText;
		// The comparison with StreamMetadata.empty() is by identity, so only that sentinel object,
		// or null, takes the title-only branch.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a stream name the title becomes the item title, a blank line and then the name;
			// with an empty name only the item title is used.
			trackInfoTitle = metadata.getName().length() > 0 ?
					item.title + lineSeparator +
							lineSeparator +
							metadata.getName() : item.title;
			int stringId;
			if (metadata.online != 0) {
				stringId = R.string.metadata_status_online;
			} else {
				stringId = R.string.metadata_status_offline;
			}
			// Builds one line each for online status, current and unique listeners, peak, maximum
			// and bitrate, separated by the platform line separator.
			shoutcastText = getString(stringId) + lineSeparator +
					getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners) +
							lineSeparator +
							getString(R.string.metadata_peak_listeners, 
									metadata.peakListeners) +
									lineSeparator +
									getString(R.string.metadata_max_listeners, metadata.maxListeners) +
									lineSeparator +
									getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from the metadata task's callback, so the dialog work is posted to handler,
	 * which was created with the activity on the main thread; the pending fields are cleared first
	 * so nothing treats the fetch as still running.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// The progress dialog is removed rather than dismissed, so the next showDialog call
			// builds it again and onPrepareDialog starts a new fetch.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillStreamInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * True when the URI is non-null and differs from lastBadStreamUri; such a URI gets a fresh metadata
	 * fetch.
	 */
	private boolean isDifferentFromLastBad(String uriString) {
		return uriString != null && !uriString.equals(lastBadStreamUri);
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and a file exists at the
	 * location getItemPath maps it to.
	 */
	private boolean isCacheFilePresent(String path) {
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(audioCacheService.getItemPath(path)).exists();
	}

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * SHUFFLE is tinted with defaultColor and every other mode with toolbarTint, so on and off are
	 * told apart by tint; the image is reset to the standard shuffle icon for the non-shuffle
	 * cases.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, shuffling it when SHUFFLE is chosen, and then
	 * to the service's playlist, before saving the choice and optionally showing a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ?
				audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			// The service's playlist is shuffled only when sameContent reports no match with the
			// activity's playlist, or when there is no activity playlist; a matching one takes the
			// mode without a second shuffle.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ?
							!audioPlaylist.sameContent(playlist) : true)) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// The choice is stored under PLAYLIST_MODE; loadShuffleMode reads it back, and
		// getShuffleMode prefers it over the playlist's and the service's modes.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after this one
				// already sees the new mode.
				editor.commit();
			}
		}
		// Menu paths pass null so the change is silent; the toolbar indicator passes a message so
		// a tap gives feedback.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain repeat icon tinted with toolbarTint; ONE_TRACK and ALL_TRACKS use
	 * defaultColor, with ONE_TRACK showing the repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				break;
			// Both setColorFilter calls run, and the second, defaultColor with SRC_IN, is the
			// filter left in effect.
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service receives the mode through its setter, while the activity's playlist has its
	 * field set directly; the choice is then stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same listener is wired to both buttons, so callers must switch on BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE; back or outside-touch goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener positiveListener, 
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, positiveListener)
		.setNegativeButton(android.R.string.cancel, positiveListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playback is running and the
	 * service's playlist is this screen's playlist, so another screen's playback leaves play
	 * visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!isPlaying) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The view is looked up lazily and cached; onStop does not clear this cache, unlike
	 * trackTitleView and seekBar.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Shown before the storage-permission step when the app may not change system settings; the
	 * user's choice returns through onActivityResult with PERMISSION_REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Points the settings screen at this package so the user lands directly on its
					// write-settings toggle.
					intent.setData(Uri.parse("package:com.miritix.hlengiwemhlaba"));
					startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping the track it is
	 * currently playing selected. In the shown callers the playlist field already holds
	 * newPlaylist when this runs.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist playing = audioService.getPlaylist();
			if (playing != null) {
				// Called on Playlist before any comparison; the isEqualTo, isSameAs and index
				// lookups below are all Playlist methods.
				Playlist.prepare();
				// When the service's playlist isEqualTo the playlist field, the index copying is
				// skipped and only the playback state and the hand-over happen.
				if (!playing.isEqualTo(playlist)) {
					// A service that is playing some other playlist is left alone, and the method
					// returns without handing anything over.
					if (!playing.isSameAs(newPlaylist)) {
						return;
					}
					// The service playlist's own index is trusted only if its item is the same
					// track as the service's current item; otherwise the current item is searched
					// for in the new playlist, first as an item and then by URI.
					int index = playing.currentIndex();
					if (index == -1 || !AudioItem.isSameTrack(
							playing.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, from no current item or no match, is rejected by
					// isValidIndex, leaving the new playlist's own current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached even when the service has no playlist; in that case the new playlist is
			// handed over without any index or state copied.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is created and reused, so a new message replaces the one on screen instead of
	 * queueing behind it; empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void applyToolbarTheme(int color) {
		// -1 means no color was given, so the color comes from the toolbar theme; if that theme is
		// missing, defaultColor keeps its earlier value.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.themeColor(ThemeUtils.themeStyle(this, toolbarTheme));
				defaultColor = color;
			}
		} else {
			defaultColor = color;
		}
		// toolbarTint starts equal to defaultColor and becomes a blend of the toolbar theme style
		// and defaultColor when that theme resolves.
		toolbarTint = defaultColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarTint = ThemeUtils.blendColor(ThemeUtils.themeStyle(this, toolbarTheme), defaultColor);
		}
		// Transport buttons, title and time texts are tinted with defaultColor; the shuffle and
		// repeat indicators take toolbarTint, matching their inactive state in the update methods.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(defaultColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(defaultColor);
		}
		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicator =
				(ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		indicator =
				(ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(defaultColor);
		}
	}

	/**
	 * Below API 23 there is no user-granted write-settings switch, so true is returned.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
	}

	/**
	 * A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false, which hides
	 * the ringtone menu item and blocks setting a ringtone.
	 */
	private boolean isCellularPhone() {
		TelephonyManager telMan = (TelephonyManager)getSystemService(
				TELEPHONY_SERVICE);
		return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks run in a fixed order, each ending in its own toast: external storage mounted,
	 * playlist present, valid position, not a live stream, and for ringtones a phone device. Only
	 * then is SetRingtoneService started.
	 */
	private void setAsSound(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ?
						playlist.getItem(position) : null;
				if (item != null) {
					// Live streams have no file to copy, so all three sound types refuse them with
					// a message naming the type.
					if (item.mediaType.isLive()) {
						String typeName = getTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream,
								typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (isCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// The service receives the item, the playlist folder and the sound type;
						// its result is broadcast as RINGTONE_SET or ERROR to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.miritix.hlengiwemhlaba.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.miritix.hlengiwemhlaba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.miritix.hlengiwemhlaba.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else { // We're on a Wi-Fi phone and we're trying to set a ringtone
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String type = getTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True only for MEDIA_MOUNTED; read-only and other states count as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor first so the adapter highlights the row, then starts the service
	 * with TRACK_INDEX. Nothing is sent when the adapter has no item at that position or the
	 * service is not connected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();

		AudioItem item = adapter != null ?
				adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			// The service is handed this playlist before the play intent, so TRACK_INDEX refers to
			// a position in this playlist.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.playAction(), 
					null, this, audioService.getClass());
			intent.putExtra("com.miritix.hlengiwemhlaba.extra.TRACK_INDEX", position);

			startService(intent);

			// Clearing the cached title view makes updateSeekBar treat the title as unset and load
			// the service's new track title into it.
			trackTitleView = null;

			// If the service is not bound yet, it is bound with the play intent and the seek bar
			// is brought up to date in onServiceConnected; otherwise it is updated now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display strings; any other value throws
	 * IllegalArgumentException, and the callers here only pass those three.
	 */
	private String getTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " +
					String.valueOf(ringtoneType));
		}
		return getString(id);
	}

	/**
	 * Last title text shown; it is saved in the bundle and compared with the no_track string to
	 * decide whether the title may be replaced or blanked.
	 */
	private String statusText;

	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from the bundled track resources. An empty playlist with the current
	 * modes is registered with the manager first, then EXPAND is sent with the resource array ids,
	 * and the result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio545803_PlaylistManager.class);

		// Create initial playlist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Path, expand mode and playlist id here match the built-in playlist made in onCreate, so
		// the expanded playlist is identified the same way.
		builder.path = "Audio545803/playlist_3";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		// Must happen before startService, because the manager works on the playlist registered
		// here.
		Audio545803_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio545803_track_files);
		intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio545803_track_titles);
		intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio545803_track_descriptions);
		intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio545803_track_types);
		intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILENAME", "Audio545803_playlist.json");
		// Asks the manager to write the expanded playlist to the JSON file, so later loads can use
		// it.
		intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the spinner now, or records the request if the menu is not built yet;
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the adapter on first use and later swaps the playlist into it, then restores the
	 * saved scroll position and handles any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio545803));
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scroll position is restored on every refresh, so a reloaded or expanded playlist opens
		// where the user left it.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playmatch = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts a track only if the service is preparing, or if it is paused on
				// a different playlist; a service playing or paused on this same playlist is left
				// alone.
				if (audioService.isPreparing() ||
						(audioService.isPaused() && !playmatch)) {
					playTrack(autoPlayTrack);
				}
				// The explicit track is cleared whether or not it was played, so it is never
				// applied twice.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playmatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() ||
						(audioService.isPaused() && !playmatch)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, the method returns before clearing autoPlayPending.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * True when the bundled track list contains local files, which decides whether the playlist is
	 * loaded, expanded and saved through the manager or built directly from resources.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;

	/**
	 * Named preferences file, separate from the per-activity getPreferences store that holds the
	 * list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.miritix.hlengiwemhlaba.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stored preferences win; the playlist's mode, then the service's, then OFF apply only if
	 * getPrefs returns null, since loadRepeatMode otherwise defaults to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Check preferences first
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Check preferences first
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * A missing key gives OFF; a stored name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
	 * was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Runs from onPause and before a refresh. NO_POSITION, which means no row is fully visible, is
	 * stored as 0, and the playlist's playback state and current index are stored alongside it.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", 
								playlist.playbackState.name());
						editor.putInt("currentTrack", 
								playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Looks up the seek bar if it is not cached, zeroes it and resets the time text to "0:00".
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Forces the time view back to visible after stopping, so blinking never leaves it hidden;
	 * without a time view nothing is stopped.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the modes through the same preference-first lookup as the menus, so icons and menu
	 * checks agree.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Negative positions are ignored; a row tap otherwise plays that row through playTrack.
	 */
	@Override
	public final void onRowClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu item id is the row position and the group id selects the action, which is how
	 * onContextItemSelected recovers both from the chosen item.
	 */
	@Override
	public final void onRowContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item; an empty row keeps the
				// generic header and still gets the sound and share entries.
				menu.add(6, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both its enable flag and a phone device; the other entries
			// depend only on their flags.
			if (ringtoneMenuEnabled && isCellularPhone()) {
				menu.add(1, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio545803_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Delegates to the shared resolver with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Intentionally overrides the inherited hook with an empty body, so leaving the screen by the
	 * home key triggers nothing here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Resumes a sound-setting request after the user returns from the write-settings screen; the
	 * result code is not used, only whether canWriteSettings is now true.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERMISSION_REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Continues into the storage-permission step with the saved request, provided both
				// saved values are set.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Looks the seek bar up again each time, because onStop clears it. When the service plays this
	 * playlist, the bar shows its position and duration; otherwise it is disabled and the screen
	 * shows no track.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Both branches need audioService and this playlist to be the one in the service;
			// another screen's playback puts this screen into the idle branch.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is loaded only when the title view is not cached, no
					// status text exists, or the status is no_track, so an error message or stream
					// text is not overwritten.
					if (trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					String text;
					// A position of -1 means the service has none, so the bar and text read 0 and
					// "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);

					position = audioService.getDuration();
					if (position != -1) {
						text = TimeFormatter.format(position);
					} else {
						text = "0:00";
					}
					setTotalTimeText(text);

					// Starts the one-second progressUpdater chain; it ends by itself once playback
					// stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek; progress changes made by the code itself come with
				// fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// The time text follows the drag even when the service is not on this
						// playlist; only the seekTo call requires the playlist to match.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// The play/pause state is refreshed from the service on every update.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Idle state: the bar is disabled at 0, both times read "0:00", the title is set
				// to no_track, blinking stops and the rows are redrawn to drop any playing
				// highlight.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				// Indicate no time
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Each group id maps to one action on the row whose position is the item id. Handled groups
	 * return true; an unknown group or an id of -1 goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			// Group 6 only records the item and shows the progress dialog; onPrepareDialog starts
			// the actual fetch.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						this.pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 1:
				if (ringtoneMenuEnabled) {
					// Without write-settings access the user is sent to system settings first, and
					// onActivityResult continues with the storage-permission step.
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_REQUEST_CODE_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, position);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, position);
					}
				}
				break;
			// Group 4 shares the row's description as plain text; when that text is empty, the app
			// label wrapped in listening_to is used instead.
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = describeItem(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppLabels.getLabel(this, appLabelRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Group 11 downloads a non-live, downloadable track and plays it afterwards. The play
			// intent is wrapped in a PendingIntent and handed to the cache service, either
			// directly or inside a DOWNLOAD intent.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLive()) {
						// Each PendingIntent gets its own request code from IdGenerator, so two
						// downloads do not share one PendingIntent and carry each other's extras.
						int requestId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						// The play intent names the track index, player type 0, the playlist id
						// and the manager's action prefix, so AudioService can start the track
						// after the download completes.
						Intent playIntent = new Intent("com.miritix.hlengiwemhlaba.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.miritix.hlengiwemhlaba.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.miritix.hlengiwemhlaba.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.miritix.hlengiwemhlaba.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.miritix.hlengiwemhlaba.extra.PLAYLIST_MANAGER_PREFIX",
								Audio545803_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.miritix.hlengiwemhlaba.extra.TITLE", title);
						}
						// A separate PendingIntent for a LOAD of the saved playlist is included,
						// so the service can reload the playlist file.
						Intent loadIntent = Audio545803_PlaylistManager.createLoadIntent(this,
								"Audio545803_playlist.json");
						playIntent.putExtra("com.miritix.hlengiwemhlaba.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						if (autoplayIntent != null) {
							// Uses the bound cache service when available; otherwise the same
							// request is sent as an intent, which starts the service if needed.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.miritix.hlengiwemhlaba.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.miritix.hlengiwemhlaba.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.miritix.hlengiwemhlaba.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.miritix.hlengiwemhlaba.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Group 12 downloads without auto-play, for the same non-live, downloadable items as
			// group 11.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLive()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.miritix.hlengiwemhlaba.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.miritix.hlengiwemhlaba.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.miritix.hlengiwemhlaba.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
			// Group 13 cancels a download only through a bound cache service; without a binding
			// nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both just play the row, like a row tap.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause (16) and stop (17) act only when the service is on this playlist and
			// canControlCacheItem allows the row, so another screen's playback is never paused or
			// stopped from here.
			case 16:
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.canControlCacheItem(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.canControlCacheItem(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
				}
				break;
			// Group 18 resets the row's saved position to 0. When the service plays this row, it
			// also seeks to 0. Rows are redrawn only if some state was actually cleared.
			case 18:
				if (audioService != null && playlist != null) {
					boolean stateCleared = false;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.canControlCacheItem(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemNumber(playlist.uriAt(position), 0);
						}
						stateCleared = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemNumber(playlist.uriAt(position), 0);
						stateCleared = true;
					}
					if (stateCleared) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Group 19 deletes the cached file through the bound service or, without a binding,
			// through a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.miritix.hlengiwemhlaba.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.miritix.hlengiwemhlaba.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the controls, restores saved state, then either loads or expands the playlist through
	 * the manager or builds it from resources at once; the toolbar is themed last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio545803_activity_title);

		// The music controls are inflated from a stub; setting NO_ID keeps the stub's own id on
		// the inflated layout, which onToolbarSwatchReady relies on to find the controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.stop);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The recycler view is used unchecked here and by later methods, so the layout must
		// provide it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelRes == -1) {
			appLabelRes = AppLabels.getLabelRes(this);
		}
		boolean trackInfoPending = false;
		// A pending info item counts as a pending dialog even if no dialog was showing, which
		// changes the load age passed below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			this.showingTrackInfo = trackInfoPending;
			lastBadStreamUri = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			// The restored status text is shown at once, so the title does not flash no_track
			// before the service reconnects.
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean(KEY_PROGRESS_PENDING);
			needRefreshAction = savedInstanceState.getBoolean(KEY_REFRESH_ACTION_VISIBLE);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// An AutoPlayTrack extra picks the track to start once the service and playlist are
			// ready; without it the value is -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Reset on every creation, so only AutoPlayTrack can request playback here.
		autoPlayPending = false;

		// If the manager is already loading or expanding, its broadcast will deliver the playlist,
		// so nothing new is started.
		if (!Audio545803_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if the playlist is expandable
			playlistExpandable = Playlist.hasLocalFiles(this,
					R.array.Audio545803_track_types,
					R.array.Audio545803_track_files);
			if (playlistExpandable) {
				// An expandable playlist comes from disk through the manager; a day-old limit is
				// used unless a track-info dialog is involved, in which case 0 is passed.
				needRefreshAction = true;
				// Try to load playlist from disk
				loadPlaylist(!this.showingTrackInfo && !trackInfoPending ?
						DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Just use built-in playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Without local files the playlist is built straight from the resource arrays and
				// shown at once, with no manager round trip.
				builder.path = "Audio545803/playlist_3";
				builder = builder.withResources(this,
						R.array.Audio545803_track_files,
						R.array.Audio545803_track_titles,
						R.array.Audio545803_track_descriptions,
						R.array.Audio545803_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start while the manager is busy, the expandable flag is worked out again;
			// after recreation the restored bundle values are kept.
			if (savedInstanceState == null) {
				// Check if the playlist is expandable
				needRefreshAction = playlistExpandable = Playlist.hasLocalFiles(this,
						R.array.Audio545803_track_types,
						R.array.Audio545803_track_files);
			}
			// An expansion already running when the screen is created brings back its spinner.
			if (Audio545803_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The window manager is assumed present; only the returned display is null-checked.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarTheme(-1);
	}

	/**
	 * Registered in onStart. Every broadcast is ignored unless the service is playing this
	 * screen's playlist, so another screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.miritix.hlengiwemhlaba.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
						intent.getStringExtra("com.miritix.hlengiwemhlaba.extra.STATE");
				intent.getIntExtra("com.miritix.hlengiwemhlaba.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateName);
				// Preparing and Playing show pause and stop blinking; Stopped resets the bar and
				// blanks a real title; Paused shows play and blinks the time. The list is redrawn
				// after every state change.
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// A no_track status is kept as it is, while any other text is blanked, so a
					// stopped service leaves no stale title.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.miritix.hlengiwemhlaba.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only once the seek bar has been looked up.
				if (seekBar != null) {
					int position =
							intent.getIntExtra("com.miritix.hlengiwemhlaba.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.miritix.hlengiwemhlaba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text =
						intent.getStringExtra("com.miritix.hlengiwemhlaba.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track. A non-empty one is blanked when the
				// service is stopped and a real title is already shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getPlaybackState() ==
							AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.miritix.hlengiwemhlaba.broadcast.ERROR".equals(action)) {
				String message =
						intent.getStringExtra("com.miritix.hlengiwemhlaba.extra.ERROR_MESSAGE");
				// Error text replaces the title; a null message is ignored.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * True only when the service is connected, a playlist exists and the service's playlist
	 * isSameAs it; most controls use this to decide whether the service is acting for this screen.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Reconciles cache records for every playlist item with the files on disk and the service's
	 * playback state off the main thread, and returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; every step reads the playlist and services through it.
		 */
		Audio545803 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Two network flags drive the pass: whether caching is enabled, and whether
				// NetworkUtils.isCellularConnected reports true, which lets queued items start
				// downloading.
				boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				boolean autoDownload = NetworkUtils.isCellularConnected();
				if (activity.audioService != null) {
					// The current item counts only when the service plays this playlist; otherwise
					// the empty item is used, so no playlist item matches it.
					boolean matching = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = matching ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// Each iteration checks isCancelled, so onStop's cancel ends the loop at the
					// next item.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean audioMatching = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem citem =
										activity.audioCacheService.getCacheItem(uri);
								// A pinned item loses its pin when caching is off or its file is
								// gone. A downloaded, unpinned item is pinned if its file is
								// present, and otherwise reset to NONE.
								if (citem.pinned) {
									if (!(cacheEnabled && activity.isCacheFilePresent(citem.path))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCacheFilePresent(citem.path)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Reads citem.state after the state updates above have run.
								CacheItem.CacheState state = citem.state;
								// Queued items start downloading only when autoDownload is true
								// and the item is downloadable and not live. Items still marked
								// playing or streaming, but not the current track, become STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.mediaType.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!matching || !audioMatching)) {
									activity.audioCacheService.setItemState(uri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item takes STREAMING or PLAYING from the service, or
							// PAUSED. A service that is neither playing nor paused leaves it
							// untouched, through continue.
							if (matching && audioMatching) {
								CacheItem.CacheState cstate;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cstate = CacheItem.CacheState.STREAMING;
									} else {
										cstate = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									cstate = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemState(uri, cstate);
								changed = true;
							}
						}
					}
				} else {
					// Without a connected service only the pin and file checks run, with no
					// playback states.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (activity.audioCacheService.hasItem(path)) {
								CacheItem citem =
										activity.audioCacheService.getCacheItem(path);
								if (citem.pinned) {
									if (!(cacheEnabled && activity.isCacheFilePresent(citem.path))) {
										activity.audioCacheService.setItemFlag(path, false);
										changed = true;
									}
								} else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCacheFilePresent(citem.path)) {
										activity.audioCacheService.setItemFlag(path, true);
									} else {
										activity.audioCacheService.setItemState(path,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only if the task finished uncancelled and changed at least one
		 * record.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.miritix.hlengiwemhlaba.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.miritix.hlengiwemhlaba.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the manager's load, expand, save and error broadcasts. A loaded or expanded
	 * playlist replaces the activity's playlist while keeping the user's current shuffle and
	 * repeat modes.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out from the old playlist before it is replaced. It is false when there
				// is no service or when the service holds a different playlist; a service with no
				// playlist counts as matching.
				boolean matching = true;
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)) {
					matching = false;
				}
				// Modes are read before the swap, so the preference or old-playlist values carry
				// over to the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio545803_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Called after the field has been reassigned, so syncPlaylistWithService
					// compares the service's playlist with the new one.
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateIndicators();
					// The loaded playlist is saved back at once, through the same SAVE path onStop
					// uses.
					savePlaylist();
					// Only a service that was on this screen's playlist, or on none, is switched
					// to the new instance.
					if (matching) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					// Resumes the paused-time blink that a recreated screen would otherwise lose.
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the bundled resources.
				expandPlaylist();
			} else if ("com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Follows the same steps as the load branch except that no save is sent, since
				// expandPlaylist already asked the manager to save after expanding; the spinner is
				// then hidden.
				boolean matching = true;
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)) {
					matching = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio545803_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateIndicators();
					if (matching) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status string that is not a PlaylistStatus name; only
					// ERROR_EXPANDING is acted on, by hiding the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Play, pause and stop go to the service only when it is bound, and prev and next fall back to
	 * moving the local playlist cursor. Shuffle toggles between its two modes, and repeat cycles
	 * OFF to ONE_TRACK to ALL_TRACKS to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands this playlist to the service and starts its current index, or 0 when
			// there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.playAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.miritix.hlengiwemhlaba.extra.TRACK_INDEX",
							playlist != null ? playlist.currentIndex() : 0);
					intent.putExtra("com.miritix.hlengiwemhlaba.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.pauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.stopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is not on this playlist, prev and next only move the playlist's
				// own cursor and redraw the highlight; nothing starts playing.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.previousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// A manual advance; Playlist.advance takes the reason as its argument.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles from the preference-first mode, so the icon and the menu check stay in
				// step with what is stored.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Updates the bar and time once and posts itself again one second later while the service is
	 * playing; once playback stops the chain ends, and updateSeekBar starts a new one.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(position);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					// Rescheduling checks isPlaying each time, so a paused or stopped service
					// stops the updates within a second.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Binds the service and registers the three receivers, undone in onStop, then refreshes the
	 * seek bar for whatever the service is doing.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackMode(this);
		// Binding starts only when neither bound nor already binding, so repeated starts before
		// the connection arrives do not bind twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Ensure service is running
			Intent intent = new Intent("com.miritix.hlengiwemhlaba.audio.action.START",
					null, this, AudioService.class); 
			intent.putExtra("com.miritix.hlengiwemhlaba.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running, and the START action
			// travels with the bind intent.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if its field is null; onStop unregisters it and nulls
		// the field, so registrations always come in pairs.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.miritix.hlengiwemhlaba.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.miritix.hlengiwemhlaba.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.miritix.hlengiwemhlaba.broadcast.POSITION_CHANGED");
			filter.addAction(
					"com.miritix.hlengiwemhlaba.broadcast.TRACK_CHANGED");
			filter.addAction(
					"com.miritix.hlengiwemhlaba.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.miritix.hlengiwemhlaba.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
					"com.miritix.hlengiwemhlaba.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Runs before the service has connected after a fresh bind, so it may show the idle state
		// until onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list position on every pause, so restoreListPosition finds it after a stop or a
	 * recreation.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Undoes everything onStart set up, saves an expandable playlist when the manager is idle,
	 * stops the cache pass and drops the cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The save is skipped while the manager is saving or expanding, since that work will save
		// the playlist itself.
		if (playlistExpandable && !Audio545803_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even while a bind is still pending, because bindService was already called and
		// must be matched by unbindService.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached title view and seek bar are dropped here and looked up again on return.
		trackTitleView = null;
		seekBar = null;
		// A spinner still showing is collapsed and any pending request is dropped, so it does not
		// reappear after the stop.
		hideRefreshAction();
	}

	/**
	 * Cancels any running track-info fetch and drops the service reference before the activity is
	 * torn down.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * On return to an expandable playlist, the manager's stored status decides whether to expand
	 * again or to load the saved file.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio545803_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int defaultBackground, int swatchAccent) {
		// A background of -1 means no toolbar colour was found, so the controls keep their
		// background; the accent is passed on and applyToolbarTheme handles -1 as well.
		if (defaultBackground != -1) {
			toolbarColor = defaultBackground;
			LinearLayout controls = (LinearLayout)findViewById(
					R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(swatchAccent);
	}

	/**
	 * Inflates the options menu, pins share as an always-visible action, and keeps the refresh
	 * item only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now that refreshMenuItem is
			// set.
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Collapses the refresh item's action view and drops any pending spinner request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Expands the refresh item's action view as the spinner; without a menu item, progressPending
	 * records the request for onCreateOptionsMenu to replay.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Items that are not handled here fall through to super. The shuffle items change the mode but
	 * leave handled false, so super also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// The list position is saved before expanding, so the rebuilt list can scroll back to it.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.stopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// Prefers the service's current track, with its title and its URI when shareable;
		// otherwise the activity playlist's current item is described; otherwise the app label is
		// used.
		case R.id.share:
			String description = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareable()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += currentItem.uri;
				}
			} else if (playlist != null && playlist.currentIndex() != -1) {
				description = describeItem(playlist.current());
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to,
						AppLabels.getLabel(this, appLabelRes));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Handles only the three sound request codes and applies the saved track index once storage
	 * access is granted; the pending request is cleared on every path, including denial and
	 * unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_CODE_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The track index holds the playlist position recorded by setSoundWithPermission.
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_CODE_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Marks that the activity is being kept through a configuration change; onPause sets the flag
	 * back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending info item, the last failed stream, the dialog contents and its scroll
	 * offset, the spinner flags and the status text for onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrackItem != null) {
			bundle.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}
		bundle.putString(KEY_LAST_BAD_HTML, lastBadStreamUri);
		bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view, so the track-info dialog reopens at
		// the same place.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean(KEY_PROGRESS_PENDING, progressPending);
		bundle.putBoolean(KEY_REFRESH_ACTION_VISIBLE, needRefreshAction);
		bundle.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		bundle.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Checks the submenu entries that match the current preference-first shuffle and repeat modes;
	 * ALL_TRACKS and ONE_TRACK have their own ids and every other mode checks repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int idForMode = 
						mode == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem(idForMode);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int idForMode = R.id.repeat_mode_off;
				switch (mode) {
				case ALL_TRACKS:
					idForMode = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					idForMode = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				MenuItem menuItem = subMenu.findItem(idForMode);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Registers the activity's playlist with the manager and then sends SAVE; the playlist must be
	 * registered first because the manager saves the one it holds, with a PLAYLIST_SAVED broadcast
	 * to follow.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.action.SAVE",
				null, this, Audio545803_PlaylistManager.class);
		intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILENAME",
				"Audio545803_playlist.json");
		Audio545803_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Receives file tag data for a local or asset track; null data falls back to a live-stream
	 * metadata fetch through metadataError.
	 */
	private class TrackInfoCallback implements TrackInfoListener {
		private Audio545803 activity;
		private AudioItem item;

		public TrackInfoCallback(Audio545803 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;		
		}

		/**
		 * Fills artist, album and year from the tags and clears the stream text, then shows the
		 * dialog from the main thread through handler.
		 */
		public void onTrackInfo(TrackInfo data) {
			if (data == null) {
				metadataError();
				return;
			}
			trackInfoTitle = item.title;
			trackInfoAlbum = data.album;
			trackInfoArtist = data.artist;
			trackInfoYear = data.year;
			trackInfoShoutcast = "";
			trackInfoDescription = item.description;
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						pendingTrackItem = null;
						pendingTask = null;
						showDialog(DIALOG_TRACK_INFO);
					}
				});
			}
		}

		/**
		 * Clears the pending fetch and posts a ShowTrackInfoRunnable, which tries stream metadata
		 * for the same item.
		 */
		public void metadataError() {
			pendingTrackItem = null;
			pendingTask = null;
			if (handler != null) {
				handler.post(new ShowTrackInfoRunnable(this.activity, this.item));
			}
		}
	}

	// This is only called if there was an error getting the audio metadata
	static final class ShowTrackInfoRunnable implements Runnable {
		private Audio545803 activity;
		private AudioItem trackItem;

		public ShowTrackInfoRunnable(Audio545803 activity, AudioItem item) {
			this.activity = activity;
			this.trackItem = item;
		}

		/**
		 * Removes the progress dialog, then either starts a stream metadata fetch or, for the last
		 * failed URI, shows the dialog with empty stream info straight away.
		 */
		@Override
		public final void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			if (activity.isDifferentFromLastBad(trackItem.uri)) {
				activity.pendingTrackItem = trackItem;
				// The listener is an inner class, so it is created through the activity instance
				// that this static runnable holds.
				TrackDownloadListener listener =
						activity.new TrackDownloadListener(activity, trackItem);
				MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
				activity.pendingTask = fetchTask;
				fetchTask.execute(new String[] { trackItem.uri });
			} else {
				activity.showTrackInfo(trackItem, StreamMetadata.empty());
			}
		}
	}

	/**
	 * Only removes the progress dialog; posted when the info dialog was opened with no pending
	 * item.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		private Audio545803 activity;

		public TrackInfoErrorRunnable(Audio545803 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
		}
	}

	// Used only when showing track info
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog; it is reset to 0 for new info and restored from
	 * the bundle, and applied once the dialog has laid out.
	 */
	int trackInfoScrollY;

	/**
	 * Runs each time one of the two dialogs is shown. For track info it fills the view from the
	 * trackInfo fields; for the progress dialog it starts the fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView view =
						(TextView)trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					// An empty or null title is shown as track_has_no_title instead of a blank
					// line.
					String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					view.setText(text);
				}
				View viewHeading =
						trackInfoView.findViewById(R.id.artist_heading);
				View viewLine =
						trackInfoView.findViewById(R.id.artist_line);
				TextView viewText =
						(TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional section has a heading, a divider line and a text; all three are
				// shown only when the field is non-empty, and otherwise all three are hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (viewText != null) {
						viewText.setText(trackInfoArtist);
						viewText.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (viewText != null) {
						viewText.setVisibility(View.GONE);
					}
				}
				viewHeading =
						trackInfoView.findViewById(R.id.album_heading);
				viewLine =
						trackInfoView.findViewById(R.id.album_line);
				viewText =
						(TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (viewText != null) {
						viewText.setText(trackInfoAlbum);
						viewText.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (viewText != null) {
						viewText.setVisibility(View.GONE);
					}
				}
				viewHeading =
						trackInfoView.findViewById(R.id.year_heading);
				viewLine =
						trackInfoView.findViewById(R.id.year_line);
				viewText =
						(TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (viewText != null) {
						viewText.setText(trackInfoYear);
						viewText.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (viewText != null) {
						viewText.setVisibility(View.GONE);
					}
				}
				viewHeading =
						trackInfoView.findViewById(R.id.shoutcast_heading);
				viewLine =
						trackInfoView.findViewById(R.id.shoutcast_line);
				viewText =
						(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (viewText != null) {
						viewText.setText(trackInfoShoutcast);
						viewText.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (viewText != null) {
						viewText.setVisibility(View.GONE);
					}
				}
				viewHeading =
						trackInfoView.findViewById(R.id.description_heading);
				viewLine =
						trackInfoView.findViewById(R.id.description_line);
				viewText =
						(TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (viewText != null) {
						viewText.setText(trackInfoDescription);
						viewText.setVisibility(View.VISIBLE);
						// The scroll offset is applied in a posted runnable, after the text has
						// laid out, so scrollTo has real content height to scroll into; it runs
						// only when a description is shown.
						final ScrollView scrollView = 
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (viewText != null) {
						viewText.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Because onPrepareDialog runs on every showDialog, each opening of the progress dialog
		// starts a new fetch; showTrackInfo removes the dialog so the next request builds it
		// again.
		case DIALOG_GETTING_TRACK_INFO:
			AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams get network stream metadata unless their URI is the last failed
				// one; other items get file tags, read from assets or from a local path.
				if (item.mediaType.isLive()) {
					if (isDifferentFromLastBad(item.uri)) {
						this.pendingTrackItem = item;
						TrackDownloadListener listener =
								new TrackDownloadListener(this, item);
						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						pendingTask = fetchTask;
						fetchTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					this.pendingTrackItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						pendingTask = assetInfoTask;
						try {
							String path = item.uri;
							// Asset paths are relative to the playlist folder when one is set. A restored
							// screen may not have its playlist back yet.
							String folder = playlist != null ? playlist.folder : null;
							// Example: with folder "tracks" and a URI of "a.mp3" the asset path
							// opened is "tracks/a.mp3"; an empty folder leaves the URI unchanged.
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd =
									getAssets().openFd(path);
							assetInfoTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException ioe) {
							// A missing asset clears the pending fetch and falls back to the
							// stream metadata path through ShowTrackInfoRunnable.
							ioe.printStackTrace();
							this.pendingTask = null;
							this.pendingTrackItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						// Items that are not assets are read from their URI as a local path.
						LocalInfoTask localInfoTask =
								new LocalInfoTask(callback);
						pendingTask = localInfoTask;
						localInfoTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item the progress dialog is removed on the next loop pass, so it
				// does not stay up with nothing running.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
	}

	/**
	 * Builds the two dialogs. The track-info view is kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
					null);
			dialog = new AlertDialog.Builder(this)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// OK and cancel both clear showingTrackInfo, so the dialog is not restored
					// after recreation.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog trackInfoDialog = new ProgressDialog(this);
			dialog = trackInfoDialog;
			trackInfoDialog.setMessage(getString(R.string.getting_track_info));
			trackInfoDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch and removes the dialog;
			// with no task pending, only the dialog's own cancel takes place.
			trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Loads the ad again into the same content layout that onCreate filled.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
