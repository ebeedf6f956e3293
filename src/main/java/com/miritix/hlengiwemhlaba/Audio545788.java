/*
 * Runs one audio playlist screen: a RecyclerView of tracks plus a player bar whose buttons, seek
 * bar and shuffle and repeat indicators drive a bound AudioService by sending it action intents.
 * The playlist is either built at once from resource arrays or, when Playlist.hasLocalFiles
 * reports local files in those arrays, obtained from the Audio545788_PlaylistManager service,
 * which is asked to load, expand or save it and answers with local broadcasts handled by
 * PlaylistManagerReceiver. Service state, position and now-playing text arrive through
 * AudioServiceReceiver, while a one-second progress runnable and a blinker keep the time display
 * moving. The service is bound and the receivers registered in onStart and released in onStop, so
 * most UI updates check that audioService is non-null. Context-menu actions show track details
 * through background tasks and managed dialogs, set a track as a ringtone, notification or alarm
 * sound after permission steps, share text, or control the audio cache.
 */
package com.miritix.hlengiwemhlaba;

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
 * Serves as its own click listener for the player bar buttons and as the row-click and
 * row-context-menu listener handed to PlaylistAdapter in refreshPlaylistView, so row taps and long
 * presses come back here with a track index.
 */
public class Audio545788 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean flagEnabled = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Codes 1 to 3 serve twice: as runtime-permission request codes and as the value held in
     * pendingRequestCode, which setSoundWithPermission and onRequestPermissionsResult map to a
     * RingtoneManager sound type.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND = 3;
    /**
     * Activity-result code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult checks only this code.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog. DIALOG_GET_INFO is the progress dialog shown while track
     * details load; it is removed and DIALOG_SHOW_TRACK_INFO shown once the details arrive.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GET_INFO = 3;

    /**
     * Context-menu group ids. Each menu item is added with the track index as its item id, so
     * onContextItemSelected reads the group to choose the action and the item id to choose the
     * track.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Cache-related group ids, handled by onContextItemSelected in the same way, with the item id
     * taken as the playlist index.
     */
    private static final int AUDIO_CACHE_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_CACHE_GROUP_DOWNLOAD = 12;
    private static final int AUDIO_CACHE_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_CACHE_GROUP_STREAM = 14;
    private static final int AUDIO_CACHE_GROUP_ADD_TO_PLAYLIST = 15;
    private static final int AUDIO_CACHE_GROUP_PAUSE_PLAYBACK = 16;
    private static final int AUDIO_CACHE_GROUP_STOP_PLAYBACK = 17;
    private static final int AUDIO_CACHE_GROUP_RESET_PLAYBACK = 18;
    private static final int AUDIO_CACHE_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Broadcast actions sent by the playlist manager; onStart registers them for
     * PlaylistManagerReceiver and onStop unregisters it.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.miritix.hlengiwemhlaba.Audio545788.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.miritix.hlengiwemhlaba.Audio545788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.miritix.hlengiwemhlaba.Audio545788.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.miritix.hlengiwemhlaba.Audio545788.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.miritix.hlengiwemhlaba.Audio545788.PlaylistManager.broadcast.ERROR";

    /**
     * Title color from the toolbar swatch, used as the player bar background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; compared
     * against the no_track string to decide whether to overwrite or blank the title, and saved
     * across recreation.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected; null until then and cleared in
     * onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection has connected; the cache context-menu actions then fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * The receivers are non-null only between their registration in onStart and their removal in
     * onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio545788.CacheSyncTask cacheTask;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog, filled before showDialog and written to and read from the
     * saved-state bundle so the dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; non-null while a fetch is pending and saved as
     * GettingTrackInfo, which makes onCreate treat the screen as restored.
     */
    AudioItem trackInfoItem;
    /**
     * The running details task; cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    InfoTask infoTask;
    /**
     * URI of a stream whose metadata lookup failed with code -3 or -1; later info requests for
     * that URI skip the lookup. Saved across recreation.
     */
    volatile String lastBadStreamUri;
    /**
     * True when Playlist.hasLocalFiles reports local files in the resource arrays; the playlist
     * then goes through the playlist manager, which onStop asks to save and onRestart may ask to
     * reload or expand.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once the playlist and the service are both ready; consumed by
     * the service connection and by refreshPlaylistView.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null before the menu is built or when the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made while refreshItem was still null;
     * onCreateOptionsMenu applies it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be on screen; cleared by its OK button or cancel,
     * saved across recreation, and it makes onCreate load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance so list and service share one play position.
     */
    private Playlist playlist;
    private AudioCacheStatusSource pendingCache;
    /**
     * Views looked up lazily on first use; seekBar and trackTitleView are reset to null in places
     * so later calls look them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app label resource has not been resolved yet; onCreate fills it.
     */
    int appLabelRes = -1;
    /**
     * Request code and track of a sound-setting request waiting on a permission dialog or the
     * write-settings screen; -1 means none, and both are cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Created once and reused by showToast for every message.
     */
    private Toast toast = null;
    /**
     * Starting tints until applyThemeColors runs: defaultColor paints the main controls and active
     * indicators, toolbarTint the inactive shuffle and repeat indicators.
     */
    private int defaultColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is called, serviceBound when the connection arrives;
     * onStart binds only when both are false and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Visibility the blinker applies next to the current-time view.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created while the activity is constructed, so its posts run on the UI thread's looper; used
     * to move results from task callbacks onto the UI.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is played
     * once playlist and service are both available and then reset.
     */
    private int autoPlayTrackIndex = -1;

    private final ServiceConnection playbackConnection = new ServiceConnection() {
        // Unwraps the service from the binder, refreshes the player bar and, if the service is
        // paused on this playlist, starts the time blink. It then reconciles playlists: a
        // non-empty service playlist that isSameAs ours is adopted so list and service share one
        // play position, an empty or missing one receives ours, and a different non-empty one is
        // left alone. Finally any pending autoplay runs.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // Skipped when no playlist is loaded yet; PlaylistManagerReceiver and
            // refreshPlaylistView deal with the service once the playlist arrives.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's playlist with its current play position.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit AutoPlayTrack index wins over playFirstPending; both are cleared so
                // the autoplay happens once.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Indicators are redrawn from getShuffleMode and getRepeatMode, which read the saved
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.select("audio_cache.dat");
            cacheService.mergeAndDelete("Audio545788_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Each run toggles the current-time view between visible and invisible, making the elapsed
     * time flash while playback is paused. startTimeBlink and stopTimeBlink drive it;
     * stopTimeBlink leaves the view visible.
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

    /**
     * Copies the service's position into the seek bar and time text, then reposts itself one
     * second later while the service is playing, so the chain ends by itself when playback stops.
     * A position of -1 shows 0:00. updatePlaybackUi starts the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                final int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text: the title followed by whichever of album, artist and year are non-empty,
     * comma-separated in brackets, plus the URI for shareable items, all wrapped in the
     * listening_to string. Example: title Song, album Blue, no artist, year 1999 gives Song (Blue,
     * 1999). Without a title the URI alone is used; a null item leaves the description empty.
     */
    private String describeTrack(final AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String titleWithDetails = title + " (";
                    if (hasAlbum) {
                        titleWithDetails += album;
                        if (hasArtist) {
                            titleWithDetails += ", " + artist;
                        }
                        if (hasYear) {
                            titleWithDetails += ", " + year;
                        }
                    } else if (hasArtist) {
                        titleWithDetails += artist;
                        if (hasYear) {
                            titleWithDetails += ", " + year;
                        }
                    } else if (hasYear) {
                        titleWithDetails += year;
                    }
                    title = titleWithDetails + ")";
                }
                description = title;
                // The URI is added after a space only when the item reports itself shareable.
                if (item.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Records the request, then makes sure external-storage write permission is granted before the
     * ringtone service runs. If the system says an explanation is due, a dialog asks first; its OK
     * button requests the permission with the stored code, while cancel or back clears the pending
     * request. When permission is already granted, the sound is set at once. Otherwise the flow
     * resumes in onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses pendingRequestCode rather than the argument, so the result maps
                            // back to the same sound type.
                            ActivityCompat.requestPermissions(Audio545788.this, new String[]{permission},
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code is the sound-type code, letting onRequestPermissionsResult pick the
            // sound type while pendingTrackIndex supplies the track.
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return;
        }
        // Example: code 2 for track 4 sets track 4 as the notification sound. The pending values
        // are cleared afterwards because the request is complete.
        switch (requestCode) {
        case PERMISSION_REQUEST_CODE_RINGTONE:
            startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
            startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case PERMISSION_REQUEST_CODE_ALARM_SOUND:
            startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON, passing a maximum age in
     * milliseconds; the answer arrives as a LOADED or NOT_LOADED broadcast. onCreate passes one
     * day, or 0 when a track-info dialog is being restored.
     */
    private void loadPlaylistIfStale(final long maxAgeMillis) {
        final Intent intent = new Intent("com.miritix.hlengiwemhlaba.Audio545788.PlaylistManager.action.LOAD", null,
                this, Audio545788_PlaylistManager.class);
        intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILENAME", "Audio545788_playlist.json");
        intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. When metadata is given and is not the
     * StreamMetadata.empty() instance, compared by reference, the title gets two line breaks and
     * the station name, and the stream-info section lists online status, listeners, peak, maximum
     * and bitrate, one per line. Otherwise only the item title is used. Artist, album and year are
     * emptied so onPrepareDialog hides those rows.
     */
    private void fillStreamTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        final String description;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getName().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getName() : item.title;
            description = getString(metadata.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                            metadata.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            description = "";
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from a task callback, so the dialog work is posted to the UI handler. The
     * fetch state is cleared first; the posted runnable closes the progress dialog, fills the
     * fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_INFO);
                    fillStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in toolbarTint and SHUFFLE in defaultColor, so an active
     * mode uses the main control color. Any other value falls through to the inactive look.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int shuffleColor;
            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleColor = toolbarTint;
                break;
            case SHUFFLE:
                shuffleColor = defaultColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the shown playlist and to the service's playlist, reshuffling on
     * SHUFFLE, then redraws the indicator, saves the mode name under PLAYLIST_MODE and shows the
     * message when non-empty. The service playlist is reshuffled only when there is no local
     * playlist or its content differs from the local one, so a list holding the same content is
     * not shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sameContent(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before getShuffleMode
                // reads it again.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF draws the plain repeat icon in toolbarTint; ONE_TRACK draws the repeat-one icon in
     * defaultColor; ALL_TRACKS draws the plain icon, whose final filter is defaultColor from the
     * line after the switch.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorImage != null) {
            int repeatColor;
            switch (repeatMode) {
            case OFF:
                indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatColor = toolbarTint;
                break;
            case ONE_TRACK:
                indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatColor = defaultColor;
                break;
            case ALL_TRACKS:
                indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatColor = defaultColor;
                break;
            default:
                indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicatorImage.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, redraws the indicator, saves the name under
     * REPEAT_MODE and shows the message when non-empty. Menu selections pass null to stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing with
     * back or an outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(final String msg, final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button replaces play only when the service is playing and its playlist is this
     * screen's, so playback of another playlist leaves play visible.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when a cache service exists, the path is non-empty and the file at the service's
     * path for it exists.
     */
    private boolean cachedFileExists(final String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Used to skip fetching stream info for a URI equal to lastBadStreamUri. A null URI always counts
     * as not different.
     */
    private boolean isDifferentFromLastBad(final String uriString) {
        return uriString != null && !uriString.equals(lastBadStreamUri);
    }

    /**
     * On Android 6 and later, changing system sounds needs write-settings access, which is granted
     * on a system screen rather than by a runtime dialog. After an explanation dialog, OK opens
     * that screen for this package and onActivityResult later retries through
     * setSoundWithPermission; cancel or back clears the pending request.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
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
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /** Hands the loaded playlist to the audio service, keeping the current track if it is the same playlist. */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. Both callers assign playlist before
        // calling, so the equality check compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist in the service is left as it is and the new one is not
                    // handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is looked up in the new playlist, first as an item
                    // and then by URI. Example: if the current item now sits at index 5 of the new
                    // list, index 5 is set; if neither lookup finds it, the index is -1 and the
                    // new playlist's index is set only when isValidIndex accepts it.
                    int currentIndex = servicePlaylist.currentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state so the new list shows the same state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, an equal one or the same one; the new list
            // replaces it.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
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

    /**
     * -1 means no swatch color: the toolbar theme's color is used when that attribute resolves,
     * otherwise defaultColor keeps its current value. toolbarTint is then defaultColor blended
     * with the toolbar theme style, or defaultColor itself without one. The main controls and time
     * texts get defaultColor; the shuffle and repeat indicators get toolbarTint.
     */
    private void applyThemeColors(int swatchBodyColor) {
        if (swatchBodyColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchBodyColor = ThemeUtils.themeColor(ThemeUtils.themeStyle(this, toolbarTheme));
                defaultColor = swatchBodyColor;
            }
        } else {
            defaultColor = swatchBodyColor;
        }
        toolbarTint = defaultColor;
        final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTint = ThemeUtils.blendColor(ThemeUtils.themeStyle(this, toolbarTheme), defaultColor);
        }
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultColor);
        }
        final TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(defaultColor);
        }
        final ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(defaultColor);
        }
    }

    /**
     * Checks run in order and each failure shows its own toast: external storage mounted, playlist
     * present, valid index with an item, not a live stream, and telephony present for ringtones.
     * When all pass, SetRingtoneService receives the item, the playlist folder and the sound type;
     * its result broadcasts go to SetRingtoneReceiver.
     */
    private void startSetRingtone(final int trackIndex, final int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.mediaType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.miritix.hlengiwemhlaba.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.miritix.hlengiwemhlaba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.miritix.hlengiwemhlaba.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor first, so the list shows the choice even when playback cannot
     * start. Playback starts only when the adapter has an item at that index and the service
     * exists: the playlist is handed over and a play intent carries the index. A started service
     * keeps running apart from the binding. If not bound, the same intent binds and
     * onServiceConnected updates the UI; otherwise the UI is updated now.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            intent.putExtra("com.miritix.hlengiwemhlaba.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes updatePlaybackUi look it up again and reload the
            // title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and the callers here pass only the three types.
     */
    private String soundTypeName(final int soundType) {
        final int nameRes;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            nameRes = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameRes = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameRes = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameRes);
    }

    /**
     * statusText is set before the view lookup, so the text is kept for the bundle even when the
     * view is absent.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Registers a newly built playlist descriptor with the manager, carrying the path, the saved
     * modes and this class name as id, then sends EXPAND with the four resource arrays and the
     * JSON file name, asking the manager to save afterwards. Refresh progress shows until an
     * EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.miritix.hlengiwemhlaba.Audio545788.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio545788_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio545788/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio545788_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio545788_track_files);
        expandIntent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio545788_track_titles);
        expandIntent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545788_track_descriptions);
        expandIntent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545788_track_types);
        expandIntent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILENAME", "Audio545788_playlist.json");
        expandIntent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or hands the current playlist to the existing one, restores
     * the saved scroll position, then handles a pending autoplay. The track plays only when the
     * service is preparing, or is paused on a different playlist; either way the request is
     * dropped afterwards. Example: AutoPlayTrack 2 with the service paused on another playlist
     * plays track 2, while with the service already playing the index is discarded.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545788));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !sameAs) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending first-track request there is nothing more to do.
                if (!playFirstPending) {
                    return;
                }
                final boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !sameAs) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, apart from the per-activity preferences
     * that hold the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.miritix.hlengiwemhlaba.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. loadSavedRepeatMode yields OFF when nothing is stored, so the
     * fallback to the playlist, the service and finally OFF runs only when it returns null, which
     * needs a missing preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws on a stored string that is not a RepeatMode name; setRepeatMode stores
     * name(), which reads back exactly.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = getAudioPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; the stored value must be an exact
     * ShuffleMode name, as setShuffleMode writes it.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = getAudioPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the listIndex saved by saveListState in this activity's own preferences, or to
     * the top when none is stored.
     */
    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, plus the
     * playlist's playback state and current index. Runs in onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeros the seek bar and time text, looking the seek bar up first because onStop clears the
     * reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /** Whether the audio service is playing the playlist shown here. */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6 no write-settings access is needed, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent, which hides the ringtone entry and refuses ringtone requests.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only the fully mounted state counts; read-only or removed storage stops the sound-setting
     * flow with a toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the action view if present and drops any recorded request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilt from the service each time. With the service on this playlist, the seek bar gets the
     * track duration as maximum and the current position, the title is filled when missing or
     * showing no_track, the progress runnable starts while playing, and a new seek listener
     * replaces the old one. Otherwise everything resets to zero, no_track and the play button, the
     * blink stops and the list redraws.
     */
    private void updatePlaybackUi() {
        // Looked up on every call, since onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    final int seekPosition = audioService.getPosition();
                    final String currentTime;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    final int totalMillisecs = audioService.getDuration();
                    // -1 from getDuration shows as 0:00, matching the position handling.
                    setTotalTimeText(totalMillisecs != -1 ? TimeFormatter.format(totalMillisecs) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot is set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.miritix.hlengiwemhlaba.Audio545788.PlaylistManager.action.SAVE", null,
                this, Audio545788_PlaylistManager.class);
        intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILENAME", "Audio545788_playlist.json");
        Audio545788_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the time view has been looked up; otherwise stops the blinker and forces
     * the view visible so stopping mid-blink does not leave it hidden.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes, such as a row without a position, are ignored.
     */
    @Override
    public final void onRowClick(final int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Only valid indexes get a menu. The track index is the item id of each entry so
     * onContextItemSelected can find the track. A null item still gets the sound and share entries
     * under a generic header, but no track-info entry. The ringtone entry also needs telephony.
     */
    @Override
    public final void onRowContextMenu(final ContextMenu menu, final int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545788_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings result is handled here. When access is now granted and a request is
     * pending, it re-enters setSoundWithPermission, which next checks storage permission;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == PERMISSION_REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and asks it to play the playlist's current index, or
     * 0 without a playlist. Pause and stop send their actions only when the service exists.
     * Previous and next go to the service only while it plays this playlist; otherwise they move
     * the local playlist cursor and redraw the list without playing, or show a toast when no
     * playlist exists.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                    intent.putExtra("com.miritix.hlengiwemhlaba.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.miritix.hlengiwemhlaba.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With another playlist playing, only the local cursor moves.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.previousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the current mode
                    // from getShuffleMode, with a toast for the new state.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycle repeat mode.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                // its own toast.
                switch (repeatMode) {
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
     * The item id is the track index and the group picks the action; id -1 and unknown groups go
     * to the superclass. Handled groups return true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
        case GROUP_TRACK_INFO:
            if (playlist != null) {
                final AudioItem contextItem = playlist.getItem(itemId);
                // The chosen track is stored before the progress dialog shows, because
                // onPrepareDialog starts the fetch from trackInfoItem.
                if (contextItem != null) {
                    trackInfoItem = contextItem;
                    showDialog(DIALOG_GET_INFO);
                }
            }
            break;
        // Sound setting passes two gates: write-settings access first, then storage permission
        // inside setSoundWithPermission.
        case GROUP_RINGTONE:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(PERMISSION_REQUEST_CODE_RINGTONE, itemId);
                } else {
                    requestWriteSettings(PERMISSION_REQUEST_CODE_RINGTONE, itemId);
                }
            }
            break;
        case GROUP_NOTIFICATION_SOUND:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                } else {
                    requestWriteSettings(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                }
            }
            break;
        case GROUP_ALARM_SOUND:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, itemId);
                } else {
                    requestWriteSettings(PERMISSION_REQUEST_CODE_ALARM_SOUND, itemId);
                }
            }
            break;
        case GROUP_SHARE:
            if (shareMenuEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // If the text from describeTrack is empty, the app label wrapped in
                        // listening_to is shared instead.
                        final String description = describeTrack(audioItem);
                        final String text = description.length() == 0
                                ? getString(R.string.listening_to, AppLabels.getLabel(this, appLabelRes))
                                : description;
                        // Sent as a plain-text SEND intent.
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case AUDIO_CACHE_GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLive()) {
                    // Builds a pending PLAY intent for AudioService carrying the track index,
                    // playlist id, manager prefix, title and a nested pending intent that reloads
                    // the playlist file, and hands it to the download request as its autoplay
                    // intent. Request codes come from IdGenerator.next; PendingIntents for the
                    // same service are merged by the system only when their request codes and
                    // intents match.
                    final int requestCode = IdGenerator.next();
                    final Playlist currentPlaylist = playlist;
                    final String title = audioItem.title;
                    final Intent playOnCacheDownload = new Intent("com.miritix.hlengiwemhlaba.audio.action.PLAY",
                            null, this, AudioService.class);
                    playOnCacheDownload.putExtra("com.miritix.hlengiwemhlaba.extra.TRACK_INDEX", itemId);
                    playOnCacheDownload.putExtra("com.miritix.hlengiwemhlaba.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playOnCacheDownload.putExtra("com.miritix.hlengiwemhlaba.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    playOnCacheDownload.putExtra("com.miritix.hlengiwemhlaba.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio545788_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playOnCacheDownload.putExtra("com.miritix.hlengiwemhlaba.extra.TITLE", title);
                    }
                    final Intent loadIntent = Audio545788_PlaylistManager.createLoadIntent(this,
                            "Audio545788_playlist.json");
                    playOnCacheDownload.putExtra("com.miritix.hlengiwemhlaba.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                            playOnCacheDownload, 0);
                    // With the cache service connected, the download is queued directly; otherwise
                    // the same request goes to AudioCacheService as a DOWNLOAD intent with
                    // AUTOPLAY set.
                    if (autoplayIntent != null) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            final Intent intent = new Intent("com.miritix.hlengiwemhlaba.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.miritix.hlengiwemhlaba.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.miritix.hlengiwemhlaba.extra.AUTOPLAY", true);
                            intent.putExtra("com.miritix.hlengiwemhlaba.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    } else {
                        // A null PendingIntent leads to an error toast instead of a download.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // A plain download makes the same connected-or-intent choice, with AUTOPLAY false.
        case AUDIO_CACHE_GROUP_DOWNLOAD:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLive()) {
                    if (cacheService == null) {
                        final Intent intent = new Intent("com.miritix.hlengiwemhlaba.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.miritix.hlengiwemhlaba.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.miritix.hlengiwemhlaba.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        cacheService.download(audioItem.uri);
                    }
                }
            }
            break;
        case AUDIO_CACHE_GROUP_CANCEL_DOWNLOAD:
            if (playlist != null && cacheService != null) {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        // Both entries play the track through playTrack.
        case AUDIO_CACHE_GROUP_STREAM:
        case AUDIO_CACHE_GROUP_ADD_TO_PLAYLIST:
            playTrack(itemId);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop act only when the service plays this playlist and the playlist allows
        // control of that cache item.
        case AUDIO_CACHE_GROUP_PAUSE_PLAYBACK:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.canControlCacheItem(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
            }
            break;
        case AUDIO_CACHE_GROUP_STOP_PLAYBACK:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.canControlCacheItem(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
            }
            break;
        // Reset seeks the service to 0 when it plays this playlist and may control the item, and
        // calls setItemNumber with 0 for the track's URI whenever the cache service exists; the
        // list redraws when either happened.
        case AUDIO_CACHE_GROUP_RESET_PLAYBACK:
            if (audioService != null && playlist != null) {
                boolean flagChanged = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canControlCacheItem(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemNumber(playlist.uriAt(itemId), 0);
                    }
                    flagChanged = true;
                } else if (cacheService != null) {
                    cacheService.setItemNumber(playlist.uriAt(itemId), 0);
                    flagChanged = true;
                }
                if (flagChanged) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Delete goes to the connected cache service or, when there is none, as a DELETE intent.
        case AUDIO_CACHE_GROUP_DELETE_DOWNLOAD:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (cacheService == null) {
                        final Intent intent = new Intent("com.miritix.hlengiwemhlaba.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.miritix.hlengiwemhlaba.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        cacheService.deleteItem(audioItem.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Setup order matters: views and listeners, then the restored state, then the autoplay
     * request, and only then the playlist, whose loading reads the restored flags. When the
     * manager is idle, an expandable playlist is loaded through it and any other one is built from
     * the resource arrays at once. When the manager is busy, the playlist is left to its
     * broadcast.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio545788_activity_title);
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The adapter is attached later, in refreshPlaylistView.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelRes == -1) {
            appLabelRes = AppLabels.getLabelRes(this);
        }
        boolean restored;
        // A restored track-info dialog or a pending fetch marks the screen as restored, which sets
        // the playlist load's maximum age to 0.
        if (savedInstanceState != null) {
            restored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restored;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restored = false;
        }
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // While the manager is busy loading or expanding, no second request is sent from here.
        if (!Audio545788_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasLocalFiles(this, R.array.Audio545788_track_types,
                    R.array.Audio545788_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 86,400,000 ms; a restored dialog passes 0 instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restored) {
                    maxAge = 0;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio545788/playlist_1";
                final Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio545788_track_files, R.array.Audio545788_track_titles,
                        R.array.Audio545788_track_descriptions, R.array.Audio545788_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                // A playlist without local files is complete at once, so the list is filled
                // without waiting for the manager.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation the bundle
            // value is kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasLocalFiles(this,
                        R.array.Audio545788_track_types, R.array.Audio545788_track_files);
            }
            if (Audio545788_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to use the toolbar theme color until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * The info dialog's view is kept for onPrepareDialog, and OK or cancel clear showingTrackInfo
     * so it is not shown again after recreation. Cancelling the progress dialog stops the running
     * fetch and removes the dialog, so the next showDialog creates and prepares a new one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
        case DIALOG_SHOW_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int button) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        case DIALOG_GET_INFO: {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialogInterface) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GET_INFO);
                    }
                }
            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The share entry, if enabled, is pinned to the action bar with its icon; otherwise it is
     * removed. The refresh entry stays only when needRefreshAction is set, and a progress request
     * recorded before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference so later callbacks find no service
     * to act on.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat entries act only with a playlist; shuffle entries return false so the superclass also
     * sees them. Share prefers the service's current track, using its title unless it is no_track
     * and appending the URI when shareable, then falls back to describeTrack on the playlist's
     * current item, and finally to the app label.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The list position is saved before the playlist is rebuilt.
            saveListState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.share: {
            String description = "";
            if (audioService != null && audioService.hasTrack()) {
                final String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }
                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += currentItem.uri;
                }
            } else if (playlist != null && playlist.currentIndex() != -1) {
                description = describeTrack(playlist.current());
            }
            final String text = description.length() == 0
                    ? getString(R.string.listening_to, AppLabels.getLabel(this, appLabelRes)) : description;
            final Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", text);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the scroll position and current track when the screen is left.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Each optional section of the info dialog, artist, album, year, stream info and description,
     * shows its heading, line view and text only when its text is non-empty and hides all three
     * otherwise. A missing title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied through post, so it runs after
                            // this preparation returns.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_INFO) {
            // Chooses the fetch by item kind: a metadata lookup for live streams, an asset task
            // for files packaged in the app's assets, and a local task otherwise. Results reach
            // showTrackInfo or the listener, which close the progress dialog and show the info
            // dialog.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.mediaType.isLive()) {
                    // Streams equal to lastBadStreamUri skip the network lookup and show empty
                    // metadata.
                    if (isDifferentFromLastBad(item.uri)) {
                        // The metadata task receives the stream URI; a success shows the info,
                        // while a failure with code -3 or -1 marks the URI so later requests skip
                        // the lookup.
                        trackInfoItem = item;
                        final MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.LoaderListener() {
                            @Override
                            public void onMetadataLoaded(final StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onFailure(final String uri, final int code) {
                                if (code == -3 || code == -1) {
                                    lastBadStreamUri = uri;
                                }
                            }
                        });
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                final TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        // A null result leaves artist, album and year null, so their rows are
                        // hidden.
                        final String album = trackInfo != null ? trackInfo.album : null;
                        final String artist = trackInfo != null ? trackInfo.artist : null;
                        final String year = trackInfo != null ? trackInfo.year : null;
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GET_INFO);
                        trackInfoTitle = item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_SHOW_TRACK_INFO);
                    }
                };
                // Asset items open their file descriptor from the app's assets and pass it to
                // AssetInfoTask.
                if (item.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        final String filename = item.uri;
                        // Asset paths are taken relative to the playlist folder when it is set. A
                        // restored screen may not have its playlist back yet.
                        final String folder = playlist != null ? playlist.folder : null;
                        // Example: folder music and file a.mp3 open music/a.mp3; an empty or null
                        // folder opens a.mp3 alone.
                        final String fileUri = folder != null && !"".equals(folder) ? folder + "/" + filename
                                : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened still yields a dialog, with the item
                        // title and description and no further details.
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items are read by LocalInfoTask from their URI.
                final LocalInfoTask task = new LocalInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed through a post, after this
            // preparation returns.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GET_INFO);
                    }
                });
            }
        }
    }

    /**
     * Ticks the submenu entries that match the current modes each time the menu is about to show;
     * any repeat mode other than ONE_TRACK and ALL_TRACKS ticks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request code to a sound type only when the first result is granted, then sets that
     * sound for pendingTrackIndex. Example: code 3 granted sets the pending track as the alarm
     * sound; a denial leaves soundType at -1 and nothing is set. The pending request is cleared in
     * every case, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        int soundType = -1;
        switch (requestCode) {
        case PERMISSION_REQUEST_CODE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                soundType = RingtoneManager.TYPE_RINGTONE;
            }
            break;
        case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                soundType = RingtoneManager.TYPE_NOTIFICATION;
            }
            break;
        case PERMISSION_REQUEST_CODE_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                soundType = RingtoneManager.TYPE_ALARM;
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        if (soundType != -1) {
            startSetRingtone(pendingTrackIndex, soundType);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: an EXPANDED status from the manager triggers another
     * expansion, a SAVED status a load with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus status = Audio545788_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The fetch item is saved only while a fetch is pending,
     * and the dialog scroll is read from the live view only while the dialog is showing; otherwise
     * no offset is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadStreamUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds once with a START intent unless a bind is under way or done, registers the three local
     * receivers, each only when not already registered, and redraws the player bar from whatever
     * service reference is still held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.miritix.hlengiwemhlaba.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.miritix.hlengiwemhlaba.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.miritix.hlengiwemhlaba.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.hlengiwemhlaba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.hlengiwemhlaba.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.hlengiwemhlaba.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.hlengiwemhlaba.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.miritix.hlengiwemhlaba.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.hlengiwemhlaba.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers and forgets cached views that onStart and
     * updatePlaybackUi look up again. Refresh progress is hidden as well.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio545788_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still running when stopped is released too, so that no connection outlives the
        // screen.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The title color paints the player bar; the body color, or -1 when there is none, goes to
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchTitleColor, final int swatchBodyColor) {
        if (swatchTitleColor != -1) {
            toolbarColor = swatchTitleColor;
            final LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchBodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.miritix.hlengiwemhlaba.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.miritix.hlengiwemhlaba.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the saved modes, sync it into the service and redraw the list and indicators;
     * LOADED also saves it and refreshes the player bar. NOT_LOADED starts an expansion from the
     * resources. An ERROR with status ERROR_EXPANDING hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist is replaced: true when the service exists and holds
                // no playlist or the same one as the old list. Example: no service gives false,
                // and a service holding a different playlist gives false.
                boolean playing = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playing = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist managerPlaylist = Audio545788_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // The new list is handed to the service again only when the check above was
                    // true.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Nothing saved yet, so build the playlist from the resources.
                expandPlaylist();
                return;
            }
            if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean playing = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playing = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist managerPlaylist = Audio545788_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Expansion finished, so refresh progress ends whether or not a playlist arrived.
                hideRefreshAction();
                return;
            }
            if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action)) {
                final String errorText = intent.getStringExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    // valueOf throws on a status string that is not a PlaylistStatus name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this screen's playlist. STATE_CHANGED
     * updates title, buttons, blink and progress for the new state and redraws the list;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows
     * its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.miritix.hlengiwemhlaba.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.miritix.hlengiwemhlaba.extra.STATE");
                intent.getIntExtra("com.miritix.hlengiwemhlaba.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    // A stopped track blanks the title unless it already reads no_track.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // The full refresh also restarts the one-second progress runnable.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;
                default:
                    break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates only move the seek bar once it has been looked up.
            if ("com.miritix.hlengiwemhlaba.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.miritix.hlengiwemhlaba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.miritix.hlengiwemhlaba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.miritix.hlengiwemhlaba.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked when the service is stopped
                // and the title is not already no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.miritix.hlengiwemhlaba.broadcast.TRACK_CHANGED".equals(action)
                    && "com.miritix.hlengiwemhlaba.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title.
                final String error = intent.getStringExtra("com.miritix.hlengiwemhlaba.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /** Brings the cache states of the playlist items in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set before execute; doInBackground reads the playlist and both services through it
         * without a null check.
         */
        Audio545788 activity;

        @Override
        protected final Boolean doInBackground(final Object[] parameters) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean wifiAvailable = NetworkUtils.isCacheEnabled();
                final boolean cellularAvailable = NetworkUtils.isCellularConnected();
                if (activity.audioService != null) {
                    final boolean isSameAs = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isSameAs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int position = 0; position < size && !isCancelled(); position++) {
                        final AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            final String uriString = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uriString)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
                                if (cacheItem.pinned) {
                                    if (!(wifiAvailable && activity.cachedFileExists(cacheItem.path))) {
                                        activity.cacheService.setItemFlag(uriString, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setItemFlag(uriString, true);
                                    } else {
                                        activity.cacheService.setItemState(uriString, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (cellularAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.mediaType.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSameAs || !isCurrentItem)) {
                                    activity.cacheService.setItemState(uriString, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            if (isSameAs && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uriString, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uriString, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uriString, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the pinned and downloaded reconciliation runs;
                    // entries in other states are left unchanged.
                    final int size = activity.playlist.size();
                    for (int position = 0; position < size && !isCancelled(); position++) {
                        final AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            final String uriString = item.uri;
                            if (activity.cacheService.hasItem(uriString)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
                                if (cacheItem.pinned) {
                                    if (wifiAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uriString, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setItemFlag(uriString, true);
                                    } else {
                                        activity.cacheService.setItemState(uriString, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // True when any cache entry was changed, which tells onPostExecute to redraw.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
