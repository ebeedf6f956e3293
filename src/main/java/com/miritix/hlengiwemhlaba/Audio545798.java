/*
 * Shows one audio playlist in a RecyclerView above a player bar whose buttons, seek bar and labels
 * mirror and command a bound AudioService through intents. The playlist is built straight from the
 * track string arrays. When those arrays include local files, Audio545798_PlaylistManager loads,
 * expands and saves it instead, and PlaylistManagerReceiver turns its local broadcasts into a new
 * playlist. Service broadcasts update the bar only while the service plays a playlist that
 * isSameAs this one. Row menus lead to ringtone setting through a permission chain, to sharing,
 * and to track info, where dialog 3 waits on a background fetch and dialog 2 shows the result.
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
 * The activity is its own click listener for every player button wired in onCreate.
 * refreshPlaylistView passes it as the row click and row context-menu listener when it creates the
 * PlaylistAdapter, so row taps arrive in onRowClick and long-press menus arrive in
 * onRowContextMenu.
 */
public class Audio545798 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Set right after super.onCreate. onStart and onStop register and unregister all three
     * receivers through it, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Replaced wholesale when the playlist manager reports a loaded or expanded list.
     * onServiceConnected swaps it for the service's own instance when both are the same playlist,
     * so the activity and service then share one current index. It may be null until one of those
     * paths has run.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. Control paths check it
     * for null and skip their action when it is missing, so play, pause and stop do nothing before
     * the binding connects.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheStatusSource pendingCache;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private MenuItem refreshItem;

    /**
     * Set when the system retains a non-configuration instance, and cleared again in onPause.
     */
    private boolean configChanging;
            /**
             * True from the moment dialog 2 is requested until its OK button or a cancel clears
             * it. It is saved in the instance state, so onPrepareDialog refills the recreated
             * dialog and onCreate asks for the playlist with a zero age limit.
             */
            boolean showingTrackInfo;
    private boolean cacheBound;
    /**
     * Asks for track 0 to start once both playlist and service are present. onCreate sets it
     * false, and refreshPlaylistView and onServiceConnected clear it after acting.
     */
    private boolean pendingAutoPlay;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. onCreate sets it
     * true only for a playlist built from local files, and it is kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to expand the refresh action view made before the menu existed.
     * onCreateOptionsMenu honours it, and hideRefreshItem cancels it.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track arrays contain local files, which puts the playlist under the manager's
     * load, expand and save cycle in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Resource id of the app label used in share text. The all-ones value means not resolved yet,
     * and onCreate replaces it through AppLabels.getLabelRes.
     */
    int appLabelRes = 0xffffffff;
    /**
     * Tint for the active icons and the time and title labels. applyThemeColors overwrites this
     * starting value from the palette color or the toolbar theme.
     */
    private int primaryTint = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators. applyThemeColors derives it by blending the
     * toolbar theme with primaryTint when the theme attribute resolves.
     */
    private int secondaryTint = 0xdfffffff;
    /**
     * Stays -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;

    /**
     * Vertical scroll of the track info description. It is captured in onSaveInstanceState,
     * reapplied after layout in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Last live stream whose metadata fetch failed with code -3 or -1. It is volatile, so a write
     * made on one thread is visible to others. onPrepareDialog skips the fetch for that same URI,
     * and the value survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadStreamUri;
    /**
     * Non-null while track info for this item is being fetched. onSaveInstanceState saves it, and
     * onCreate restores it and uses its presence to pick a zero age limit for the playlist load.
     * Completion, asset failure and a cancel of dialog 3 clear it.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it. It is cleared once results arrive.
     */
    InfoTask trackInfoTask;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean blinkVisible;
    private boolean serviceBound;
    private boolean serviceStarted;

    /**
     * Row to start after launch, read from the "AutoPlayTrack" intent extra. -1 means none, and
     * the value is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Request code 1, 2 or 3 waiting on a permission step, paired with the row in
     * pendingItemIndex. Both return to -1 when the step finishes, is declined or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    private int toolbarColor;
    private String statusText;

    /**
     * Built with the no-argument constructor, so posted work runs on the thread that creates the
     * activity. Track info callbacks post through it to remove dialog 3 and show results.
     */
    private final Handler handler = new Handler();

    /**
     * Flashes the elapsed time while playback is paused. Each run flips the label between visible
     * and invisible. It does nothing before currentTimeView has been looked up, and stopBlinking
     * leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
    });

    /**
     * Polls the service once a second for the position and reschedules itself only while the
     * service reports playing, so the loop ends by itself on pause or stop. It is posted on the
     * seek bar, and onStop nulls seekBar, so a pending run does nothing after the screen stops.
     */
    private Runnable progressUpdater = new Runnable() {
            public void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position to report. The bar is given that value
                    // and the label goes back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setElapsedTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
    };

    /**
     * Asks the playlist manager to rebuild the list from the track arrays. A builder playlist with
     * the current shuffle and repeat modes and the class name as id is handed over through the
     * static setCurrentPlaylist before the service starts, so the manager finds it. The intent
     * carries the four array resource ids and the file to save to. The refresh item stays expanded
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.miritix.hlengiwemhlaba.Audio545798.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio545798_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio545798/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio545798_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILES_RES_ID",
                         com.miritix.hlengiwemhlaba.R.array.Audio545798_track_files);
        expandIntent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.TITLES_RES_ID",
                         com.miritix.hlengiwemhlaba.R.array.Audio545798_track_titles);
        expandIntent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                         com.miritix.hlengiwemhlaba.R.array.Audio545798_track_descriptions);
        expandIntent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                         com.miritix.hlengiwemhlaba.R.array.Audio545798_track_types);
        expandIntent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILENAME",
                         "Audio545798_playlist.json");
        expandIntent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Lower-cases the fixed name and appends the suffix, so the result is always "audio_event".
     */
    private static String getEventName() {
        String name = "Audio";
        if (name.length() != 0)
            name = name.toLowerCase();
        return name + "_event";
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, shared by any activity that
     * opens the same name. The list position, by contrast, goes to the per-activity getPreferences
     * file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.miritix.hlengiwemhlaba.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Before Android 6.0 there is no runtime grant to change system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having phone service. A false result hides the ringtone menu entry and
     * blocks ringtone setting.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        return false;
    }

    /**
     * Maps the three RingtoneManager types to their display strings for toasts. Any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId = 0;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            labelId = com.miritix.hlengiwemhlaba.R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            labelId = com.miritix.hlengiwemhlaba.R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            labelId = com.miritix.hlengiwemhlaba.R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(labelId);
    }

    /**
     * Builds share text. The title comes first, then the non-empty artist, album and year in
     * parentheses, then the URI when the item is shareable. For example, title "Song", artist
     * "Ann", no album and year "2001" give "Song (Ann, 2001)". With no title, the bare URI is used
     * and nothing is appended. The result always passes through the listening_to format string,
     * even for a null item.
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album !=null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                else {
                    nowPlaying = title;
                }
                if (item.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(com.miritix.hlengiwemhlaba.R.string.listening_to, nowPlaying);
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view when the options menu already exists. Otherwise it
     * sets startProgressWhenReady, so onCreateOptionsMenu expands the view once the menu is built.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the flag as well as collapsing, so a menu built later does not re-expand a refresh
     * that has already finished.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets primaryTint and secondaryTint and applies them. The all-ones argument means no palette
     * color: the toolbar theme's color is used, and if the theme attribute is absent, primaryTint
     * keeps its old value. secondaryTint starts equal to primaryTint and is blended with the theme
     * when one resolves. Play, pause, previous, next, the title and both time labels get
     * primaryTint; the shuffle and repeat indicators get secondaryTint.
     */
    private void applyThemeColors(int paletteColor) {
        if (paletteColor == 0xffffffff) {
            int themeId = ThemeUtils.resolveAttr(this, com.miritix.hlengiwemhlaba.R.attr.toolbar_theme);
            if (themeId != 0) {
                paletteColor = ThemeUtils.themeColor(ThemeUtils.themeStyle(this, themeId));
                primaryTint = paletteColor;
            }
        }
        else {
            primaryTint = paletteColor;
        }
        secondaryTint = primaryTint;
        int themeId = ThemeUtils.resolveAttr(this, com.miritix.hlengiwemhlaba.R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryTint = ThemeUtils.blendColor(ThemeUtils.themeStyle(this, themeId), primaryTint);
        }

        ImageView iconView;
        iconView = (ImageView)findViewById(com.miritix.hlengiwemhlaba.R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(com.miritix.hlengiwemhlaba.R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(com.miritix.hlengiwemhlaba.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        textView = (TextView)findViewById(com.miritix.hlengiwemhlaba.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        iconView = (ImageView)findViewById(com.miritix.hlengiwemhlaba.R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(com.miritix.hlengiwemhlaba.R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(com.miritix.hlengiwemhlaba.R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(com.miritix.hlengiwemhlaba.R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(com.miritix.hlengiwemhlaba.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * Brings the bar in line with the service. The seek bar is looked up again on every call
     * because onStop drops it, and a layout without one returns at once. With no service, or a
     * service on another playlist, everything resets to 0:00 and no_track, and the list redraws so
     * no row keeps a playing state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(com.miritix.hlengiwemhlaba.R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setElapsedTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(com.miritix.hlengiwemhlaba.R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);

        int position;
        // With a track loaded, the bar's maximum is the duration, so progress and both time labels
        // use the service's position units.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title comes from the service only when nothing better is shown: the view is not
            // cached yet, no status text exists, or the text reads no_track. playTrackAt nulls
            // titleView to force this path.
            if (titleView == null || statusText == null || statusText.equals(getString(com.miritix.hlengiwemhlaba.R.string.no_track))) {
                setTitleText(audioService.getTrackTitle());
            }
            position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setElapsedTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(0);
                setElapsedTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            }
            else {
                setTotalTimeText("0:00");
            }
            // Starts the once-a-second poll; progressUpdater stops rescheduling itself when
            // playback stops.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }
        // A user drag seeks only when this playlist is playing. Otherwise the label follows the
        // thumb and playback does not move.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setElapsedTimeText(TimeFormatter.format(progress));
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playing and the service's
     * playlist isSameAs this one. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        ImageButton button;
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        button = playButton;
        if (button == null) {
            button = (ImageButton)findViewById(com.miritix.hlengiwemhlaba.R.id.play);
            playButton = button;
        }
        if (button != null) {
            button.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        button = pauseButton;
        if (button == null) {
            button = (ImageButton)findViewById(com.miritix.hlengiwemhlaba.R.id.pause);
            pauseButton = button;
        }
        if (button != null) {
            button.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing until the elapsed-time view has been looked up. After the blinker stops, the
     * label is forced visible in case it was left hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the row as current. When the adapter has an item there and a service is bound, the
     * service gets this playlist and a play intent with TRACK_INDEX. Clearing titleView makes the
     * next refresh take the title from the service. With the binding dropped, the service is bound
     * again and onServiceConnected refreshes the bar; otherwise the bar refreshes now. With no
     * item or no service, only the playlist index changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        AudioItem item = adapter != null ? ((PlaylistAdapter)adapter).getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.miritix.hlengiwemhlaba.extra.TRACK_INDEX", position);
            startService(playIntent);
            titleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through the static setter, then starts the save.
     * The manager answers with PLAYLIST_SAVED, which the receiver accepts without further action.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.miritix.hlengiwemhlaba.Audio545798.PlaylistManager.action.SAVE", null,
                                   this, Audio545798_PlaylistManager.class);
        saveIntent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILENAME", "Audio545798_playlist.json");
        Audio545798_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * maxAgeMillisecs tells the manager how old a saved playlist may be, one day as a rule. 0 is
     * passed when track info must be restored.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The receiver adopts the
        // list on the first and falls back to expandPlaylist on the second.
        Intent loadIntent = new Intent("com.miritix.hlengiwemhlaba.Audio545798.PlaylistManager.action.LOAD", null,
                                   this, Audio545798_PlaylistManager.class);
        loadIntent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILENAME", "Audio545798_playlist.json");
        loadIntent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, using 0 when no row
     * is fully visible, for example on an empty list. The playback state name and the current
     * track are stored with it when a playlist exists, and commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Scrolls to the stored row, or to row 0 if none was saved. refreshPlaylistView calls it each
     * time it sets the playlist.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.miritix.hlengiwemhlaba.R.string.Audio545798_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent navigation is offered only when the shared resolver finds the parent for this screen.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Classes that count as this screen's parents, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.miritix.hlengiwemhlaba.R.array.activity_000_classes);
    }

    // A cached file counts only if the cache service is bound and the file exists on disk.
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Lets the service move to a reloaded copy of the playlist without losing its place. When the
     * service holds no playlist, the new list is handed over as it is. When the service plays a
     * different playlist, that playlist stays with it. Otherwise the current index is carried over
     * and the service ends up holding the new list.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers have already stored newPlaylist in the playlist field, so this compares
                // the service's list with the new one. An equal list needs no index repair and
                // only takes over the playback state.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist keeps it, because the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    // The service's index is kept when it still points at the playing item. If
                    // not, the playing item is searched for in the new list, first by item and
                    // then by URI. For example, if index 4 no longer matches and the item is found
                    // at 2, the new list's current index becomes 2. With no current item, the
                    // index stays unset.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so the row markers match what is
                // heard.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This is also reached when the service had no playlist, so an idle service adopts the
            // new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Final step of the track info flow, called from the metadata callback or directly for a
     * stream known to be bad. Task and item are cleared first, so a later cancel or instance save
     * sees nothing pending. Dialog work is posted through handler: dialog 3 is removed, the stream
     * name goes under the title after a blank line, and listener counts and bitrate fill the
     * Shoutcast section. Artist, album and year are blanked, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    String description = "";
                    // StreamMetadata.empty() is compared by reference, so the shared empty
                    // instance, like null, shows only the item title.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getName().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getName();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        description = getString(metadata.online != 0 ? com.miritix.hlengiwemhlaba.R.string.metadata_status_online :
                                                com.miritix.hlengiwemhlaba.R.string.metadata_status_offline) + newLine +
                            getString(com.miritix.hlengiwemhlaba.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                            getString(com.miritix.hlengiwemhlaba.R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                            getString(com.miritix.hlengiwemhlaba.R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                            getString(com.miritix.hlengiwemhlaba.R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URI that differs from lastBadStreamUri.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Compares with isSameAs, so a reloaded copy of this playlist still counts as the one the
     * service plays.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            isPlaying = true;
        }
        return isPlaying;
    }

    /**
     * statusText is recorded even when the view is missing. It is saved in the instance state and
     * compared with no_track by refreshPlaybackUi and by the service receiver.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(com.miritix.hlengiwemhlaba.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(com.miritix.hlengiwemhlaba.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setElapsedTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(com.miritix.hlengiwemhlaba.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Reuses one Toast, so quick taps on shuffle or repeat replace the message instead of queuing
     * several. A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            Toast toast = this.toast;
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                this.toast = toast;
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * First step for a ringtone, notification or alarm sound when the app may not change system
     * settings. The request code and row are parked in fields. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes with the storage
     * step. Cancel, dismissal or any other button clears both fields.
     */
    private void ensureWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(com.miritix.hlengiwemhlaba.R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         switch (which) {
                         case DialogInterface.BUTTON_POSITIVE:
                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                             intent.setData(Uri.parse("package:com.miritix.hlengiwemhlaba"));
                             startActivityForResult(intent, 50);
                             break;
                         case DialogInterface.BUTTON_NEGATIVE:
                             pendingPermissionRequest = -1;
                             pendingItemIndex = -1;
                             break;
                         default:
                             pendingPermissionRequest = -1;
                             pendingItemIndex = -1;
                             break;
                         }
                     }
                 },
                             new DialogInterface.OnCancelListener() {
                     public void onCancel(DialogInterface dialog) {
                         pendingPermissionRequest = -1;
                         pendingItemIndex = -1;
                     }
                 });
    }

    /**
     * The request code 1, 2 or 3 (ringtone, notification or alarm sound) goes with the permission
     * request, so onRequestPermissionsResult maps it back to a RingtoneManager type.
     */
    private void ensureStoragePermission(final int requestCode, final int itemIndex) {
        // If storage is already granted, the sound is set at once. Otherwise the system asks, with
        // a rationale dialog first when the platform says one is due, and
        // onRequestPermissionsResult finishes the job using pendingItemIndex. The rationale
        // dialog's OK button reads the request code from the field, not from the parameter.
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(com.miritix.hlengiwemhlaba.R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                                 switch (which) {
                                 case DialogInterface.BUTTON_POSITIVE:
                                     ActivityCompat.requestPermissions(Audio545798.this,
                                                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                       pendingPermissionRequest);
                                     break;
                                 case DialogInterface.BUTTON_NEGATIVE:
                                     pendingPermissionRequest = -1;
                                     pendingItemIndex = -1;
                                     break;
                                 default:
                                     pendingPermissionRequest = -1;
                                     pendingItemIndex = -1;
                                     break;
                                 }
                             }
                         },
                                     new DialogInterface.OnCancelListener() {
                             public void onCancel(DialogInterface dialog) {
                                 pendingPermissionRequest = -1;
                                 pendingItemIndex = -1;
                             }
                         });
            }
            else {
                ActivityCompat.requestPermissions(Audio545798.this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
        else {
            // Codes map to types: 1 is ringtone, 2 notification and 3 alarm. Any other code sets
            // nothing but still clears the pending fields.
            switch (requestCode) {
            case 1:
                setRingtoneForTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForTrack(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * track is not a live stream, and, for ringtones only, that the device has phone service. Each
     * failed check shows a toast and stops. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type, and reports back through broadcasts that SetRingtoneReceiver
     * receives.
     */
    private void setRingtoneForTrack(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.mediaType.isLive()) {
                        Toast.makeText(this, getString(com.miritix.hlengiwemhlaba.R.string.unable_to_set_live_stream,
                                                       getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.miritix.hlengiwemhlaba.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.miritix.hlengiwemhlaba.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.miritix.hlengiwemhlaba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.miritix.hlengiwemhlaba.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, com.miritix.hlengiwemhlaba.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, com.miritix.hlengiwemhlaba.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(com.miritix.hlengiwemhlaba.R.string.unable_to_set_no_external_storage,
                                           getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * SHUFFLE is drawn in primaryTint as the active state. SEQUENTIAL and any other mode reset the
     * drawable and use secondaryTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(com.miritix.hlengiwemhlaba.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(com.miritix.hlengiwemhlaba.R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(com.miritix.hlengiwemhlaba.R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The saved preference wins. loadSavedShuffleMode falls back to SEQUENTIAL and returns null
     * only when getPrefs yields null, so the playlist and service fallbacks are reached only in
     * that case.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode != null)
            return mode;
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Records the mode on the local playlist and shuffles it when the mode is SHUFFLE. The
     * service's playlist gets the mode too; it is shuffled only when it differs in content from
     * the local list or no local list exists. The mode is then saved under PLAYLIST_MODE and the
     * optional message is shown. A null message, as the options menu passes, shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist audioServicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || ! audioServicePlaylist.sameContent(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in secondaryTint, ALL_TRACKS the same icon in primaryTint,
     * and ONE_TRACK the repeat-one icon in primaryTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(com.miritix.hlengiwemhlaba.R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(com.miritix.hlengiwemhlaba.R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(com.miritix.hlengiwemhlaba.R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, com.miritix.hlengiwemhlaba.R.attr.colorPrimary));
                repeatButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(com.miritix.hlengiwemhlaba.R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(com.miritix.hlengiwemhlaba.R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode != null)
            return mode;
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The service gets the mode first, then the local playlist. The choice is saved under
     * REPEAT_MODE, so getRepeatMode returns it on the next launch.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Defaults to SEQUENTIAL when nothing is stored. A stored name that is not a ShuffleMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Same as loadSavedShuffleMode for REPEAT_MODE, defaulting to OFF; an unknown stored name also
     * throws.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Shows the current playlist. The first call creates the adapter with this screen's row layout
     * and this activity as listener; later calls swap the playlist in. The saved scroll row is
     * restored either way, and then pending auto-play is handled once both playlist and service
     * exist.
     */
    private void refreshPlaylistView() {
        if (playlistView == null)
            return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        com.miritix.hlengiwemhlaba.R.layout.audio_list_row_audio545798));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An auto-play row from the launch intent starts only when the service is preparing,
            // or is paused on another playlist, so a service that is playing is not interrupted.
            // The row is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                // With nothing pending the method ends here; pendingAutoPlay is already false in
                // that case.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public void onRowClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onRowContextMenu(ContextMenu menu, int index) {
        // Each entry uses its group id as the action code and its item id as the row index, and
        // onContextItemSelected reads both back. Group 6 is track info, groups 1 to 3 are the
        // three sound types, and group 4 is share. The ringtone entry also needs phone service,
        // and the info entry appears only when the row has an item.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, com.miritix.hlengiwemhlaba.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(com.miritix.hlengiwemhlaba.R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, Menu.NONE, com.miritix.hlengiwemhlaba.R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE, com.miritix.hlengiwemhlaba.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE, com.miritix.hlengiwemhlaba.R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, Menu.NONE, com.miritix.hlengiwemhlaba.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Request code 50 comes back from the write-settings screen. The result code is not used;
        // canWriteSettings is asked again. A grant moves on to the storage step with the parked
        // request and row, and a refusal drops them.
        case 50:
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingItemIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        // An item id of -1 carries no row, so the menu item goes to the superclass. Otherwise the
        // group id picks the action set up in onRowContextMenu, and unknown groups also go to the
        // superclass.
        if (index != -1) {
            switch (item.getGroupId()) {
            case 1:
                // Ringtone, notification and alarm share one route: the write-settings step first
                // when the app may not change settings, then the storage step.
                if (ringtoneMenuEnabled) {
                    boolean writeAllowed = canWriteSettings();
                    if (writeAllowed) {
                        ensureStoragePermission(1, index);
                    }
                    else {
                        ensureWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    boolean writeAllowed = canWriteSettings();
                    if (writeAllowed) {
                        ensureStoragePermission(2, index);
                    }
                    else {
                        ensureWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    boolean writeAllowed = canWriteSettings();
                    if (writeAllowed) {
                        ensureStoragePermission(3, index);
                    }
                    else {
                        ensureWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // Share uses nowPlayingText for the chosen row, and falls back to the app label in
                // the listening_to string if the text comes out empty.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = nowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(com.miritix.hlengiwemhlaba.R.string.listening_to, AppLabels.getLabel(this, appLabelRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, com.miritix.hlengiwemhlaba.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, com.miritix.hlengiwemhlaba.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Track info only parks the item and shows dialog 3; onPrepareDialog starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play for a downloadable, non-live item. A play intent with the row,
            // the playlist id, the manager prefix, the optional title and a PendingIntent for
            // loading the saved playlist is wrapped in a PendingIntent for AudioService. The bound
            // cache service queues the download with it. Without a binding, a DOWNLOAD intent with
            // AUTOPLAY true asks the cache service to do the same.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() &&
                        ! audioItem.mediaType.isLive()) {
                        // A new request code keeps this PendingIntent distinct from earlier ones
                        // whose intents differ only in extras, which the system would otherwise
                        // treat as the same PendingIntent.
                        int requestCode = IdGenerator.next();
                        Intent intent = new Intent("com.miritix.hlengiwemhlaba.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.miritix.hlengiwemhlaba.extra.TRACK_INDEX", index);
                        intent.putExtra("com.miritix.hlengiwemhlaba.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.miritix.hlengiwemhlaba.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.miritix.hlengiwemhlaba.extra.PLAYLIST_MANAGER_PREFIX", Audio545798_PlaylistManager.getPrefsPrefix());
                        String title = audioItem.title;
                        if (title != null && ! title.isEmpty()) {
                            intent.putExtra("com.miritix.hlengiwemhlaba.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio545798_PlaylistManager.createLoadIntent(this, "Audio545798_playlist.json");
                        intent.putExtra("com.miritix.hlengiwemhlaba.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.miritix.hlengiwemhlaba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.miritix.hlengiwemhlaba.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.miritix.hlengiwemhlaba.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.miritix.hlengiwemhlaba.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, com.miritix.hlengiwemhlaba.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download with the same item checks, through the bound cache service or a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() &&
                        ! audioItem.mediaType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.miritix.hlengiwemhlaba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.miritix.hlengiwemhlaba.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.miritix.hlengiwemhlaba.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups play the row exactly as a tap does.
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this playlist and the playlist allows
            // control of that row's cache item.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.canControlCacheItem(index);
                    if (isPlayingThisTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.canControlCacheItem(index);
                    if (isPlayingThisTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // Restart from the beginning. When this playlist controls the row, playback seeks to
            // 0. In any case a bound cache service has the row's stored number reset to 0, and the
            // list redraws when either happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.canControlCacheItem(index);
                    boolean needRefresh;
                    if (isPlayingThisTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        needRefresh = true;
                        if (audioCacheService != null) {
                            audioCacheService.setItemNumber(playlist.uriAt(index), 0);
                        }
                    }
                    else {
                        needRefresh = false;
                        if (audioCacheService != null) {
                            audioCacheService.setItemNumber(playlist.uriAt(index), 0);
                            needRefresh = true;
                        }
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, through the binding or through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.miritix.hlengiwemhlaba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.miritix.hlengiwemhlaba.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
            return handled;
        }
        else return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs: this runs once per id, while onPrepareDialog runs before every show.
        // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it. OK and
        // cancel both clear showingTrackInfo, so the info is not shown again after recreation.
        switch (id) {
        case 2: {
            trackInfoView = LayoutInflater.from(this)
                .inflate(com.miritix.hlengiwemhlaba.R.layout.audio_track_info, null);
            AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
            Dialog trackInfoDialog = trackInfoBuilder
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            dialog = trackInfoDialog;
            break;
        }
        // Dialog 3 is the indeterminate wait shown while info is fetched. Cancelling it cancels
        // the task, forgets the item and removes the dialog, so the next request creates a fresh
        // dialog and runs onPrepareDialog again.
        case 3: {
            final ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
            dialog = gettingTrackInfoDialog;
            gettingTrackInfoDialog.setMessage(getString(com.miritix.hlengiwemhlaba.R.string.getting_track_info));
            gettingTrackInfoDialog.setIndeterminate(true);
            gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.miritix.hlengiwemhlaba.R.menu.audio_list_options_menu, menu);
        // Share is removed when disabled; otherwise it is pinned to the action bar with its icon.
        if (! shareOptionEnabled) {
            menu.removeItem(com.miritix.hlengiwemhlaba.R.id.share);
        }
        else {
            MenuItem item = menu.findItem(com.miritix.hlengiwemhlaba.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.miritix.hlengiwemhlaba.R.drawable.ic_share_black_24dp);
                }
            }
        }
        // The refresh item is kept only for local-file playlists. If a refresh was requested
        // before the menu existed, it is expanded now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(com.miritix.hlengiwemhlaba.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(com.miritix.hlengiwemhlaba.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onClick(View v) {
        int id;

        if (v == null)
            return;
        id = v.getId();
        // Play hands this playlist to the service and starts at its current index, or at 0 with no
        // playlist. Play, pause and stop do nothing without a bound service.
        if (id == com.miritix.hlengiwemhlaba.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                intent.putExtra("com.miritix.hlengiwemhlaba.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.miritix.hlengiwemhlaba.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == com.miritix.hlengiwemhlaba.R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == com.miritix.hlengiwemhlaba.R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == com.miritix.hlengiwemhlaba.R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.previousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, com.miritix.hlengiwemhlaba.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == com.miritix.hlengiwemhlaba.R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, com.miritix.hlengiwemhlaba.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == com.miritix.hlengiwemhlaba.R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.miritix.hlengiwemhlaba.R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.miritix.hlengiwemhlaba.R.string.audio_shuffle_is_off));
            }
        }
        else if (id == com.miritix.hlengiwemhlaba.R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.miritix.hlengiwemhlaba.R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.miritix.hlengiwemhlaba.R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(com.miritix.hlengiwemhlaba.R.string.repeat_is_off));
                break;
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass handles the delayed load, an ad is loaded into contentAdLayout.
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout)findViewById(com.miritix.hlengiwemhlaba.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any track info fetch and drops the item and service references before the
        // superclass tears down the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Refresh saves the scroll row and expands the playlist again. The shuffle entries leave
        // handled false, so the superclass also sees them, and the repeat entries count as handled
        // only when a playlist exists. goto_current_track always answers with the no_current_track
        // toast.
        case com.miritix.hlengiwemhlaba.R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case com.miritix.hlengiwemhlaba.R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case com.miritix.hlengiwemhlaba.R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case com.miritix.hlengiwemhlaba.R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case com.miritix.hlengiwemhlaba.R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case com.miritix.hlengiwemhlaba.R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case com.miritix.hlengiwemhlaba.R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case com.miritix.hlengiwemhlaba.R.id.goto_current_track:
            handled = false;
            Toast.makeText(this, com.miritix.hlengiwemhlaba.R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Share prefers the service's track: its title unless the title reads no_track, followed
        // by the URI when the item is shareable. For example, title "Intro" on a shareable item
        // gives the listening_to text for "Intro", a space and the URI. Without a service track,
        // the playlist's current item goes through nowPlayingText. Empty text falls back to the
        // app label.
        case com.miritix.hlengiwemhlaba.R.id.share:
            {
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                String audioTitle = audioService.getTrackTitle();
                if (audioTitle != null && audioTitle.length() > 0 &&
                    ! audioTitle.equals(getString(com.miritix.hlengiwemhlaba.R.string.no_track))) {
                    nowPlaying = getString(com.miritix.hlengiwemhlaba.R.string.listening_to, audioTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.currentIndex() != -1){
                AudioItem audioItem = playlist.current();
                nowPlaying = nowPlayingText(audioItem);
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(com.miritix.hlengiwemhlaba.R.string.listening_to, AppLabels.getLabel(this, appLabelRes));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            handled = true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row, playback state and current track are saved every time the screen leaves
        // the foreground.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        // Dialog 2 is filled only while showingTrackInfo is set. The title falls back to
        // track_has_no_title. Artist, album, year, Shoutcast and description each show their
        // heading, divider and text only when the text is non-empty, and hide all three otherwise,
        // so a reused dialog never keeps a section from an earlier track.
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(com.miritix.hlengiwemhlaba.R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(com.miritix.hlengiwemhlaba.R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(com.miritix.hlengiwemhlaba.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.miritix.hlengiwemhlaba.R.id.artist_line);
                TextView artistText = (TextView)(trackInfoView.findViewById(com.miritix.hlengiwemhlaba.R.id.artist_text));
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
                }
                else {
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
                View albumHeading = trackInfoView.findViewById(com.miritix.hlengiwemhlaba.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.miritix.hlengiwemhlaba.R.id.album_line);
                TextView albumText = (TextView)(trackInfoView.findViewById(com.miritix.hlengiwemhlaba.R.id.album_text));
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
                }
                else {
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
                View yearHeading = trackInfoView.findViewById(com.miritix.hlengiwemhlaba.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.miritix.hlengiwemhlaba.R.id.year_line);
                TextView yearText = (TextView)(trackInfoView.findViewById(com.miritix.hlengiwemhlaba.R.id.year_text));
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
                }
                else {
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
                View shoutcastHeading = trackInfoView.findViewById(com.miritix.hlengiwemhlaba.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.miritix.hlengiwemhlaba.R.id.shoutcast_line);
                TextView shoutcastText = (TextView)(trackInfoView.findViewById(com.miritix.hlengiwemhlaba.R.id.shoutcast_text));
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
                }
                else {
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
                View descriptionHeading = trackInfoView.findViewById(com.miritix.hlengiwemhlaba.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.miritix.hlengiwemhlaba.R.id.description_line);
                TextView descriptionText = (TextView)(trackInfoView.findViewById(com.miritix.hlengiwemhlaba.R.id.description_text));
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
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.miritix.hlengiwemhlaba.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the view has handled pending work
                            // such as laying out the new description text.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
            break;
        // Dialog 3 starts the fetch each time it is prepared, chosen by the item's type: stream
        // metadata for live items, tag data for assets and for other items. With no parked item, a
        // missing_track toast appears instead.
        case 3: {
            final AudioItem gettingTrackInfoItem = trackInfoItem;
            if (gettingTrackInfoItem != null) {
                if (gettingTrackInfoItem.mediaType.isLive()) {
                    String uri = gettingTrackInfoItem.uri;
                    // isDifferentFromLastBad is true unless the URI equals lastBadStreamUri. In that case
                    // no fetch happens and empty metadata is shown at once.
                    if (isDifferentFromLastBad(uri)) {
                        trackInfoItem = gettingTrackInfoItem;
                        MetadataFetchTask.LoaderListener metadataCallback = new MetadataFetchTask.LoaderListener() {
                                public final void onMetadataLoaded(StreamMetadata metadata) {
                                    showTrackInfo(gettingTrackInfoItem, metadata);
                                }
                                public final void onFailure(String uri, int code) {
                                    // Codes -3 and -1 record the URI, so later requests for that
                                    // stream skip the fetch. Other codes leave lastBadStreamUri as
                                    // it was.
                                    if (code == -3 || code == -1) {
                                        lastBadStreamUri = uri;
                                    }
                                }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(metadataCallback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{uri});
                    }
                    else {
                        showTrackInfo(gettingTrackInfoItem, StreamMetadata.empty());
                    }
                }
                else {
                    trackInfoItem = gettingTrackInfoItem;
                    // Shared by the asset and local tasks. It clears the pending state, removes
                    // dialog 3 and shows dialog 2 with title, album, artist and year, using blanks
                    // when no metadata came back.
                    TrackInfoListener infoCallback = new TrackInfoListener() {
                            public final void onTrackInfo(TrackInfo metadata) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                if (metadata != null) {
                                    trackInfoTitle = gettingTrackInfoItem.title;
                                    trackInfoAlbum = metadata.album;
                                    trackInfoArtist = metadata.artist;
                                    trackInfoYear = metadata.year;
                                }
                                else {
                                    trackInfoTitle = gettingTrackInfoItem.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = gettingTrackInfoItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                    };
                    if (gettingTrackInfoItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String localFolderPath;
                            String assetPath;
                            assetPath = gettingTrackInfoItem.uri;
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example, folder "music" and uri "a.mp3" become "music/a.mp3". A restored
                            // screen may not have its playlist back yet.
                            localFolderPath = playlist != null ? playlist.folder : null;
                            if (localFolderPath != null && ! "".equals(localFolderPath)) {
                                assetPath = localFolderPath + "/" + assetPath;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor. That path drops the pending state and names
                            // the track in a toast.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // Posted, so the removal runs after onPrepareDialog has returned.
                                handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio545798.this, getString(com.miritix.hlengiwemhlaba.R.string.error_getting_track_info,
                                                                                           gettingTrackInfoItem.title), Toast.LENGTH_LONG).show();
                                        }
                                });
                            }
                        }
                    }
                    else {
                        // Items that are not assets are read from their URI by LocalInfoTask.
                        LocalInfoTask localInfoTask = new LocalInfoTask(infoCallback);
                        trackInfoTask = localInfoTask;
                        localInfoTask.execute(new String[]{gettingTrackInfoItem.uri});
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(Audio545798.this, com.miritix.hlengiwemhlaba.R.string.missing_track, Toast.LENGTH_LONG).show();
                            }
                    });
                }
            }
            break;
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes. A repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem item = menu.findItem(com.miritix.hlengiwemhlaba.R.id.shuffle_mode);
        SubMenu subMenu;
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                        com.miritix.hlengiwemhlaba.R.id.shuffle_mode_off : com.miritix.hlengiwemhlaba.R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(com.miritix.hlengiwemhlaba.R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = com.miritix.hlengiwemhlaba.R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    id = com.miritix.hlengiwemhlaba.R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = com.miritix.hlengiwemhlaba.R.id.repeat_mode_all;
                    break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 set the matching sound for the parked row when the first result is a grant.
        // An empty result array, as for an interrupted request, counts as a refusal. The parked
        // request and row are cleared after any code, including ones passed to the superclass.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneForTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneForTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneForTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for local-file playlists. When the screen returns after being stopped, the
        // manager's last status decides the next step: EXPANDED expands again, SAVED reloads the
        // saved list no older than a day, and other statuses leave the playlist as it is.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio545798_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the track info flow so a recreated screen can continue it: the pending item while
        // a fetch runs, the last bad stream, the showing flag and every text section. The
        // description's scroll offset is read from the live view only while dialog 2 shows;
        // otherwise onCreate restores 0. statusText keeps the bar's title.
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.miritix.hlengiwemhlaba.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlaybackMode(this);
        // serviceStarted marks a bind that was requested but may not have connected yet, so a
        // second onStart does not bind twice.
        if (! serviceBound && ! serviceStarted) {
            serviceStarted = true;
            Intent startIntent = new Intent("com.miritix.hlengiwemhlaba.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.miritix.hlengiwemhlaba.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field is null after onStop, so each start registers exactly one service
        // receiver, one ringtone receiver and one playlist-manager receiver on the local broadcast
        // manager.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.hlengiwemhlaba.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.hlengiwemhlaba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.hlengiwemhlaba.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.hlengiwemhlaba.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.hlengiwemhlaba.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.hlengiwemhlaba.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.hlengiwemhlaba.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.hlengiwemhlaba.Audio545798.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.hlengiwemhlaba.Audio545798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.hlengiwemhlaba.Audio545798.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.hlengiwemhlaba.Audio545798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.hlengiwemhlaba.Audio545798.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The binding connects asynchronously, so on a first start this shows the idle state.
        // onServiceConnected refreshes the bar again once the service arrives.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves a local-file playlist unless the manager is already saving. The cache task is
        // cancelled, and the service is unbound when a binding exists or was requested.
        if (playlistExpandable && ! Audio545798_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // titleView and seekBar are dropped, so onStart looks them up again and a pending progress
        // poll finds no seek bar; the refresh item is collapsed last.
        titleView = null;
        seekBar = null;
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On connect, the service is taken from the binder and the bar refreshed, with blinking when
     * this playlist is paused. A service holding no tracks receives this playlist. A service on
     * another playlist is left alone. The icons are then redrawn for the current modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                audioService = (AudioService)((ServiceBinder)binder).service.get();
                serviceBound = true;
                refreshPlaybackUi();
                if (audioService != null) {
                    if (isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    else if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                    // Pending auto-play also runs here, because the playlist may be ready before
                    // the service connects; refreshPlaylistView covers the opposite order.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    }
                    else if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            // Only the flag is cleared. audioService stays set, so the next playTrackAt binds
            // again.
            public final void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
            // On connect, the cache service selects the shared cache file and merges this screen's
            // own cache file into it.
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
                cacheBound = true;
                audioCacheService.select("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio545798_cache.dat");
            }

            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                pendingCache = null;
            }
    };

    @Override
    protected void setContentView() {
        setContentView(com.miritix.hlengiwemhlaba.R.layout.audio_main);
    }

    private Toast toast = null;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // A swatch other than the all-ones value colors the player bar. The body text color goes
        // to applyThemeColors, which treats the all-ones value as use the theme.
        if (swatchColor != 0xffffffff) {
            toolbarColor = swatchColor;
            LinearLayout playerLayout = (LinearLayout)findViewById(com.miritix.hlengiwemhlaba.R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean getTrackInfo = false;
        Intent intent;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.miritix.hlengiwemhlaba.R.string.Audio545798_activity_title);
        // The controls are inflated from a stub. With NO_ID as the inflated id, the inflated view
        // keeps the id from its own layout. A stub that yields no view is hidden.
        ViewStub controlsViewStub = (ViewStub)findViewById(com.miritix.hlengiwemhlaba.R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(com.miritix.hlengiwemhlaba.R.layout.music_controls);
            controlsViewStub.setInflatedId(View.NO_ID);
            View controlsView = controlsViewStub.inflate();
            if (controlsView == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.miritix.hlengiwemhlaba.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.miritix.hlengiwemhlaba.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = null;
        button = (ImageButton)findViewById(com.miritix.hlengiwemhlaba.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.miritix.hlengiwemhlaba.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.miritix.hlengiwemhlaba.R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.miritix.hlengiwemhlaba.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.miritix.hlengiwemhlaba.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        playlistView = (RecyclerView)findViewById(com.miritix.hlengiwemhlaba.R.id.recycler);
        // Fixed size lets the RecyclerView skip measuring itself again when rows change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appLabelRes == 0xffffffff) {
            appLabelRes = AppLabels.getLabelRes(this);
        }
        // State from a previous instance is restored: the track info texts, the pending item whose
        // presence sets getTrackInfo, the status title, and the refresh and expandable flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                getTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        if (intent != null) {
            // An "AutoPlayTrack" extra names a row to start once the playlist and service are
            // ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is not already loading, the playlist source is decided here. Local
        // files mean a managed load, with a zero age limit when track info is being restored and
        // one day otherwise. Without local files, the list is built from the arrays and shown at
        // once.
        if (! Audio545798_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasLocalFiles(this,
                                                     com.miritix.hlengiwemhlaba.R.array.Audio545798_track_types,
                                                     com.miritix.hlengiwemhlaba.R.array.Audio545798_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || getTrackInfo)
                    maxAgeMillisecs = 0;
                requestPlaylistLoad(maxAgeMillisecs);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio545798/playlist_2";
                builder = builder.withResources(this,
                        com.miritix.hlengiwemhlaba.R.array.Audio545798_track_files,
                        com.miritix.hlengiwemhlaba.R.array.Audio545798_track_titles,
                        com.miritix.hlengiwemhlaba.R.array.Audio545798_track_descriptions,
                        com.miritix.hlengiwemhlaba.R.array.Audio545798_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // With a load already running, no second one starts. A fresh launch still works out
            // the flags, and the refresh item is expanded while the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasLocalFiles(this,
                                                         com.miritix.hlengiwemhlaba.R.array.Audio545798_track_types,
                                                         com.miritix.hlengiwemhlaba.R.array.Audio545798_track_files);
                needRefreshAction = playlistExpandable;

            }
            if (Audio545798_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout)findViewById(com.miritix.hlengiwemhlaba.R.id.contentAdLayout));

        WindowManager windowService = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The all-ones argument makes applyThemeColors take the tints from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(0xffffffff);

    }

    /**
     * Recognises the success and error broadcasts from SetRingtoneService and takes no further
     * action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.hlengiwemhlaba.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.miritix.hlengiwemhlaba.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns the manager's results into the screen's playlist. Loaded and expanded lists are
     * adopted with the saved modes and synced with the service. A list that could not be loaded
     * leads to expansion, and an expansion error collapses the refresh item.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean shouldPlay = false;
            String action = intent.getAction();
            if ("com.miritix.hlengiwemhlaba.Audio545798.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // shouldPlay is decided before playlist is replaced, while it still names the
                // previous list: the service must be idle or playing that same playlist.
                if (audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist))) {
                    shouldPlay = true;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio545798_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved modes overwrite whatever the loaded list carries, so the
                    // preferences stay the source of shuffle and repeat.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted list is saved back through the manager before the service and
                    // the bar are updated.
                    savePlaylist();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.miritix.hlengiwemhlaba.Audio545798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is expanded from the arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.miritix.hlengiwemhlaba.Audio545798.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, but without a save here, since
                // expandPlaylist asked the manager to save after expanding. The refresh item is
                // collapsed afterwards.
                if (audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist))) {
                    shouldPlay = true;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio545798_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.miritix.hlengiwemhlaba.Audio545798.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.miritix.hlengiwemhlaba.Audio545798.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING acts, by collapsing the refresh item. A status name that is
                // not a PlaylistStatus constant makes valueOf throw.
                String status = intent.getStringExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another playlist or none, so this
            // bar only follows its own playlist.
            if (! isPlayingThisPlaylist())
                return;
            if ("com.miritix.hlengiwemhlaba.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.miritix.hlengiwemhlaba.extra.STATE");
                intent.getIntExtra("com.miritix.hlengiwemhlaba.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant; a missing extra or an unknown
                // name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused swaps in the play button and starts the elapsed time blinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                // Preparing shows the service's title and the pause button and resets progress
                // while the next track loads.
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setElapsedTimeText("0:00");
                    break;
                // Stopped resets the bar and blanks a real title, but leaves no_track in place.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(com.miritix.hlengiwemhlaba.R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setElapsedTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null &&
                        ! statusText.equals(getString(com.miritix.hlengiwemhlaba.R.string.no_track))) {
                        setTitleText("");
                    }
                    break;
                }
                // The list redraws after every state change so the rows show the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.miritix.hlengiwemhlaba.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // refreshPlaybackUi takes from the service's duration.
                    int position = intent.getIntExtra("com.miritix.hlengiwemhlaba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.miritix.hlengiwemhlaba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. New text replaces the title unless the service is
                // stopped and the bar holds a real title; then the title is blanked. For example,
                // after Stopped has set the title to an empty string, a later text change while
                // stopped blanks it again.
                String newText = intent.getStringExtra("com.miritix.hlengiwemhlaba.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0) {
                    newText = getString(com.miritix.hlengiwemhlaba.R.string.no_track);
                }
                else if (audioService == null ||
                         audioService.getPlaybackState() != AudioService.PlaybackState.Stopped ||
                         statusText == null ||
                         statusText.equals(getString(com.miritix.hlengiwemhlaba.R.string.no_track))) {
                }
                else {
                    newText = "";
                }
                setTitleText(newText);
            }
            else if ("com.miritix.hlengiwemhlaba.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title.
                String message = intent.getStringExtra("com.miritix.hlengiwemhlaba.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }

            }
            else if ("com.miritix.hlengiwemhlaba.broadcast.TRACK_CHANGED".equals(action)) {
            }
        }
    }

    /**
     * Background pass that makes the cache records agree with the files on disk and with playback,
     * and tells onPostExecute whether any record changed. Everything is read through activity,
     * which must be set before execute. A cancel stops the loop at the next item.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio545798 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean listChanged = false;
            if (playlist != null &&
                activity.audioCacheService != null) {
                // Caching and downloading are decided once for the whole pass.
                boolean isCacheEnabled = NetworkUtils.isCacheEnabled();
                boolean isDownloadEnabled = NetworkUtils.isCellularConnected();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
                    // Outside this playlist, the current item is AudioItem.empty(). isCurrentItem
                    // is used only together with isThisPlaylist, so no row counts as current then.
                    AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    int i = 0;
                    while (i < n) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // A pinned record loses its pin when caching is off or its file is
                                // gone. A downloaded but unpinned record is pinned if its file is
                                // present and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (! (isCacheEnabled && activity.isCachedFilePresent(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && activity.isCachedFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when isCellularConnected is
                                // true, and never for live or non-downloadable items.
                                if (isDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && ! audioItem.mediaType.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                         cacheState == CacheItem.CacheState.STREAMING) {
                                    if (! isThisPlaylist || ! isCurrentItem) {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            CacheItem.CacheState state;
                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused. In any other service state it is skipped and its
                            // record stays unchanged.
                            if (isThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    i++;
                                    continue;
                                }
                                activity.audioCacheService.setItemState(itemUri, state);
                                listChanged = true;
                            }
                        }
                        i++;
                    }
                }
                else {
                    // Without a service, only the pin and downloaded checks run.
                    int n = activity.playlist.size();
                    int i = 0;
                    while (i < n) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.pinned) {
                                    if (isCacheEnabled && activity.isCachedFilePresent(cacheItem.path)) {
                                        // do not change
                                    }
                                    else {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && activity.isCachedFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return listChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground redraws the list only when a record changed and the
            // task was not cancelled.
            Boolean listChangedFlag = (Boolean)result;
            if (! isCancelled() && listChangedFlag && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Cancelled and cleared in onStop.
     */
    private Audio545798.CacheSyncTask cacheTask;
}
