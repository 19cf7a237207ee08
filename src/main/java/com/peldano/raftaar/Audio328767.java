/*
 * Runs an audio player screen: a RecyclerView of playlist tracks, play, pause, previous, next,
 * shuffle and repeat controls, a seek bar and a now-playing title line, all driven by a bound
 * AudioService that receives playback commands as startService intents. onStart binds AudioService
 * and AudioCacheService and registers four broadcast receivers; onStop undoes all of it, so state
 * reaches the UI through the binder references or through state, position, cache and playlist
 * broadcasts in between. The playlist is either built directly from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved through Audio328767_PlaylistManager,
 * whose broadcasts replace the activity's playlist and hand it to the service. A CacheSyncTask
 * reconciles each row's cache entry with the player and with files on disk. Long-press items start
 * downloads, playback commands, sharing, track-info lookups or ringtone setting, the last one
 * after the write-settings and storage permissions are obtained.
 */
package com.peldano.raftaar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio328767 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener {
    /**
     * File for getSharedPreferences that holds the shuffle and repeat modes; getShuffleMode and
     * getRepeatMode read it, and setShuffleMode and setRepeatMode write it. The list position and
     * player state go instead to the activity's own getPreferences file under the keys below.
     */
    private static final String PREFS_NAME = "com.peldano.raftaar.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * savePlaybackState writes all three of these keys; in this file refreshTrackList reads back
     * only the list index, to restore the scroll position.
     */
    static final String PREF_LIST_INDEX = "listIndex";
    static final String PREF_PLAYER_STATE = "playerState";
    static final String PREF_CURRENT_TRACK = "currentTrack";

    // Saved instance state keys
    private static final String ICICLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Holds the Parcelable AudioItem whose metadata fetch was running, so a recreated activity has
     * pendingItem set again for the GET_TRACK_INFO_DIALOG path in onPrepareDialog.
     */
    private static final String ICICLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Key for lastBadHtml, so a stream whose metadata fetch failed is still skipped by hasNewHtml
     * after the activity is recreated.
     */
    private static final String ICICLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String ICICLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String ICICLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String ICICLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String ICICLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String ICICLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String ICICLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String ICICLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String ICICLE_STATUS_TEXT = "StatusText";
    /**
     * These three keys carry the refresh-progress flags and playlistExpandable across recreation;
     * in the branch where the PlaylistManager is already busy, onCreate recomputes
     * playlistExpandable only when there is no saved bundle, so the saved values stand otherwise.
     */
    private static final String ICICLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String ICICLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String ICICLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // UI timer
    private static final long POSITION_UPDATE_INTERVAL_MILLISECS = 1000;

    /**
     * IDs for the deprecated managed-dialog API: showDialog with one of these leads to
     * onCreateDialog once and to onPrepareDialog on each show, until removeDialog discards the
     * instance.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume setting a sound.
     */
    private static final int WRITE_PERMISSION_REQUEST = 50;

    /**
     * Context-menu group IDs. onCreateTrackMenu adds each entry with one of these as its group and
     * the row index as its item ID, and onContextItemSelected switches on the group. The first
     * three also serve as the storage-permission request codes, so onRequestPermissionsResult maps
     * 1, 2 and 3 back to ringtone, notification and alarm; the values therefore have to stay
     * distinct.
     */
    static final int OPTIONS_MENU_GROUP_RINGTONES = 1;
    static final int OPTIONS_MENU_GROUP_NOTIFICATION_SOUNDS = 2;
    static final int OPTIONS_MENU_GROUP_ALARM_SOUNDS = 3;
    static final int OPTIONS_MENU_GROUP_SHARE = 4;
    static final int OPTIONS_MENU_GROUP_DOWNLOAD_PLAY = 11;
    static final int OPTIONS_MENU_GROUP_DOWNLOAD_ONLY = 12;
    static final int OPTIONS_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    static final int OPTIONS_MENU_GROUP_PLAY = 14;
    static final int OPTIONS_MENU_GROUP_PLAY_PLAYLIST_ITEM = 15;
    static final int OPTIONS_MENU_GROUP_PAUSE = 16;
    static final int OPTIONS_MENU_GROUP_STOP = 17;
    static final int OPTIONS_MENU_GROUP_RESTART_TRACK = 18;
    static final int OPTIONS_MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Group for the track-info entry; selecting it stores pendingItem and shows
     * GET_TRACK_INFO_DIALOG, which starts the metadata fetch.
     */
    static final int OPTIONS_MENU_GROUP_TRACK_INFO = 6;

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the "material" parent is available.
     */
    private static AndromoActivity.NavigationChecker navChecker = new AndromoActivity.NavigationChecker();

    /**
     * -1 means the label resource has not been read yet; onCreate fills it once from AppInfo, and
     * the share code uses the label as the fallback text when no track text can be built.
     */
    int appLabelRes = -1;

    // Permission request
    private int pendingPermissionType = -1, pendingTrackIndex = -1;

    // Track metadata sub-dialog
    private View trackInfoView;

    /**
     * Contents of the track-info dialog: set by showTrackInfo or by the file and asset metadata
     * callback just before showDialog, read by onPrepareDialog, and saved in the bundle by
     * onSaveInstanceState. A null or empty value hides that row of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track whose info is being fetched
    AudioItem pendingItem;
    /**
     * The metadata task currently running, kept so cancelling the progress dialog or destroying
     * the activity can cancel it; it is set to null once a result is shown or the fetch fails.
     */
    TrackInfoTask pendingInfoTask;

    // Last stream URI that returned unusable HTML
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays need the PlaylistManager to build the playlist; onCreate
     * uses it to choose between loading a saved file and building the list directly, and onRestart
     * and onStop use it to decide whether to reload or save.
     */
    private boolean playlistExpandable;
    /**
     * A play request waiting for both a playlist and a bound service; onServiceConnected and
     * refreshTrackList check it, and whichever acts on it clears it so track 0 is not started
     * again on a later reconnect.
     */
    private boolean startPlaybackPending;
    private boolean retainingConfig;

    // The main view
    protected RecyclerView trackList;

    /**
     * Used both to restore the saved first visible row in refreshTrackList and to read it back in
     * savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;

    // The toolbar refresh item while the playlist is expanding
    private MenuItem refreshMenuItem;

    // These are state flags to defer starting progress
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all; startProgressWhenReady
     * separately remembers a showRefreshAction call made before that item existed.
     */
    private boolean needRefreshAction;

    // Track metadata dialog
    boolean showingTrackInfo;

    // The current playlist
    private Playlist playlist;

    /**
     * Null until the cache service connects and again after it disconnects; handed to the adapter
     * so rows can show download state.
     */
    private AudioCacheManager cacheManager;

    // UI widgets
    private SeekBar seekBar;
    /**
     * Widget references are looked up lazily with findViewById; onStop and playTrack set
     * trackTitleView to null, and onStop sets seekBar to null, so the next use finds them again
     * and refreshes their contents.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Current player
    private PlayerType playerType = PlayerType.STREAM;

    // Toast for misc notifications
    private Toast toast = null;

    // Themable color set
    private int activeTint = 0xdfffffff;
    /**
     * Starts equal to activeTint; applyThemeColors replaces it with a blend of the toolbar
     * background and activeTint, used for shuffle and repeat when they are off.
     */
    private int inactiveTint = 0xdfffffff;

    // Player service
    private AudioService audioService;
    /**
     * bindRequested becomes true as soon as bindService is called, serviceBound only when the
     * connection arrives; onStart checks both so it does not bind twice, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Cache service
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart, so it is true from the request onward rather
     * than only after the connection; onStop unbinds and clears it.
     */
    private boolean cacheBound;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Task for syncing state of track list with cache manager
    private CacheSyncTask cacheTask;

    // Device services and features
    private boolean ringtoneEnabled = true;
    /**
     * These flags, all true here, decide which entries onCreateTrackMenu offers and whether
     * onContextItemSelected acts on them; shareMenuEnabled instead decides whether the toolbar
     * share item stays.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Color selection
    private int toolbarColor;

    // Blinks the current time while buffering or paused
    private boolean blinkOn = false;
    /**
     * Each run flips the current-time view between visible and invisible, so repeated runs make it
     * blink. The Paused handling starts it, and Preparing, Playing and Stopped stop it and then
     * force the view VISIBLE, so the time is not left hidden after a blink.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The runnable can fire before the time view has been looked up, in which case it does
            // nothing and leaves blinkOn unchanged.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Track status text for restoring state
    private String statusText;

    // Posts UI updates to the main thread
    private final Handler handler = new Handler();

    // Remember our orientation to detect when it's changed
    private int lastRotation = -1;

    // Player service connection tracking connects and disconnects
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Called on the main thread when a bind from onStart or playTrack completes. It takes the
        // service instance out of the binder, refreshes the seek bar, then reconciles playlists: a
        // service with nothing to play gets this activity's playlist, a service already on the
        // same playlist makes the activity and its adapter adopt the service's instance, and a
        // service on a different playlist is left as it is.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to the service, cast the IBinder and get the service instance
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // Update the player state
            updateSeekBar();

            // If we connected while paused then start the blinker
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Sync the service with the Activity's playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or zero-size service playlist counts as nothing to play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has nothing to play, give it this playlist
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                } else {
                    // If the service is playing this playlist use its instance
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here the activity and the service hold the same Playlist object, so
                        // a current-index change made by either side is seen by both, and the
                        // adapter is repointed to that object as well.
                        playlist = servicePlaylist;

                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);

                        TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // If this was a fresh playlist loading, start playing from the beginning.
                if (startPlaybackPending) {
                    // startPlaybackPending is a play request made before the service was bound. It
                    // starts track 0 once and is then cleared, so a reconnect does not restart
                    // playback.
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    // Cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once bound, the cache service is told this screen's cache data file name, becomes the
        // cacheManager the rows read from, and a sync pass runs; syncCache returned early before
        // this point because cacheService was still null.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to the service, cast the IBinder and get the service object
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestPendingLoad("Audio328767_cache.dat");

            // The rows show the cache's state from now on
            cacheManager = cacheService;
            TrackListAdapter adapter = trackList != null ? (TrackListAdapter)trackList.getAdapter() : null;
            if (adapter != null) {
                adapter.setCache(cacheManager);
            }
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheManager here leaves the adapter holding the object it was given in the
            // connect callback.
            cacheBound = false;
            cacheManager = null;
        }
    };

    // The position updater task
    private Runnable progressUpdater = new Runnable() {
        // Self-rescheduling position poll: each run copies the service's position into the seek
        // bar and the time label, then posts itself again 1000 ms later while the service reports
        // playing, so the loop ends by itself on pause or stop. updateSeekBar starts it.
        @Override
        public void run() {
            // Request service's position if we're bound to it
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int pos = audioService.getCurrentPosition();
            // A position of -1 is shown as 0:00; setProgress clamps the -1 to the bar's minimum.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            // If we're still playing, schedule accordingly
            if (audioService.isPlaying()) {
                // Posting through the seek bar ties the callback to that view; after onStop sets
                // the field to null, a pending run returns at the null check above.
                seekBar.postDelayed(Audio328767.this.progressUpdater, POSITION_UPDATE_INTERVAL_MILLISECS);
            }
        }
    };

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item: the title, then a parenthesised list of whichever of album,
     * artist and year are non-empty, in that order and joined by ", ", then the item's URI when
     * hasShareableUri is true, all passed to the listening_to string. For example title "Song",
     * empty album, artist "Band", year "1999" gives "Song (Band, 1999)". Without a title only the
     * URI is used, and a null item or one with neither gives an empty string, which callers
     * replace with the app label.
     */
    private String buildNowPlayingText(AudioItem item) {
        String playing = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                String details = "";
                // The parentheses are added only when at least one of the three parts is present,
                // so a title alone gives "Song" with no empty "()".
                if (haveAlbum || haveArtist || haveYear) {
                    details += " (";

                    if (haveAlbum) {
                        details += album;
                        if (haveArtist) {
                            details += ", " + artist;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveArtist) {
                        details += artist;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveYear) {
                        details += year;
                    }

                    details += ')';
                }

                playing = title + details;

                // Add link if the item has one to share
                if (item.hasShareableUri()) {
                    if (playing.length() > 0) {
                        playing += " ";
                    }
                    playing += item.uri;
                }

            } else {
                // An item without a title is described by its URI alone. A null item, or one
                // without a URI, yields an empty string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    playing = item.uri;
                }
            }
        }

        // An empty result is returned unwrapped, so callers can test its length to decide on a
        // fallback.
        return playing.length() > 0 ? getString(R.string.listening_to, playing) : "";
    }


    /**
     * Background pass that reconciles the cache service's per-URI entries with the playlist, the
     * files on disk and, when bound, the player. doInBackground returns a Boolean that is true
     * when any entry was changed, and onPostExecute redraws the rows only in that case.
     * isCancelled is checked between tracks, so a newer pass started by syncCache stops this one
     * at the next track.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; doInBackground dereferences it at once, so a task must
         * not be run without it.
         */
        Audio328767 activity;

        /**
         * Two modes: with the audio service known, each row is checked against the service's
         * current item as well as for downloads; without it, only the downloaded flags are
         * checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // pass returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Get cache preferences
                boolean retainDownloaded = CachePrefs.keepDownloads();
                boolean cacheDownloads = CachePrefs.autoDownload();

                if (activity.audioService != null) {
                    // Current track in service's playlist
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceTrack = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Check every item in playlist against current and cached states
                    int nTracks = activity.playlist.size();
                    for (int i = 0; i < nTracks && !isCancelled(); ++i) {
                        AudioItem activityTrack = activity.playlist.getItem(i);
                        if (activityTrack == null) {
                            continue;
                        }

                        String uri = activityTrack.uri;
                        // True when this row's item matches the item the service is on.
                        boolean current = activityTrack.matches(serviceTrack);

                        // Check whether the current cache state is wrong in the activity's playlist
                        if (activity.cacheService.contains(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);

                            // A downloaded flag survives only when the keep-downloads preference
                            // is on and the file at getFilePath for the URI still exists;
                            // otherwise it is cleared. With keep-downloads off, every cached track
                            // of this playlist loses its flag on the next pass.
                            if (item.downloaded) {
                                boolean fileExists = retainDownloaded && activity.cacheService != null
                                        && uri != null && uri.length() > 0
                                        && new File(activity.cacheService.getFilePath(uri)).exists();
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                            }

                            CacheItem.CacheState cacheState = item.state;
                            // A QUEUED entry is only started downloading, never demoted. A PLAYING
                            // or STREAMING entry that is not the service's current track is set to
                            // STOPPED: for example, if the service moved from track 3 to track 4,
                            // track 3 becomes STOPPED here and track 4 gets its live state just
                            // below.
                            if (cacheDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                // Live streams and items that are not downloadable are left
                                // queued.
                                if (activityTrack.isDownloadable() && !activityTrack.mediaType.isLiveStream()) {
                                    activity.cacheService.downloadFile(activityTrack.uri, false, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && !(isCurrent && current)) {
                                // Stop current playback if no longer playing
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // Set playing or streaming status if the service is playing
                        if (isCurrent && current) {
                            // This runs whether or not the cache already has an entry for the URI.
                            // A current track that is neither playing nor paused, for instance
                            // while preparing or stopped, keeps whatever status it had.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // When the service is not bound only the downloaded state is checked
                    int nTracks = activity.playlist.size();
                    for (int i = 0; i < nTracks && !isCancelled(); ++i) {
                        AudioItem activityTrack = activity.playlist.getItem(i);
                        if (activityTrack == null) {
                            continue;
                        }

                        String uri = activityTrack.uri;
                        if (activity.cacheService.contains(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);

                            if (item.downloaded) {
                                boolean fileExists = retainDownloaded && activity.cacheService != null
                                        && uri != null && uri.length() > 0
                                        && new File(activity.cacheService.getFilePath(uri)).exists();
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                            }

                        }
                    }
                }

            }

            // The primitive is boxed to a Boolean, which onPostExecute casts back.
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the rows are redrawn only when the pass changed something
            // and was not cancelled.
            Boolean updated = (Boolean)result;
            if (!isCancelled()) {
                if (updated && activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds the player UI, restores dialog, title and refresh state from the bundle, then sets up
     * the playlist in one of three ways: a PlaylistManager load for an expandable playlist, a
     * builder over the resource arrays for a fixed one, or, when the manager is already loading or
     * expanding, only the refresh-progress state, so its broadcast delivers the playlist later.
     * Binding the services and registering receivers are left to onStart.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio328767_activity_title);

        // Player UI widgets
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub can be absent from the layout; the controls are then simply not inflated, and
        // every later lookup of them copes with null.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the ID from its own layout file instead of
            // replacing it with the stub's.
            stub.setInflatedId(View.NO_ID);
            View contents = stub.inflate();

            if (contents == null) {
                stub.setVisibility(View.GONE);
            }

        }

        // Each control registers this activity as its click listener, and onClick dispatches on
        // the view ID.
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

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, which lets it
        // skip relayout of itself on updates.
        trackList.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Read App label
        if (appLabelRes == -1) {
            // Read once per instance; the -1 test stops a second lookup.
            appLabelRes = AppInfo.getLabelResId(this);
        }

        // Restore state
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the track-info dialog was showing or a metadata
        // fetch was in progress; either one makes the playlist load below pass a max age of 0
        // instead of one day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(ICICLE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(ICICLE_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(ICICLE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(ICICLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(ICICLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(ICICLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(ICICLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(ICICLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(ICICLE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(ICICLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(ICICLE_STATUS_TEXT);
            // Restoring the title line straight away keeps it across rotation before any service
            // broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three restored flags are overwritten below when the manager is idle and the
            // playlist is expandable; in the busy-manager branch they stand as restored.
            startProgressWhenReady = savedInstanceState.getBoolean(ICICLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(ICICLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(ICICLE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        // Manage playlist
        startPlaybackPending = false;
        // The manager is checked first so that a recreation during a load or expansion does not
        // start a second one.
        if (!Audio328767_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio328767_track_types,
                    R.array.Audio328767_track_files);

            if (playlistExpandable) {
                // Load the saved playlist; force a reload when restoring track info
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is the maximum age passed for a
                // normal start; 0 is passed when track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? (24 * 60 * 60 * 1000L) : 0L);
            } else {
                /*
                 * Hard-coded playlist
                 */
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same folder is set in expandPlaylist, and onPrepareDialog joins it with an
                // asset track's URI to open the file.
                builder.folder = "Audio328767/playlist_809358_681005_328767";
                builder = builder.fromResources(
                        this,
                        R.array.Audio328767_track_files,
                        R.array.Audio328767_track_titles,
                        R.array.Audio328767_track_descriptions,
                        R.array.Audio328767_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from the player preferences, so a fixed playlist starts with the last
                // shuffle and repeat choice.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();


                // Neither service is bound yet at this point, so the start-playback and cache-sync
                // steps inside refreshTrackList do nothing; the cache connection runs the sync
                // later.
                refreshTrackList();
            }
        } else {
            /*
             * The playlist is already being loaded or expanded.
             */
            if (savedInstanceState == null) {
                // Only a fresh start computes these; after recreation the bundle's values are
                // kept.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio328767_track_types,
                        R.array.Audio328767_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The options menu does not exist yet during onCreate, so this call normally only sets
            // startProgressWhenReady for onCreateOptionsMenu to act on.
            if (Audio328767_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        }

        // The hardware volume keys now adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the initial rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // A null display leaves lastRotation at -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set initial themable colors
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return navChecker.isAvailable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio328767_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities' class names come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks Audio328767_PlaylistManager, through startService with the LOAD action, to read the
     * saved playlist file, passing maxAgeMillis as MAX_AGE_MILLISECS. The outcome arrives later as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter falls back
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.peldano.raftaar.Audio328767.PlaylistManager.action.LOAD",
                null,
                this,
                Audio328767_PlaylistManager.class);
        intent.putExtra("com.peldano.raftaar.PlaylistManager.extra.FILENAME", "Audio328767_playlist.json");
        intent.putExtra("com.peldano.raftaar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a playlist with folder, load mode, current modes and owner class but no track arrays,
     * hands it to the manager through its static setter, then starts the EXPAND action with the
     * four resource-array IDs and SAVE_AFTER_EXPANDING. The filled playlist comes back through the
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        // Queue a task to expand the playlist
        Intent intent = new Intent("com.peldano.raftaar.Audio328767.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio328767_PlaylistManager.class);
        /*
         * Hard-coded playlist
         */
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio328767/playlist_809358_681005_328767";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio328767_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.peldano.raftaar.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio328767_track_files);
        intent.putExtra("com.peldano.raftaar.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio328767_track_titles);
        intent.putExtra("com.peldano.raftaar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio328767_track_descriptions);
        intent.putExtra("com.peldano.raftaar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio328767_track_types);
        intent.putExtra("com.peldano.raftaar.PlaylistManager.extra.FILENAME", "Audio328767_playlist.json");
        intent.putExtra("com.peldano.raftaar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The refresh progress shown just after this stays visible until PLAYLIST_EXPANDED, an
        // ERROR_EXPANDING status, or onStop calls hideRefreshAction.
        startService(intent);

        // Show the refresh progress while expanding
        showRefreshAction();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use with whatever
     * cache is bound, scrolls to the row savePlaybackState stored, acts on a pending play request,
     * and resyncs cache state. It runs after each replacement of the playlist.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio328767);
            // cacheManager may still be null here; the cache connection calls setCache again when
            // it arrives.
            adapter.setCache(cacheManager);
            trackList.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // With nothing saved, the list starts at row 0.
            int index = settings.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Handle queued requests
        if (startPlaybackPending && playlist != null && audioService != null) {
            // A pending request starts track 0 only when the service is stopped, or paused on a
            // different playlist; a service already playing, or paused on this playlist, is left
            // alone. The flag is cleared in every case.
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || audioService.isPaused() && !isCurrent) {
                playTrack(0);
            }
            startPlaybackPending = false;
        }

        syncCache();
    }

    /**
     * Runs a CacheSyncTask for the current playlist once the cache service is bound, replacing a
     * run still going.
     */
    private void syncCache() {
        if (cacheService == null || playlist == null) {
            return;
        }
        // cancel(true) may interrupt the earlier pass, and a cancelled task skips its redraw, so
        // only the newest pass's result redraws the rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The new task is given the activity before execute, because doInBackground reads
        // everything through this reference.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * A negative index, such as RecyclerView.NO_POSITION (-1) from a row that is no longer bound,
     * is ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        // Analytics
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the long-press menu for one row. Each entry carries the row index as its item ID and
     * its action as its group ID, which onContextItemSelected decodes. Nothing is added for an
     * index the playlist rejects.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        // A row without an item still gets a generic header and the sound, share and playback
        // entries, but no track-info or download entries.
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(OPTIONS_MENU_GROUP_TRACK_INFO,
                    index,
                    Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the flag and a device with telephony, since setRingtone
        // refuses ringtones without it.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(OPTIONS_MENU_GROUP_RINGTONES,
                    index,
                    Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(OPTIONS_MENU_GROUP_NOTIFICATION_SOUNDS,
                    index,
                    Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(OPTIONS_MENU_GROUP_ALARM_SOUNDS,
                    index,
                    Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(OPTIONS_MENU_GROUP_SHARE,
                    index,
                    Menu.NONE,
                    R.string.audio_context_menu_share);
        }

        // Playback entries for the row: pause, stop and restart only on the track the service is on
        boolean isCurrentTrack = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index);
        // isCurrentTrack is true only when the service holds this playlist and this row is its
        // current index. For example: the current row while playing gives Pause, Stop and Restart;
        // the current row while paused gives Play, Stop and Restart; any other row gives only its
        // Play entry. Both Play groups end in playTrack.
        if (isCurrentTrack && audioService.isPlaying()) {
            menu.add(OPTIONS_MENU_GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
        } else if (isCurrentTrack) {
            menu.add(OPTIONS_MENU_GROUP_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
        } else {
            menu.add(OPTIONS_MENU_GROUP_PLAY_PLAYLIST_ITEM, index, Menu.NONE, R.string.audio_context_menu_play);
        }
        if (isCurrentTrack && !audioService.isStopped()) {
            menu.add(OPTIONS_MENU_GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(OPTIONS_MENU_GROUP_RESTART_TRACK, index, Menu.NONE, R.string.audio_context_menu_restart_track);
        }

        // Download entries for downloadable tracks, as the cache knows them
        if (item != null && item.isDownloadable() && !item.mediaType.isLiveStream()) {
            // A live or non-downloadable item gets no download entries. A DOWNLOADING item offers
            // cancel, a downloaded one offers delete, and otherwise both download choices are
            // offered, which is also what happens while the cache service is not bound.
            if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                menu.add(OPTIONS_MENU_GROUP_CANCEL_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else if (cacheService != null && cacheService.isDownloaded(item.uri)) {
                menu.add(OPTIONS_MENU_GROUP_DELETE_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(OPTIONS_MENU_GROUP_DOWNLOAD_PLAY, index, Menu.NONE, R.string.audio_context_menu_download_play);
                menu.add(OPTIONS_MENU_GROUP_DOWNLOAD_ONLY, index, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////
//
// User interface
//
////////////////////////////////////////////////////////////////////////////////
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors AudioService broadcasts onto the controls. Each broadcast is ignored unless the
         * service's playlist is this activity's playlist, which also rules out every broadcast
         * while the service is not bound.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If this isn't the playlist there's nothing to do
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.peldano.raftaar.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.peldano.raftaar.extra.STATE");
                intent.getIntExtra("com.peldano.raftaar.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException when the STATE extra names no
                // PlaybackState constant, and NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // A new track is starting: the title comes from the service, Pause is shown,
                    // the blink stops, and the position resets to 0:00 before the Playing state
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updateSeekBar reloads duration and position and restarts the once-a-second
                    // poll.
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseVisibility(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast after a restart has
                        // to look the bar up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player clears the title unless it already reads the no_track
                        // text, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // The rows are redrawn for every state change, since each row shows whether it is
                // the playing track.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.peldano.raftaar.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.peldano.raftaar.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.peldano.raftaar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.peldano.raftaar.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a non-empty text
                // becomes an empty title unless the title already reads no_track, in which case
                // the incoming text is shown.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);

                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);

            } else if ("com.peldano.raftaar.broadcast.ERROR".equals(action)) {
                // Errors appear in the title line; a broadcast without a message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.peldano.raftaar.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////
//
// Internal implementation
//
////////////////////////////////////////////////////////////////////////////////
    private void savePlaybackState() {
        // Save the list position and the playlist state
        if (layoutManager == null) {
            // Without a layout manager nothing is saved at all, not even the playlist state.
            return;
        }
        // The first fully visible row is stored, 0 when no row is fully visible, and
        // refreshTrackList scrolls back to it.
        int currentViewPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (currentViewPosition == RecyclerView.NO_POSITION) {
            currentViewPosition = 0;
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putInt(PREF_LIST_INDEX, currentViewPosition);

                if (playlist != null) {
                    settingsEditor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                    settingsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                // commit writes synchronously before returning, so the values are on disk when
                // onPause finishes.
                settingsEditor.commit();
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist considers this one, whether
     * it is playing, paused or stopped; false while either reference is null.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * This shared file is separate from getPreferences, which stores the scroll position and
     * player state.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Check preferences
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            // The stored mode wins and SEQUENTIAL is the default. Enum.valueOf throws
            // IllegalArgumentException if the stored string names no ShuffleMode constant. The
            // playlist, service and SEQUENTIAL fallbacks below apply only when there is no
            // preferences object.
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            // If there's a playlist, retain its mode. Otherwise use service's last mode.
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Check preferences
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            // Same order as getShuffleMode: stored value, default OFF, and the fallbacks only
            // without a preferences object.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            // If there's a playlist, retain its mode. Otherwise use service's last mode.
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
     * Hands newPlaylist to the service and carries the service's current track over to it. Both
     * callers have already stored newPlaylist in the playlist field, so the matches check compares
     * the service's list with the new one. A service list that neither matches it nor
     * isSamePlaylist considers the same belongs to another screen and is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.isLoggingEnabled();
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // Carry the service's current track over to the new playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is reused when it points at the service's current item.
                // Otherwise the current item is looked up in newPlaylist, first as an item and
                // then by URI. For example, an index of -1 with the current item found at position
                // 7 of the new list gives 7. When nothing is found the index is -1, and the
                // validity check below leaves newPlaylist's own index as it was.
                if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOf(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The player state is copied whenever the service had a playlist, including when the
            // index step was skipped because the lists matched.
            newPlaylist.playerState = audioService.getPlaybackState();
        }

        // A service with no playlist at all also reaches this point and receives newPlaylist.
        audioService.setPlaylist(newPlaylist);
        audioService.resumePosition = 0;
    }

////////////////////////////////////////
//
// Menus
//
////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the toolbar menu. The share item is pinned as an action, or removed when
        // shareMenuEnabled is false. The refresh item is kept only while needRefreshAction holds,
        // and a showRefreshAction request that came before the menu existed is carried out here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item shows progress while the playlist is expanding
        if (needRefreshAction) {
            // The stored reference is what showRefreshAction and hideRefreshAction expand and
            // collapse; removing the item sets it to null so they do nothing.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the current shuffle and repeat modes each time the
        // menu opens, reading them through getShuffleMode and getRepeatMode, so the stored
        // preferences decide.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem subMenuItem = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SHUFFLE:
                        subMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                        break;
                    case SEQUENTIAL:
                    default:
                        subMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                        break;
                }

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSubMenu = item.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem subMenuItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        subMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        subMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case OFF:
                    default:
                        subMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId()) {
            // The scroll position and player state are saved before expanding, so the list returns
            // to the same row when the expanded playlist replaces the old one.
            case R.id.refresh:
                // Save playback state
                savePlaybackState();

                // Refresh the playlist
                expandPlaylist();

                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // This entry always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (item.getItemId() == R.id.shuffle_mode_on) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single:
                // Repeat changes are ignored while there is no playlist; shuffle changes go
                // through even without one.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    if (item.getItemId() == R.id.repeat_mode_all) {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    } else if (item.getItemId() == R.id.repeat_mode_single) {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    }
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // The text comes from the service when it has a prepared track: listening_to around
            // its now-playing text, unless that is empty or no_track, followed by the item's URI
            // when it is shareable. Without that, the playlist's current item is used through
            // buildNowPlayingText, and the app label is the last fallback.
            case R.id.share:
                String postText = "";

                // Text
                if (audioService != null
                        && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        postText = getString(R.string.listening_to, title);
                    }

                    // Add link if the item has one to share
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (postText.length() > 0) {
                            postText += " ";
                        }
                        postText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    // A current index of -1 leaves the text empty, so the app-label fallback below
                    // applies.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        postText = buildNowPlayingText(audioItem);
                    }
                }

                if (postText.length() == 0) {
                    postText = getString(R.string.listening_to,
                            AppInfo.getLabel(this, appLabelRes));
                }

                // Create the Intent and start the share activity
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, postText);
                startActivity(intent);
                handled = true;
                break;

            // The stop command goes to whatever service class is bound, using the action name it
            // reports.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        // Items this switch does not mark handled, including the shuffle choices, are also offered
        // to the superclass.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackMenu stores the row index as the item ID, so it is read back here.
        int index = item.getItemId();
        // NO_POSITION is -1; such an item carries no row and is left to the superclass.
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            // The three sound types share one flow: with write-settings access the storage check
            // runs at once; without it the user is sent to Settings first, and onActivityResult
            // resumes through setRingtoneWithPermission.
            case OPTIONS_MENU_GROUP_RINGTONES:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(OPTIONS_MENU_GROUP_RINGTONES, index);
                    } else {
                        requestWriteSettingsPermission(OPTIONS_MENU_GROUP_RINGTONES, index);
                    }
                }
                break;

            case OPTIONS_MENU_GROUP_NOTIFICATION_SOUNDS:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(OPTIONS_MENU_GROUP_NOTIFICATION_SOUNDS, index);
                    } else {
                        requestWriteSettingsPermission(OPTIONS_MENU_GROUP_NOTIFICATION_SOUNDS, index);
                    }
                }
                break;

            case OPTIONS_MENU_GROUP_ALARM_SOUNDS:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(OPTIONS_MENU_GROUP_ALARM_SOUNDS, index);
                    } else {
                        requestWriteSettingsPermission(OPTIONS_MENU_GROUP_ALARM_SOUNDS, index);
                    }
                }
                break;

            case OPTIONS_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    // A non-zero stringResId marks an error to show instead of the share sheet.
                    int stringResId = 0;

                    String postText;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            postText = buildNowPlayingText(audioItem);
                            if (postText.length() == 0) {
                                postText = getString(R.string.listening_to,
                                        AppInfo.getLabel(this, appLabelRes));
                            }

                            // Create the Intent and start the share activity
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, postText);
                        } else {
                            stringResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        stringResId = R.string.error_no_playlist;
                    }

                    if (stringResId != 0) {
                        Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // The item is stored before showDialog, because onPrepareDialog starts the fetch for
            // pendingItem, and onSaveInstanceState saves it if the activity is recreated before
            // the result arrives.
            case OPTIONS_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.mediaType.isLiveStream();
                        // Remember for reconnecting after Activity is killed
                        pendingItem = audioItem;

                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case OPTIONS_MENU_GROUP_PLAY:
            case OPTIONS_MENU_GROUP_PLAY_PLAYLIST_ITEM:
                playTrack(index);

                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // For the service's current track this seeks to 0 and resets the cache's stored
            // progress. For any other row only the cache progress is reset, which needs the cache
            // service. The rows are redrawn only when one of these happened.
            case OPTIONS_MENU_GROUP_RESTART_TRACK:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        handled = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            handled = true;
                        }
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Needs the bound cache service; otherwise the cancel is not sent.
            case OPTIONS_MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Download and download-then-play differ only in autoPlay. While the cache service is
            // unbound, the request goes to AudioCacheService as a DOWNLOAD intent carrying the URI
            // and the flag; a later broadcast with AUTOPLAY set makes AudioCacheServiceReceiver
            // play the track.
            case OPTIONS_MENU_GROUP_DOWNLOAD_ONLY:
            case OPTIONS_MENU_GROUP_DOWNLOAD_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
                        boolean autoPlay = item.getGroupId() == OPTIONS_MENU_GROUP_DOWNLOAD_PLAY;
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri, false, autoPlay);
                        } else {
                            intent = new Intent("com.peldano.raftaar.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.peldano.raftaar.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.peldano.raftaar.extra.AUTOPLAY", autoPlay);
                            startService(intent);
                        }

                        // Analytics
                        if (autoPlay) {
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            // As with downloads, an unbound cache service is reached through a DELETE intent
            // instead of a direct call.
            case OPTIONS_MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.peldano.raftaar.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.peldano.raftaar.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            // Pause and Stop act only when the row is the service's current track on this
            // playlist, matching the rows where onCreateTrackMenu offers them.
            case OPTIONS_MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);

                        intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case OPTIONS_MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);

                        intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its guard left nothing to do.
        return true;
    }

    /**
     * Handles the player buttons. Play gives the service this playlist and plays the playlist's
     * current index, or 0 without a playlist. Previous and next are sent to the service when it
     * holds this playlist; otherwise they only move the playlist's own current index and redraw
     * the rows, so a later Play starts there. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent intent = null;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Unlike playTrack, resume is not switched off here; only the resume position
                    // is zeroed.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.peldano.raftaar.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.peldano.raftaar.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // While another playlist is in the service, the button steps this list's own index
                // instead of changing the service's track.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Any mode other than SEQUENTIAL counts as on, so the toggle returns to SEQUENTIAL.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            // For example, OFF goes to ONE_TRACK with the repeating_current_song toast, and
            // ALL_TRACKS goes back to OFF.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 for the toolbar color means no swatch, so the controls' background is left alone; the
     * accent is still passed on, and -1 there makes applyThemeColors derive the tint itself.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbar, int accent) {
        if (toolbar != -1) {
            toolbarColor = toolbar;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The tints are recomputed after each swatch so the controls follow the accent.
        applyThemeColors(accent);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Computes the two control tints and applies them. A playIconColor of -1 asks for the contrast
     * color of the toolbar theme's background; if that theme cannot be resolved, activeTint keeps
     * its previous value. inactiveTint is that background blended with activeTint. Shuffle and
     * repeat start with the inactive tint and everything else with the active one;
     * updateShuffleIcon and updateRepeatIcon later switch them by mode.
     */
    private void applyThemeColors(int playIconColor) {
        // Compute tint colors for the player controls from the toolbar theme
        if (playIconColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                playIconColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, themeId));
                activeTint = playIconColor;
            }
        } else {
            activeTint = playIconColor;
        }

        // When the theme cannot be resolved, both tints end up equal.
        inactiveTint = activeTint;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int backgroundColor = ThemeUtils.getThemeBackgroundColor(this, themeId);
            inactiveTint = ThemeUtils.blendInactiveColor(backgroundColor, activeTint);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Plays one row through the service. The playlist's current index is set first, even when
     * nothing else can happen, so the choice is kept for a later Play button press. Without an
     * adapter item or a known service the method stops there.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // adapter.getItem decides whether the index names a track; a null item ends the call
        // before the service is touched.
        if (item == null || audioService == null) {
            return;
        }

        // Set the service's playlist and have it restart
        audioService.setPlaylist(playlist);
        // The service receives this playlist and has its resume position zeroed and resume turned
        // off before the play command is sent.
        audioService.resumePosition = 0;
        audioService.setResumeEnabled(false);

        // Call startService() to play the track
        Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        // The index travels in the intent; the service reads it as the track to start.
        intent.putExtra("com.peldano.raftaar.extra.TRACK_INDEX", index);
        startService(intent);

        // Force an update to current track in case it was already playing
        trackTitleView = null;

        // updateSeekBar sets the title only when trackTitleView is null, so clearing it above
        // makes the next update write the new track's title. When not yet bound, the same intent
        // doubles as the bind request, and onServiceConnected performs that update instead.
        if (!serviceBound) {
            // Bind to the service if we aren't already bound
            bindRequested = true;
            bindService(intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Set the track title.
     * @param title The title of the track to display.
     */
    private void setTrackTitle(String title) {
        // statusText keeps the shown text so onSaveInstanceState can save it and the receivers can
        // compare it with no_track.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Exactly one of Play and Pause is visible. Pause appears only when the caller asks for it and
     * the service holds this playlist, so another screen's playback shows Play here.
     */
    private void updatePlayPauseVisibility(boolean playPauseVisible) {
        // Show Pause only while this playlist is playing
        playPauseVisible = playPauseVisible && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playPauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playPauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the drawable and use the inactive tint; SHUFFLE keeps
     * the current drawable and only switches it to the active tint.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }

        switch (mode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only by tint, inactive for OFF and active for ALL_TRACKS.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image == null) {
            return;
        }

        switch (mode) {
            case OFF:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                break;

            case ONE_TRACK:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies a shuffle mode to both playlists, updates the icon, saves the mode and shows the
     * toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Give the current playlist a new random order
        if (playlist != null) {
            // Choosing SHUFFLE reshuffles the activity's playlist each time, even when it was
            // already shuffled.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update service playlist if necessary
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when there is no activity playlist or
            // hasSameOrder reports a different order; when the two hold the same object it is
            // shuffled just once, above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Save and notify
        updateShuffleIcon(mode);

        // commit stores the mode synchronously, so getShuffleMode reads it back at once.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode, to the activity's playlist field, to the
     * icon and to the preferences, in that order; a null service or playlist skips just that step.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update our playlist if it's there
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Keeps a single Toast and only changes its text, so quick repeated toggles reuse one toast
     * rather than creating a new one each time.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

////////////////////////////////////////////////////////////////////////////////
//
// Permissions
//
////////////////////////////////////////////////////////////////////////////////
    private void setRingtoneWithPermission(int type, int track) {
        // Remember these because we need to continue in onRequestPermissionsResult or onActivityResult
        pendingPermissionType = type;
        // The pending pair survives the asynchronous permission round trip, and
        // onRequestPermissionsResult or onActivityResult read it. With storage permission already
        // granted, the matching RingtoneManager type is set at once and the pair is cleared.
        pendingTrackIndex = track;

        // For files we also need the storage permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Permission has already been granted
            switch (type) {
                // Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any
                // other value sets nothing.
                case OPTIONS_MENU_GROUP_RINGTONES:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case OPTIONS_MENU_GROUP_NOTIFICATION_SOUNDS:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case OPTIONS_MENU_GROUP_ALARM_SOUNDS:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;

            }

            // Reset in case there's another permission pending
            pendingPermissionType = -1;
            // Clearing the pair stops onActivityResult from repeating this request.
            pendingTrackIndex = -1;

        } else {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When Android reports that an explanation is due, a confirm dialog comes first;
                // OK requests the permission and Cancel or dismissal clears the pair. Otherwise
                // the permission is requested directly, with the menu group as the request code.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType equals the type stored above
                                        // unless another request replaced it while the dialog was
                                        // open.
                                        ActivityCompat.requestPermissions(Audio328767.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

            // onRequestPermissionsResult will handle the rest
        }
    }

    /**
     * Validates, then hands the work to SetRingtoneService. Each failure shows its own toast and
     * returns: storage not mounted, invalid index or missing item, no playlist, a live stream, or
     * a ringtone requested on a device without telephony.
     */
    private void setRingtone(int track, int type) {
        // The external-storage state must be exactly MEDIA_MOUNTED; read-only or absent storage is
        // refused.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(track)) {
                item = playlist.getItem(track);
            }

            if (item != null) {
                // Live streams can't be set as any type of sound
                if (item.mediaType.isLiveStream()) {
                    // The message names the sound type through getRingtoneTypeLabel.
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                // Devices without telephony can't set ringtones
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Notification and alarm sounds are still allowed on such devices; only
                    // TYPE_RINGTONE is refused.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Start the background service
                Intent i = new Intent(this, SetRingtoneService.class);
                // The item, the playlist's folder and the type travel in the intent, so the
                // service works without this activity.
                i.putExtra("com.peldano.raftaar.SetRingtoneService.AUDIO_ITEM", item);
                i.putExtra("com.peldano.raftaar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                i.putExtra("com.peldano.raftaar.SetRingtoneService.RINGTONE_TYPE", type);
                startService(i);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException;
     * setRingtone is always called with one of the three mapped constants.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelResId);
    }

    /**
     * The request codes are the menu groups 1, 2 and 3. On a grant the sound is set directly with
     * pendingTrackIndex, without rechecking write-settings access. The pending pair is cleared
     * afterwards in every case, including denial and codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case OPTIONS_MENU_GROUP_RINGTONES:
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case OPTIONS_MENU_GROUP_NOTIFICATION_SOUNDS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case OPTIONS_MENU_GROUP_ALARM_SOUNDS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Reset
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending pair, then asks for confirmation. OK opens the system write-settings page
     * for this app with request code 50, and onActivityResult resumes from there; Cancel or
     * dismissal clears the pair.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettingsPermission(int type, int track) {
        // Remember these
        pendingPermissionType = type;
        pendingTrackIndex = track;

        // Confirm and take the user to Settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.M)
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes Settings open this app's own entry rather
                                // than the general list.
                                intent.setData(Uri.parse("package:com.peldano.raftaar"));
                                startActivityForResult(intent, WRITE_PERMISSION_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * From API 23 (M) write-settings access is a separate user grant that Settings.System.canWrite
     * reports.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Before API 23 the permission is granted at install time
            return true;
        }
    }

    private boolean hasTelephony() {
        // Devices other than phones may not have a telephony manager
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE rules it
        // out. For example, a Wi-Fi-only tablet whose manager reports NONE returns false.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from Settings re-enters setRingtoneWithPermission, which still checks the
        // storage permission before setting anything.
        if (requestCode == WRITE_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                // Both values must still be set; a cancelled confirm dialog has already cleared
                // them.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE; back or an outside touch goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onConfirmClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirmClickListener)
                .setNegativeButton(android.R.string.cancel, onConfirmClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

////////////////////////////////////////////////////////////////////////////////
//
// Life-cycle handling
//
////////////////////////////////////////////////////////////////////////////////
    private void showRefreshAction() {
        // If the menu item isn't there yet, start the progress once it is
        if (refreshMenuItem != null) {
            // Expanding the item's action view shows the progress; clearing the flag stops
            // onCreateOptionsMenu from expanding it a second time.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // This flag is also saved in the bundle, so the progress reappears when a recreated
            // activity builds its menu.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress if the item exists and always clears the deferred request, so a menu
     * built later does not show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Called on success, on an expansion error and from onStop.
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The bar
     * is looked up again on each call because onStop sets the field to null.
     */
    private void updateSeekBar() {
        // Initialize the control with the current state of the player
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Without a seek bar in the layout, the title and buttons are not updated here either.
        if (seekBar == null) {
            return;
        }

        // If playing, enable the seek bar
        final boolean playlistIsCurrent = audioService != null && isCurrentPlaylistPlaying();
        // When the service is not on this playlist, the bar is disabled and the method returns
        // before attaching the listener and before updating the play/pause buttons.
        if (!playlistIsCurrent) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);

        // If it's prepared, initialize its duration
        if (audioService.isPrepared()) {
            // The bar's range is the track duration, so progress values are the same position
            // units the service reports and seekTo accepts.
            int maxDuration = audioService.getDuration();
            seekBar.setMax(maxDuration);
            // The title is written only when trackTitleView is null, which playTrack and onStop
            // arrange to force a refresh.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Initialize the seek bar UI
            int pos = audioService.getCurrentPosition();
            String timeString = "0:00";
            if (pos != -1) {
                seekBar.setProgress(pos);
                timeString = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(timeString);
            int playerDuration = audioService.getDuration();
            timeString = "0:00";
            // A duration of -1 shows the total as 0:00.
            if (playerDuration != -1) {
                timeString = TimeFormatter.format(playerDuration);
            }
            setTotalTimeText(timeString);

            // Start tracking position
            if (audioService.isPlaying()) {
                // Starts the self-rescheduling progressUpdater; a paused or preparing track is not
                // polled.
                seekBar.postDelayed(progressUpdater, POSITION_UPDATE_INTERVAL_MILLISECS);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Set the SeekBar change listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress,
                                          boolean fromTouch) {
                // Only user drags seek. The programmatic setProgress calls from the poll and the
                // receivers arrive with fromTouch false and do not feed back into the service.
                if (fromTouch && audioService != null) {
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Set the button visibility in case we're not playing, for example if we just relaunched the Activity
        updatePlayPauseVisibility(audioService.isPlaying());
    }

    /**
     * Both time setters look their view up once and cache it; they do nothing when the layout has
     * no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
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
     * Refreshes the player type, binds AudioService with the START action unless a bind is already
     * pending or done, registers the four receivers, binds the cache service, and updates the seek
     * bar. onServiceConnected runs updateSeekBar again once the bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The user may have changed player
        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags prevent a second bind when onStart runs again before the first connection
        // arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.peldano.raftaar.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.peldano.raftaar.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peldano.raftaar.broadcast.STATE_CHANGED");
            filter.addAction("com.peldano.raftaar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.peldano.raftaar.broadcast.POSITION_CHANGED");
            filter.addAction("com.peldano.raftaar.broadcast.TRACK_CHANGED");
            filter.addAction("com.peldano.raftaar.broadcast.ERROR");
            // Each receiver is registered with CATEGORY_DEFAULT added to its filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peldano.raftaar.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.peldano.raftaar.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, leaving cacheBound false
            // so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peldano.raftaar.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.peldano.raftaar.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.peldano.raftaar.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.peldano.raftaar.Audio328767.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.peldano.raftaar.Audio328767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.peldano.raftaar.Audio328767.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.peldano.raftaar.Audio328767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.peldano.raftaar.Audio328767.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        /*
         * Update UI state.
         */
        updateSeekBar();
    }

    /**
     * When the user comes back to a stopped expandable screen: an EXPANDED status expands again
     * from the resources, and a SAVED status reloads the file with a one-day (86,400,000 ms) max
     * age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand an expandable playlist
        if (playlistExpandable) {
            AdLoader.isEnabled();
            PlaylistStatus status = Audio328767_PlaylistManager.getStatus(this);
            // The return keeps an expansion from being followed by a load in the same pass.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the PlaylistManager's results. LOADED and EXPANDED both replace the activity's
         * playlist with the manager's, keep the current repeat and shuffle modes, sync it to the
         * service, rebuild the list and refresh the icons; LOADED also saves the playlist, updates
         * the seek bar and starts the blink when paused. NOT_LOADED falls back to expandPlaylist,
         * and an expansion error hides the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.peldano.raftaar.Audio328767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoplay is computed before the field is replaced: it is true when the service
                // has no playlist or isSamePlaylist matches the previous activity playlist. The
                // modes are captured first too, since getShuffleMode and getRepeatMode can fall
                // back to the playlist field.
                boolean autoplay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // This local shadows the field; the field is always written as
                // Audio328767.this.playlist below.
                Playlist playlist = Audio328767_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    /*
                     * Copy old properties to new playlist.
                     */
                    Audio328767.this.playlist = playlist;
                    // The new playlist takes the modes captured above, so a reload keeps the
                    // user's shuffle and repeat choices.
                    Audio328767.this.playlist.repeatMode = repeatMode;
                    Audio328767.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio328767.this.playlist);

                    // Refresh UI
                    refreshTrackList();

                    // Icons are refreshed from the preferences rather than from the new playlist.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist in case anything was merged in
                    savePlaylist();

                    // Update service
                    if (autoplay) {
                        // Done after syncServicePlaylist, so a service that was empty or on the
                        // old copy of this playlist ends up holding the new instance with its
                        // resume position zeroed.
                        audioService.setPlaylist(Audio328767.this.playlist);
                        audioService.resumePosition = 0;
                    }

                    // Update the position if this is the playing playlist
                    updateSeekBar();

                    /*
                     * If it's paused, start the blinker
                     */
                    if (audioService != null
                            && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Runs only when the service holds this playlist and is paused.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.peldano.raftaar.Audio328767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved file leads to building the playlist from the
                // resource arrays.
                expandPlaylist();

            } else if ("com.peldano.raftaar.Audio328767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same ordering as the LOADED case: autoplay and the modes are read before the
                // playlist field is replaced.
                boolean autoplay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio328767_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio328767.this.playlist = playlist;
                    Audio328767.this.playlist.repeatMode = repeatMode;
                    Audio328767.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio328767.this.playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (autoplay) {
                        // The manager saves after expanding, so no save is needed here
                        audioService.setPlaylist(Audio328767.this.playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the progress never stays on
                // after an expansion finishes.
                hideRefreshAction();

            } else if ("com.peldano.raftaar.Audio328767.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.peldano.raftaar.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status string that names
                    // no PlaylistStatus constant; a missing extra skips the switch.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Only an expansion error hides the progress; saving and loading
                            // errors leave the UI unchanged.
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.peldano.raftaar.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.peldano.raftaar.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Redraws the rows when an entry of the cache changes, and plays a track whose download was
     * asked to autoplay.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change only redraws the rows, which read their state from the cache.
            if ("com.peldano.raftaar.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (intent.getBooleanExtra("com.peldano.raftaar.extra.AUTOPLAY", false) && playlist != null) {
                // The other registered actions, DOWNLOADED and ALREADY_IN_CACHE, reach this
                // branch; only those whose AUTOPLAY extra is true play. The track is found by its
                // URI, and -1 means it is not in this playlist, so nothing is played.
                int index = playlist.indexOf(intent.getStringExtra("com.peldano.raftaar.extra.FROM_URI"));
                if (index != -1) {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * The scroll position and player state are saved on every pause, so they survive the process
     * being killed in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the state of playback
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is still saving or
     * expanding, cancels the cache pass, unbinds both services, unregisters the four receivers,
     * clears the cached title and seek-bar views so the next start refreshes them, and hides the
     * refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // If we're expandable save the playlist
        if (playlistExpandable && !Audio328767_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop background task
        if (cacheTask != null) {
            // A cancelled pass skips its redraw, so it does not touch the list after the screen
            // has stopped.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind without stopping the service
        if (serviceBound || bindRequested) {
            // A bind that was requested but has not connected yet is unbound too; both flags are
            // reset so the next onStart binds again. A service that was also started through
            // startService keeps running after the unbind.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // After this, cacheBound is false until onStart binds again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Force an update to current track next time
        trackTitleView = null;

        // Force a refresh next time
        seekBar = null;

        // Collapses the progress so a restarted screen does not show stale progress; a
        // still-running expansion is reflected again through isExpanding in onCreate or by the
        // PLAYLIST_EXPANDED broadcast.
        hideRefreshAction();
    }

    /**
     * Gives the manager the current playlist through its static setter, then starts the SAVE
     * action with the playlist file name, so the manager writes the very object the activity
     * holds.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.peldano.raftaar.Audio328767.PlaylistManager.action.SAVE",
                null,
                this,
                Audio328767_PlaylistManager.class);
        intent.putExtra("com.peldano.raftaar.PlaylistManager.extra.FILENAME", "Audio328767_playlist.json");
        Audio328767_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets retainingConfig for a configuration change; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Note that we're retaining the Activity instance
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops a running metadata task and drops the pending item and the service reference, so a
     * late callback finds no item and the destroyed instance holds no service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel a running metadata task so it doesn't refer to this destroyed Activity
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    /**
     * Saves the track-info state, the title line and the refresh flags so onCreate can rebuild
     * them after recreation. pendingItem is saved only while a fetch is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Remember the track we're getting info for
        if (pendingItem != null) {
            outState.putParcelable(ICICLE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(ICICLE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(ICICLE_SHOWING_TRACK_INFO, showingTrackInfo);

        // Fetch the current scroll position if it's visible
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog only while it is showing; otherwise
            // the last stored trackInfoScrollY is saved.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(ICICLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Save the currently-viewed track metadata in case we're restarting
        outState.putString(ICICLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(ICICLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(ICICLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(ICICLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(ICICLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(ICICLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // These flags let a recreated activity keep showing the refresh progress and keep the same
        // playlist mode.
        outState.putBoolean(ICICLE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(ICICLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(ICICLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(ICICLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the two managed dialogs. The info dialog inflates trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads; OK and cancel both clear
     * showingTrackInfo. The progress dialog's cancel cancels the running fetch and removes the
     * dialog, so the next showDialog builds a fresh one.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case GET_TRACK_INFO_DIALOG:
                ProgressDialog dialog;
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate because the metadata tasks report no progress.
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a task exists; with no task the dialog is
                        // dismissed and left in place.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs on each showDialog. For the info dialog it fills the views from the trackInfo fields;
     * for the progress dialog it starts the fetch for pendingItem, choosing a stream, asset or
     * file task.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                // Both conditions matter: a dialog restored after the user closed it, or one shown
                // before its view exists, is left unfilled.
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title text instead.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // These locals are reused for each row in turn: artist, album, year,
                    // shoutcast, description. Each row's heading, divider and text are shown
                    // together, or all set to GONE when the value is null or empty.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the newly set description has
                                // been laid out, so the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case GET_TRACK_INFO_DIALOG:
                // A live stream is fetched from the network only when hasNewHtml allows it;
                // otherwise the dialog goes straight to title and description with empty metadata.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.mediaType.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamMetadataTask.Listener callback =
                                    new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String html, int error) {
                                    // onError stores its first argument in lastBadHtml, and
                                    // hasNewHtml skips the fetch for a URI equal to that value;
                                    // the dialog still opens with empty metadata.
                                    lastBadHtml = html;
                                    showTrackInfo(item, ShoutcastMetadata.empty());
                                }
                            };

                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            // Stored so the progress dialog's cancel and onDestroy can cancel it.
                            pendingInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else { // Not Stream
                        pendingItem = item;
                        // The tasks may call back off the main thread, so the callback posts to
                        // handler, which was created on the main thread, before touching dialogs
                        // or fields.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackMetadata track) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);

                                        // With metadata, the dialog shows the file's title, album,
                                        // artist and year plus the playlist description. A null
                                        // result falls back to showTrackInfo, which shows only the
                                        // item title and description.
                                        if (track != null) {
                                            trackInfoTitle = track.title;
                                            trackInfoAlbum = track.album;
                                            trackInfoArtist = track.artist;
                                            trackInfoYear = track.year;
                                            // An empty string hides the stream-statistics row for
                                            // files.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            pendingItem = null;
                                            pendingInfoTask = null;

                                            showingTrackInfo = true;
                                            showDialog(SHOW_TRACK_INFO_DIALOG);
                                        } else {
                                            showTrackInfo(item, null);
                                        }
                                    }
                                });
                            }
                        };

                        // Assets are opened by a path of the playlist folder joined to the track
                        // URI, or the URI alone when the folder is null or empty. For example
                        // folder "music" and URI "a.mp3" give "music/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            pendingInfoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                String path = uri;
                                if (folder != null
                                    && !"".equals(folder)) {
                                    path = folder + "/" + uri;
                                }
                                task.execute(
                                        getAssets().openFd(path));
                            } catch (IOException e) {
                                // openFd throws, for instance, when the asset is missing or stored
                                // compressed. The pending state is cleared and the title-only
                                // dialog is posted in place of the progress.
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else { // Not Asset
                            // Any item that is not an asset is treated as a file path or URI and
                            // read by FileMetadataTask.
                            FileMetadataTask task = new FileMetadataTask(callback);
                            pendingInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No item to get info for so dismiss the dialog
                    if (handler != null) {
                        // With no item left to fetch, the progress dialog is removed in a posted
                        // task rather than during its own preparation.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;

        }
    }

    /**
     * Clears the pending task and item at once, then posts the formatting to the main thread. The
     * title gains the current song on a second paragraph when the metadata has one; the stream row
     * lists status, listeners, peak, maximum and bitrate one per line; artist, album and year are
     * cleared. The info dialog is then shown.
     */
    @SuppressWarnings("deprecation")
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Format and display
        pendingInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    // Format the metadata to be displayed
                    String shoutcastMetadata = "";
                    trackInfoTitle = item.title;

                    // The check is by reference, so only the object that ShoutcastMetadata.empty()
                    // returns is treated as no metadata; null is treated the same way.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String lineb = System.getProperty("line.separator");

                        // For example item title "Radio" and song "Tune" give "Radio", a blank
                        // line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineb + lineb + metadata.getSongTitle();
                        }

                        // A status of 0 reads as offline and any other value as online.
                        shoutcastMetadata +=
                                getString(metadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        shoutcastMetadata += lineb + getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners);
                        shoutcastMetadata += lineb + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        shoutcastMetadata += lineb + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        shoutcastMetadata += lineb + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    // For null or empty metadata this is an empty string, which hides the stream
                    // row.
                    trackInfoShoutcast = shoutcastMetadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }
}
