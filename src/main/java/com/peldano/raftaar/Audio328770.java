package com.peldano.raftaar;

import android.Manifest;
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

public class Audio328770 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener {

	private static boolean autoRefreshEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the key "material".
	 */
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

	/**
	 * -1 means the label resource has not been resolved yet; onCreate fills it from
	 * AppInfo.getLabelResId, and the share actions use it for the fallback "listening to" text
	 * when a track gives no description.
	 */
	int appLabelRes = -1;
	private int toolbarColor;
	/**
	 * Together with pendingItemIndex, holds the sound action (1 ringtone, 2 notification, 3 alarm)
	 * and the track index across the permission dialogs, the system settings screen and the
	 * permission callback. -1 in either field means nothing is pending, and each outcome (grant,
	 * denial, cancel) resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Read from PodcastPreferences in onStart each time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	/**
	 * One Toast is kept and reused by showToast, so a new shuffle or repeat message replaces the
	 * text of the one on screen instead of queueing another toast behind it.
	 */
	private Toast toast = null;
	private AudioService audioService;
	/**
	 * Both colors start at a fixed value and are replaced by applyToolbarColors, from the toolbar
	 * theme in onCreate and from the accent once onToolbarSwatchReady runs; the shuffle and repeat
	 * indicators switch between them.
	 */
	private int activeColor = -0x20000001;
	private int inactiveColor = -0x20000001;
	/**
	 * playerBinding is true from bindService until the connection reports; together with
	 * playerBound it keeps onStart from binding twice and tells onStop whether unbindService is
	 * needed.
	 */
	private boolean playerBound = false;
	private boolean playerBinding = false;
	/**
	 * Set from the return value of bindService in onStart and again when the connection arrives;
	 * onStop unbinds only when it is true.
	 */
	private boolean cacheBound;
	/**
	 * The four flags gate both the context menu entries and their handlers, so an action whose
	 * flag is false is neither offered nor carried out.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on every blinker tick to alternate the current-time text between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on the main thread;
	 * the track info callbacks use it to touch dialogs and fields from task results.
	 */
	private final Handler handler = new Handler();
	private AudioCacheService cacheService;
	private int displayRotation = -1;
	/**
	 * At most one cache sync runs at a time: syncCache cancels the previous task before starting
	 * another, and onStop cancels the current one.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once in onCreateDialog for dialog 2 and filled again by onPrepareDialog each time
	 * that dialog is shown; onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * These fields hold what dialog 2 displays. The fetch callbacks fill them, and they are saved
	 * and restored with the instance state so the dialog can be rebuilt after recreation with the
	 * same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; non-null while the progress dialog stands. Group 6 of
	 * the context menu sets it before showDialog(3), and onPrepareDialog for id 3 reads it to
	 * start the right task.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running metadata fetch, kept so onDestroy and the progress dialog's cancel listener can
	 * stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the URI of the last live stream whose metadata request failed; isNewTrackInfo compares
	 * against it so asking again for that stream shows empty info at once instead of repeating the
	 * request. Volatile because the fetch listener writes it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable says the track arrays need the playlist manager; it selects
	 * the load path in onCreate, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or the player connection starts track 0 as soon as the needed service
	 * and list are ready, then clears the flag.
	 */
	private boolean startPlaybackPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh item of the options menu while the menu offers one, else null; startRefreshing
	 * and stopRefreshing expand or collapse its action view to show progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress that arrived before the menu existed;
	 * onCreateOptionsMenu acts on it once refreshMenuItem is found, and it is saved with the
	 * instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The list shown in the rows. It can be replaced by the service's own list object when the
	 * player connects, or by the manager's list when a load or expansion finishes.
	 */
	private Playlist playlist;
	/**
	 * Set to the bound cache service when it connects and cleared on disconnect; the adapter reads
	 * download states through it.
	 */
	private AudioCacheManager cacheManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart registers
	 * only when the field is null, and onStop unregisters and nulls it.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio328770_activity_title);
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

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isAvailable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Cancelling the track info task here keeps a late result from posting dialog changes to an
     * activity that is already gone, and the references to the pending item and service are
     * dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the system write-settings screen opened by showWriteSettingsPermission. If
		// the permission is now held, the stored action continues to the storage permission step;
		// otherwise the pending action is dropped. Every result still reaches the superclass.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					checkStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the same numbers as the sound actions, so each maps to one
		// RingtoneManager type. The track comes from pendingItemIndex because the request was made
		// earlier. Pending state is cleared after any code, including those passed to the
		// superclass.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Second step of setting a sound, after the write-settings check. It stores the action first,
	 * because the permission result and dialog callbacks arrive later and read only the fields.
	 * Without storage permission it asks and returns; the result comes back through
	 * onRequestPermissionsResult with the same code. With permission it sets the sound at once.
	 */
	private void checkStoragePermissionThenSet(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale should be shown, the reason is explained in a
			// dialog first and the request is made only on OK; otherwise the system request is
			// made directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored field as the request code, which equals the
									// requestCode argument set a few lines above unless another
									// request has replaced it meanwhile.
									ActivityCompat.requestPermissions(Audio328770.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel, any other button and dismissing the dialog all drop
									// the pending action, so nothing runs later from a stale
									// index.
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
			return;
		}
		// Permission already held: codes 1, 2 and 3 set the ringtone, notification sound or alarm
		// sound; any other code does nothing but still clears the pending state below.
		switch (requestCode) {
		case 1:
			setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * OK and Cancel share the same click listener, which tells them apart by the which argument;
	 * the cancel listener covers dismissal by back or by touching outside.
	 */
	private void showPermissionDialog(final String message,
									  final DialogInterface.OnClickListener clickListener,
									  final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Before Android M there is no runtime write-settings permission, so the check always passes
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only a device that reports
	 * PHONE_TYPE_NONE is treated as phoneless, which hides the ringtone entry and refuses a
	 * ringtone in setRingtone.
	 */
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Dispatches the transport and mode controls by view id. Play, pause and stop act only with a
	 * bound service. Previous and next go to the service when it is playing this list, otherwise
	 * they move this list's own cursor and redraw the rows, and with no list they show an error
	 * toast.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this list to the service and sends the play action with the
					// list's current index, or 0 when there is no list, and player type 0; the
					// intent targets the class of the bound service instance.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.peldano.raftaar.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.peldano.raftaar.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
				}
			}
		}
	}

	/**
	 * A negative index, such as RecyclerView.NO_POSITION, is not a row and is ignored.
	 */
	@Override
	public void onTrackSelected(final int itemIndex) {
		if (itemIndex < 0) return;
		playTrackAt(itemIndex);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the per-track menu. Each entry carries the action as its group id and the track index
	 * as its item id; onContextItemSelected decodes the same pairs, so the numbers must stay in
	 * step in both methods.
	 */
	@Override
	public void onCreateTrackMenu(final ContextMenu contextMenu, final int itemIndex) {
		// Only a valid index of the current list gets a menu; for an empty slot only the header is
		// set, and the track info and download entries need a non-null item.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a device with a phone; notification and alarm sounds
			// do not.
			if (ringtoneEnabled && hasPhone()) {
				contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
			// Pause, stop and restart are offered only on the track the service is on
			boolean isCurrentTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(itemIndex);
			// Group 16 pauses when the service is playing this very track; group 14 plays it when
			// it is current but not playing; group 15 plays any other track. Both play groups end
			// in playTrackAt.
			if (isCurrentTrack && audioService.isPlaying()) {
				contextMenu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
			} else if (isCurrentTrack) {
				contextMenu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
			} else {
				contextMenu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
			}
			// Stop (17) and restart (18) are offered only on the service's current track while it
			// is not stopped.
			if (isCurrentTrack && !audioService.isStopped()) {
				contextMenu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
				contextMenu.add(18, itemIndex, 0, R.string.audio_context_menu_restart_track);
			}
			// Download entries for downloadable tracks, as the cache knows them
			if (item != null && item.isDownloadable() && !item.mediaType.isLiveStream()) {
				// One choice per download state: cancel while downloading, delete once downloaded,
				// otherwise download-and-play (11) and plain download (12).
				if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
					contextMenu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
				} else if (cacheService != null && cacheService.isDownloaded(item.uri)) {
					contextMenu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
				} else {
					contextMenu.add(11, itemIndex, 0, R.string.audio_context_menu_download_play);
					contextMenu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {

		// Context items carry the track index as their item id and the action as their group id.
		// The same numbers are used in onCreateTrackMenu. An id of NO_POSITION is not a track and
		// goes to the superclass.
		final int itemIndex = menuItem.getItemId();
		if (itemIndex == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(menuItem);
		}

		// Groups are the actions added in onCreateTrackMenu; each case returns true after acting,
		// and unknown groups fall to the superclass.
		switch (menuItem.getGroupId()) {
			// Sound actions check the system write-settings permission first; without it the
			// settings screen flow runs and resumes through onActivityResult, with it the storage
			// permission step follows.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(1, itemIndex);
					} else {
						showWriteSettingsPermission(1, itemIndex);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(2, itemIndex);
					} else {
						showWriteSettingsPermission(2, itemIndex);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(3, itemIndex);
					} else {
						showWriteSettingsPermission(3, itemIndex);
					}
				}
				break;
			case 4:
				// The share text comes from describeTrack; when that is empty, "listening to" with
				// the app label is used. A missing list or item gives an error toast and no share
				// intent.
				if (shareContextEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							String message = describeTrack(item);
							if (message.length() == 0) {
								String link = AppInfo.getLabel(this, appLabelRes);
								message = getString(R.string.listening_to, link);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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
			case 6:
				// The item is recorded before showDialog(3), because onPrepareDialog for the
				// progress dialog reads gettingTrackInfo to decide which fetch to start.
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						item.mediaType.isLiveStream();
						gettingTrackInfo = item;
						showDialog(3);
					}
				}
				break;
			// Download and then play. With the cache service bound it is called directly;
			// otherwise a DOWNLOAD intent with AUTOPLAY true starts the service, and the cache
			// receiver plays the track when a broadcast arrives carrying that flag.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						boolean isFileType = item.isDownloadable();
						if (isFileType) {
							boolean isCacheable = !item.mediaType.isLiveStream();
							if (isCacheable) {
								if (cacheService != null) {
									cacheService.downloadFile(item.uri, false, true);
								} else {
									Intent intent = new Intent("com.peldano.raftaar.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.peldano.raftaar.extra.FROM_URI", item.uri);
									intent.putExtra("com.peldano.raftaar.extra.AUTOPLAY", true);
									startService(intent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
						}
					}
				}
				break;
			// Same path as group 11 but without autoplay; live streams and items that are not
			// downloadable are skipped silently.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						boolean isFileType = item.isDownloadable();
						if (isFileType) {
							boolean isCacheable = !item.mediaType.isLiveStream();
							if (isCacheable) {
								if (cacheService != null) {
									cacheService.downloadFile(item.uri, false, false);
								} else {
									Intent intent = new Intent("com.peldano.raftaar.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.peldano.raftaar.extra.FROM_URI", item.uri);
									intent.putExtra("com.peldano.raftaar.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the request is dropped.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14:
				playTrackAt(itemIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(itemIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// Pause (16) and stop (17) act only when the service is playing this list and the
			// chosen row is its current track; resume is switched off and the resume position
			// cleared before sending the action.
			case 16:
			case 17:
				boolean isPlayingThisTrack = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(itemIndex)) {
							isPlayingThisTrack = true;
						}
					}
				}

				if (isPlayingThisTrack) {
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
					if (menuItem.getGroupId() == 16) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// Restart: on the service's current track it seeks to 0 and clears the cached
				// progress; on any other track only the cached progress is cleared, and only while
				// the cache service is bound. Rows are redrawn when either happened.
				if (audioService != null && playlist != null) {
					boolean updateAdapter = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.resumePosition = 0;
						audioService.setResumeEnabled(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemIndex), 0);
						}
						updateAdapter = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemIndex), 0);
						updateAdapter = true;
					}
					if (updateAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Delete the downloaded file, directly on the bound cache service or through a DELETE
			// intent to it.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
						} else {
							Intent intent = new Intent("com.peldano.raftaar.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.peldano.raftaar.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * statusText remembers the shown title for the saved state and for the Stopped checks in the
	 * service receiver. The view is looked up lazily because onStop and playTrackAt null it.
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
	 * Builds the share text. Title "Song" with album "Album" and artist "Artist" gives "Song
	 * (Album, Artist)". Artist alone gives "Song (Artist)", and a year alone is the only thing in
	 * the brackets. A link item adds " " and its URI. With no title, the URI alone is used. The
	 * result is passed through R.string.listening_to, but a null item, or one with neither title
	 * nor URI, returns "".
	 */
	private String describeTrack(final AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					trackInfo = title + " (";
					if (hasAlbum) {
						trackInfo += album;
						if (hasArtist) {
							trackInfo += ", " + artist;
						}
						if (hasYear) {
							trackInfo += ", " + year;
						}
					} else {
						if (hasArtist) {
							trackInfo += artist;
							if (hasYear) {
								trackInfo += ", " + year;
							}
						} else {
							if (hasYear) {
								trackInfo += year;
							}
						}
					}
					trackInfo += ")";
				} else {
					trackInfo = title;
				}
				// When there is no title the URI alone is used, without checking hasShareableUri;
				// with a title the URI is appended only if it is shareable.
				if (item.hasShareableUri()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}
		return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
	}


	/**
	 * True only when the service is bound, a list exists and the service's list is the same
	 * playlist as this one; the controls, seek bar and service receiver use it to decide whether
	 * service events concern this screen.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio328770_activity_title);
		// The controls are inflated from a stub; if inflation returns nothing the stub is hidden
		// so no empty space is left.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout rather than
			// taking the stub's.
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// findViewById for the recycler view is not null-checked, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getLabelResId(this);
		}
		boolean isShowingTrackInfo = false;
		// Restores the track info text, flags and title saved by onSaveInstanceState; a saved
		// pending fetch item also counts as showing track info.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			isShowingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				isShowingTrackInfo = true;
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
		}

		startPlaybackPending = false;

		// When the manager is idle, the load path is chosen. An expandable list is loaded from the
		// saved JSON file with a maximum age of 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 ms when
		// track info was being shown. Otherwise the list is built at once from the four resource
		// arrays with the stored shuffle and repeat modes.
		if (!Audio328770_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio328770_track_types, R.array.Audio328770_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = (!isShowingTrackInfo) ? 24 * 60 * 60 * 1000L : 0L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio328770/playlist_809358_681005_328770";
				builder = builder.fromResources(this, R.array.Audio328770_track_files,
					R.array.Audio328770_track_titles,
					R.array.Audio328770_track_descriptions,
					R.array.Audio328770_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// The manager is still busy from an earlier instance; on a fresh start the expandable
			// flags are recomputed, and if it is expanding the refresh progress is shown while its
			// broadcast is awaited.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio328770_track_types, R.array.Audio328770_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio328770_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 means no accent yet, so the colors come from the toolbar theme until the swatch
		// arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Derives the control colors. The active color is the given accent, or a contrast color for
	 * the toolbar theme's background when -1 is passed. The inactive color blends that background
	 * with the active color, or equals the active color when no toolbar theme resolves. Buttons
	 * and time texts get the active color, while the shuffle and repeat indicators start inactive.
	 */
	private void applyToolbarColors(final int toolbarAccentColor) {
		if (toolbarAccentColor != -1) {
			activeColor = toolbarAccentColor;
		} else {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeResId));
			}
		}
		inactiveColor = activeColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.blendInactiveColor(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeResId), activeColor);
		}
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(activeColor);
		}
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(activeColor);
		}
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
		if (timeTotalTextView != null) {
			timeTotalTextView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int accentColor) {
		// -1 means no background color was found, so only the accent is applied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(accentColor);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is shown as an action with its icon when sharing is on, otherwise removed
		// from the menu.
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for playlists that need refreshing; a progress request
		// recorded before the menu existed is honoured here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens, so it reflects changes made with the indicator buttons.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		// Share prefers the service's now-playing text when a track is prepared, skipping the
		// no_track placeholder, and appends the current item's URI when shareable. Otherwise it
		// describes this list's current item, and an empty result falls back to "listening to"
		// with the app label.
		if (id == R.id.share) {
			String description = "";
			if (audioService != null && audioService.isPrepared()) {
				String playingTitle = audioService.getNowPlayingText();
				if (playingTitle != null && playingTitle.length() > 0) {
					if (!playingTitle.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, playingTitle);
					}
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null) {
					if (playingItem.hasShareableUri()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += playingItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = describeTrack(playlist.getCurrentItem());
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelRes));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.refresh) {
			// The scroll position and track are saved before expanding, because the expansion
			// replaces the list and refreshList restores the stored scroll position.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is saved. All keys here are read back in onCreate.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {

		Dialog dialog;

		// Two managed dialogs: 2 shows the fetched track info and 3 is the progress shown while
		// fetching.
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setCancelable(true)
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
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and forgets the item;
						// removeDialog makes the next showDialog(3) build a fresh dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills the info dialog each time it opens. The title falls back to track_has_no_title;
		// each of artist, album, year, stream info and description shows its heading, divider and
		// text only when non-empty and hides all three otherwise.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String title = getString(R.string.track_has_no_title);
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					}
					titleTextView.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the dialog has
							// laid out its text; scrolling earlier would have no content height to
							// scroll into.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {

			// The progress dialog starts the fetch for the stored item: stream metadata for live
			// streams, asset metadata for bundled tracks, file metadata for everything else.
			final AudioItem item = gettingTrackInfo;

			if (item != null) {

				if (item.mediaType.isLiveStream()) {

					// A stream whose last request failed is not asked again; it goes straight to
					// showTrackInfo with empty metadata. On error the stream's URI is remembered
					// and the dialog still opens with empty metadata.
					if (isNewTrackInfo(item.uri)) {
						gettingTrackInfo = item;
						StreamMetadataTask streamTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(final ShoutcastMetadata result) {
								showTrackInfo(item, result);
							}
							@Override
							public void onError(final String html, final int error) {
								lastBadHtml = item.uri;
								showTrackInfo(item, ShoutcastMetadata.empty());
							}
						});
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastMetadata.empty());
					}

				} else {

					gettingTrackInfo = item;

					TrackInfoCallback callbacks = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackMetadata result) {
							trackInfoTask = null;
							gettingTrackInfo = null;
							// The callback may not run on the main thread, so the dialog work is
							// posted to the handler; missing metadata fields become "" so
							// onPrepareDialog hides those sections.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoArtist = (result != null && result.artist != null) ? result.artist : "";
										trackInfoAlbum = (result != null && result.album != null) ? result.album : "";
										trackInfoYear = (result != null && result.year != null) ? result.year : "";
										// File and asset tracks have no stream data, so the stream
										// section is always blanked for them.
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};

					if (item.isAsset()) {

						AssetMetadataTask trackInfoTask = new AssetMetadataTask(callbacks);

						this.trackInfoTask = trackInfoTask;
						try {
							// Bundled tracks live under the playlist folder in the assets: folder
							// "music" and URI "a.mp3" open "music/a.mp3", and an empty or null
							// folder leaves the URI as is.
							String trackFileName = item.uri;
							String folderName = playlist.folder;
							if (folderName != null && !"".equals(folderName)) {
								trackFileName = folderName + "/" + trackFileName;
							}
							AssetFileDescriptor assetFd = getAssets().openFd(trackFileName);
							trackInfoTask.execute(new AssetFileDescriptor[] { assetFd });
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
                        				Toast.makeText(Audio328770.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							}
						}

					} else {

						FileMetadataTask trackInfoTask = new FileMetadataTask(callbacks);
						this.trackInfoTask = trackInfoTask;
						trackInfoTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item there is nothing to fetch; removal is posted so it happens after
				// showDialog has finished with the dialog.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Binds the player with the START action unless a bind is already done or under way; the
		// connection sets playerBound and fills audioService.
		if (!playerBound && !playerBinding) {
			playerBinding = true;
			Intent intent = new Intent("com.peldano.raftaar.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.peldano.raftaar.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, so repeated onStart
		// calls never register the same kind twice; onStop undoes each one.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.peldano.raftaar.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.peldano.raftaar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.peldano.raftaar.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.peldano.raftaar.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.peldano.raftaar.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.peldano.raftaar.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.peldano.raftaar.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (!cacheBound) {
			// The cache service bind result is kept so onStop unbinds only a bind that was
			// accepted.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.peldano.raftaar.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.peldano.raftaar.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.peldano.raftaar.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, cacheFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter managerFilter = new IntentFilter("com.peldano.raftaar.Audio328770.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("com.peldano.raftaar.Audio328770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.peldano.raftaar.Audio328770.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.peldano.raftaar.Audio328770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.peldano.raftaar.Audio328770.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, managerFilter);
			}
		}

		// Draws the seek bar at once from any service already bound; a later connection redraws it
		// again.
		updateSeekBar();
	}

    @Override
    protected void onStop() {
		super.onStop();
		// An expandable list is saved on every stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio328770_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when a bind is done or still pending, and resets both flags so the next onStart
		// binds again.
		if (playerBound || playerBinding) {
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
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
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// The cached views are dropped so later lookups find the views again; a null seekBar also
		// stops progressUpdater from rescheduling itself.
		trackTitleView = null;
		seekBar = null;
		stopRefreshing();
	}

    @Override
    protected void onPause() {
		super.onPause();
		// Stores the list scroll position, player state and current track on every pause.
		savePlaybackState();
		retainingInstance = false;
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable list, a finished expansion in the manager is applied with
		// expandPlaylist, and a saved list is reloaded with a 24-hour maximum age.
		if (playlistExpandable) {
			AdLoader.isEnabled();
			PlaylistStatus status = Audio328770_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The list is handed over through the manager's static setter before the service starts,
	 * because the SAVE intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.peldano.raftaar.Audio328770.PlaylistManager.action.SAVE",
			null, this, Audio328770_PlaylistManager.class);
		intent.putExtra("com.peldano.raftaar.PlaylistManager.extra.FILENAME", "Audio328770_playlist.json");
		Audio328770_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
	 * expansion; maxAge is sent in milliseconds.
	 */
	private void loadPlaylist(final long maxAge) {
		Intent intent = new Intent("com.peldano.raftaar.Audio328770.PlaylistManager.action.LOAD",
			null, this, Audio328770_PlaylistManager.class);
		intent.putExtra("com.peldano.raftaar.PlaylistManager.extra.FILENAME", "Audio328770_playlist.json");
		intent.putExtra("com.peldano.raftaar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty list carrying this screen's folder, load mode, stored modes
	 * and owner class, then sends the ids of the four resource arrays to fill it. The result is
	 * saved to the same JSON file, refresh progress shows until PLAYLIST_EXPANDED or an expansion
	 * error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.peldano.raftaar.Audio328770.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio328770_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio328770/playlist_809358_681005_328770";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio328770_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.peldano.raftaar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio328770_track_files);
		intent.putExtra("com.peldano.raftaar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio328770_track_titles);
		intent.putExtra("com.peldano.raftaar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio328770_track_descriptions);
		intent.putExtra("com.peldano.raftaar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio328770_track_types);
		intent.putExtra("com.peldano.raftaar.PlaylistManager.extra.FILENAME", "Audio328770_playlist.json");
		intent.putExtra("com.peldano.raftaar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshing();
	}

	/**
	 * Shows stream info for a live track. It clears the fetch state at once and posts the UI work:
	 * dismiss the progress dialog, build the title and stream lines, blank file-only fields, then
	 * open dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // This local shadows the field of the same name and is copied into it once
                    // built, so the field becomes "" whenever no metadata came back.
                    String trackInfoShoutcast = "";
                    if (result != null) {
                        // ShoutcastMetadata.empty() is compared by identity, so only the real
                        // result adds lines. A station titled "Radio" playing "Tune" gets the
                        // title "Radio", two line separators, then "Tune"; the stream text lists
                        // online or offline status, current and unique listeners, peak, maximum
                        // and bitrate, one per line.
                        if (result != ShoutcastMetadata.empty()) {
                            String newline = System.getProperty("line.separator");
                            if (result.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + newline
                                    + newline + result.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            trackInfoShoutcast = ((result.status != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, result.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                        }
                    } else {
                        trackInfoTitle = item.title;
                    }
                    Audio328770.this.trackInfoShoutcast = trackInfoShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
	}

	/**
	 * Blanks the track info fields, so nothing from an earlier track is shown.
	 */
	static void resetTrackInfo(Audio328770 activity) {
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = "";
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Puts the track info fields into the dialog's view, if it has been made.
	 */
	static void refreshTrackInfoViews(Audio328770 activity) {
		View view = activity.trackInfoView;
		if (view != null) {
			((TextView) view.findViewById(R.id.title_text)).setText(activity.trackInfoTitle);
			((TextView) view.findViewById(R.id.artist_text)).setText(activity.trackInfoArtist);
			((TextView) view.findViewById(R.id.album_text)).setText(activity.trackInfoAlbum);
			((TextView) view.findViewById(R.id.year_text)).setText(activity.trackInfoYear);
			((TextView) view.findViewById(R.id.shoutcast_text)).setText(activity.trackInfoShoutcast);
			((TextView) view.findViewById(R.id.description_text)).setText(activity.trackInfoDescription);
		}
	}

	/**
	 * Ends the track info fetch: no item is pending and no task runs any more.
	 */
	static void clearPendingTrack(Audio328770 activity) {
		activity.gettingTrackInfo = null;
		activity.trackInfoTask = null;
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once with the cache manager; later calls only give it the new
		// list.
		if (recyclerView.getAdapter() == null) {
			TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio328770);
			adapter.setCache(cacheManager);
			recyclerView.setAdapter(adapter);
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restores the scroll position saved by savePlaybackState under "listIndex", 0 when none
		// was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Pending playback starts only when the service is stopped, or paused on a different list;
		// a service paused on this same list is left alone. The flag clears once the service was
		// there to ask, whether or not play started.
		if (startPlaybackPending && playlist != null) {
			if (audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = (audioService.isStopped())
									   || (audioService.isPaused() && !isSamePlaylist);
				if (canAutoPlay) {
					playTrackAt(0);
				}
				startPlaybackPending = false;
			}
		}
		// Each list change is followed by a cache sync so row download states match the new list.
		syncCache();
	}

	/**
	 * Runs a CacheSyncTask for the current list once the cache service is bound, replacing a run
	 * still going.
	 */
	private void syncCache() {
		if (cacheService == null || playlist == null) {
			return;
		}
		if (cacheSyncTask != null) {
			// cancel(true) on the old run makes its onPostExecute skip the redraw, so only the
			// newest run updates the rows.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * First step for setting a sound on Android M and later: explains the need for write-settings
	 * access, and OK opens the system screen for this package with request 50, which resumes in
	 * onActivityResult. Cancel and dismissal drop the pending action.
	 */
	private void showWriteSettingsPermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(
							Uri.parse("package:com.peldano.raftaar"));
						startActivityForResult(writeSettingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			clickListener, cancelListener);
	}

	/**
	 * Refresh progress is shown by expanding the refresh item's action view. Before the menu
	 * exists the request is recorded in startProgressWhenReady instead, so it is not lost.
	 */
	private void startRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void updatePlayPauseButtons(final boolean playing) {
		// Only one of the two buttons is visible: pause when the service is playing this list,
		// play in every other case.
		boolean isPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * A null URI is never new; any other URI is new unless it is the stream whose last metadata
	 * request failed.
	 */
	private boolean isNewTrackInfo(final String data) {
		return data != null && !data.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file at the cache's
	 * path for it exists on disk.
	 */
	private boolean cacheFileExists(final String uri) {
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getFilePath(uri)).exists();
	}

	// Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist otherPlaylist = audioService.getPlaylist();
			if (otherPlaylist != null) {
				Playlist.isLoggingEnabled();
				// When the service's list does not match the old list, the new list must be the
				// same playlist as the service's or the service keeps its own. The service's
				// current index is trusted only if the item there is the one playing; otherwise
				// the playing item is looked up in the new list, first as an item and then by URI.
				// An index of -1 leaves the new list's cursor as it was.
				if (!otherPlaylist.matches(playlist)) {
					if (!otherPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = otherPlaylist.getCurrentIndex();
					if (trackIndex == -1
						|| !AudioItem.areEqual(otherPlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's playback state and replaces its list, with
				// the resume position reset.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Applies the repeat mode to the service and this list, updates the indicator and stores it
	 * under "REPEAT_MODE" so later screens and lists start with it. A null or empty status text,
	 * as the options menu passes, shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String newStatusText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (newStatusText != null && newStatusText.length() > 0) {
			showToast(newStatusText);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the active color.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		int color = inactiveColor;
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			switch (mode) {
				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode settings live in a named preference file, separate from the per-activity
	 * preferences that hold the scroll position and track.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.peldano.raftaar.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name wins; with nothing stored the default is OFF. A stored name that is not a
	 * RepeatMode makes valueOf throw. The fallback to the list or service applies only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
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

	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION means no row is fully visible, and it is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					// The list's player state and current index are stored only when a list
					// exists; the scroll position is stored in any case.
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Stores the shuffle mode on both lists and in "PLAYLIST_MODE". Choosing SHUFFLE reshuffles
	 * this list; the service's list is reshuffled only when its order then differs from this
	 * list's, or when this screen has no list.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String newStatusText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist otherPlaylist = null;
		if (audioService != null) {
			otherPlaylist = audioService.getPlaylist();
		}
		if (otherPlaylist != null) {
			otherPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean freshlyShuffled = (playlist != null) ? !otherPlaylist.hasSameOrder(playlist) : true;
				if (freshlyShuffled) {
					otherPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (newStatusText != null && newStatusText.length() > 0) {
			showToast(newStatusText);
		}
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		int color = inactiveColor;
		ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			// SEQUENTIAL resets the shuffle icon and uses the inactive color; SHUFFLE keeps the
			// icon and uses the active color.
			switch (mode) {
				case SEQUENTIAL:
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same lookup as getRepeatMode, defaulting to SEQUENTIAL when nothing is stored.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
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

	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Final step of setting a sound: external storage must be mounted, the list and a valid item
	 * must exist, live streams are refused, and a ringtone is refused on a device without a phone.
	 * Otherwise SetRingtoneService gets the item, the list folder and the sound type.
	 */
	private void setRingtone(final int itemIndex, final int type) {
		final String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.mediaType.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else {
						boolean isPhoneDevice = hasPhone();
						boolean isPhoneRingtone = (type == RingtoneManager.TYPE_RINGTONE);
						if (!isPhoneDevice && isPhoneRingtone) {
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.peldano.raftaar.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.peldano.raftaar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.peldano.raftaar.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gives the display name used in the error toasts; only the three RingtoneManager types used
	 * here are accepted, and anything else throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void updateSeekBar() {
		// The seek bar is looked up on each call because onStop clears the field; it is enabled
		// only while the service plays this list.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar's range is the track duration, so progress values are positions in
					// the same unit. A position or duration of -1 shows 0 and "0:00".
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int curPos = audioService.getCurrentPosition();
					String timeStr;
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						timeStr = TimeFormatter.format(curPos);
					} else {
						seekBar.setProgress(0);
						timeStr = "0:00";
					}
					setCurrentTime(timeStr);
					int duration = audioService.getDuration();
					String totalTimeStr = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
					setTotalTime(totalTimeStr);
					// Position updates run every 1000 ms through progressUpdater and are only
					// scheduled while the track is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only drags by the user seek, and only while the service plays this list;
						// otherwise just the time text follows the thumb.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Moves this list's cursor, then plays the row's item through the service. The item is read
	 * from the adapter, so without an adapter or a bound service nothing plays. When the player is
	 * not yet bound, the same intent is used to bind it.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter abstractAdapter = recyclerView.getAdapter();
		AudioItem item = (abstractAdapter != null) ?
			((TrackListAdapter) abstractAdapter).getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumeEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			intent.putExtra("com.peldano.raftaar.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null; // forces track title textview refresh
			if (playerBound) {
				updateSeekBar();
			} else {
				playerBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * On connect the binder's service becomes audioService. If the service already holds the same
	 * playlist, this screen adopts the service's list object so both share one cursor and state;
	 * if the service has no tracks, it is given this list. Any pending playback then starts, and
	 * the indicators are redrawn from the stored modes.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			playerBound = true;
			updateSeekBar();
			// A service found paused starts the blinking time display at once, as a Paused
			// broadcast would.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setResumeEnabled(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
				}
				if (startPlaybackPending) {
					playTrackAt(0);
					startPlaybackPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			playerBound = false;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder) {
			// On connect the cache file for this screen is loaded, the adapter gets the cache for
			// its row states, and a sync reconciles those states with the list and player.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			String cacheFilename = "Audio328770_cache.dat";
			cacheService.loadCache(cacheFilename);
			// The rows show the cache's state from now on
			cacheManager = cacheService;
			TrackListAdapter adapter = recyclerView != null ? (TrackListAdapter) recyclerView.getAdapter() : null;
			if (adapter != null) {
				adapter.setCache(cacheManager);
			}
			syncCache();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			cacheManager = null;
		}
	};

	/**
	 * Each tick swaps the current-time text between visible and invisible; it starts when playback
	 * is paused and is stopped with the text made visible on Preparing, Playing and Stopped.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every second only while the service is playing and the seek bar
			// field is set, so pausing or onStop ends the chain.
			if (audioService != null) {
				if (seekBar != null) {
					int curPos = audioService.getCurrentPosition();
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						setCurrentTime(TimeFormatter.format(curPos));
					} else {
						seekBar.setProgress(curPos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Runs in the background to bring cache entries in line with the files on disk, the cache
	 * settings and the player, and reports whether anything changed so the rows are redrawn. It
	 * reads its fields through the activity reference set by syncCache before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio328770 activity;

		@Override
		protected Boolean doInBackground(final Void[] params) {

			boolean altered = false;

			if (activity.playlist != null && activity.cacheService != null) {

				// keepDownloads decides whether downloaded files count, and autoDownload whether
				// queued items start downloading here.
				boolean cacheAsPlayed = CachePrefs.keepDownloads();
				boolean cacheInAdvance = CachePrefs.autoDownload();

				if (activity.audioService != null) {

					// Track states are tied to the service only when it is playing this list. For
					// any other list, currentItem is AudioItem.empty(), so no track counts as
					// current.
					final boolean currentPlaylist =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem currentItem = (currentPlaylist) ?
						activity.audioService.getCurrentItem() : AudioItem.empty();

					for (int trackNum = 0, trackCount = activity.playlist.size();
						 trackNum < trackCount; trackNum++) {

						// Checked on each track so a run replaced by a newer syncCache or
						// cancelled in onStop stops early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(trackNum);
						if (item != null) {

							String fromUri = item.uri;
							final boolean isCurrentItem =
								item.matches(currentItem);

							if (activity.cacheService.contains(fromUri)) {

								final CacheItem cacheItem =
									activity.cacheService.getItem(fromUri);
								// An entry marked downloaded loses the mark when downloads are not
								// kept or its file no longer exists.
								if (cacheItem.downloaded && !(cacheAsPlayed && activity.cacheFileExists(fromUri))) {
									activity.cacheService.setDownloaded(fromUri, false);
									altered = true;
								}
								final CacheItem.CacheState cacheState =
									cacheItem.state;
								// With auto download on, a queued entry starts downloading when
								// its track is downloadable and not a live stream.
								if (cacheInAdvance && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.mediaType.isLiveStream()) {
											activity.cacheService.downloadFile(item.uri, false, false);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING entry left over from earlier playback
									// is set to STOPPED unless it is the service's current track
									// in this list.
									if (!currentPlaylist || !isCurrentItem) {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										altered = true;
									}
								}
							}

							// The service's current track in this list gets STREAMING or PLAYING
							// while playing, or PAUSED while paused, from the service's own state.
							if (currentPlaylist) {
								if (isCurrentItem) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
											altered = true;
										} else {
											activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
											altered = true;
										}
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
										altered = true;
									}
								}
							}
						}
					}
					} else {

					// Without a bound player only the downloaded marks are checked; play states
					// are left as they are.
					for (int trackNum = 0, trackCount = activity.playlist.size();
						 trackNum < trackCount; trackNum++) {

						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(trackNum);
						if (item != null) {

							String fromUri = item.uri;

							if (activity.cacheService.contains(fromUri)
								&& activity.cacheService.getItem(fromUri).downloaded
								&& !(cacheAsPlayed && activity.cacheFileExists(fromUri))) {
								activity.cacheService.setDownloaded(fromUri, false);
								altered = true;
							}
						}
					}
				}
			}
			return altered;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// A cancelled run never redraws, and an unchanged run does not either.
			if (!isCancelled()) {
				boolean altered = result.booleanValue();
				if (altered) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Redraws the rows when an entry of the cache changes, and plays a track whose download was
	 * asked to autoplay.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.peldano.raftaar.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (intent.getBooleanExtra("com.peldano.raftaar.extra.AUTOPLAY", false) && playlist != null) {
				int index = playlist.indexOf(intent.getStringExtra("com.peldano.raftaar.extra.FROM_URI"));
				if (index != -1) {
					playTrackAt(index);
				}
			}
		}
	}


	/**
	 * Applies the playlist manager's results. A loaded list takes the stored shuffle and repeat
	 * modes, is synced with the service, shown and saved back; a missing saved list starts an
	 * expansion; an expanded list is applied the same way without saving here and ends the refresh
	 * progress, as do expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.peldano.raftaar.Audio328770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old list before it is replaced: the new list goes to the
				// service when the service had no list or held this playlist.
				boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Audio328770.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio328770.this.getShuffleMode();
				Playlist newPlaylist = Audio328770_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Audio328770.this.syncServicePlaylist(playlist);
					Audio328770.this.refreshList();
					Audio328770.this.updateShuffleIndicator(getShuffleMode());
					Audio328770.this.updateRepeatIndicator(getRepeatMode());
					Audio328770.this.savePlaylist();
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					Audio328770.this.updateSeekBar();
					if (audioService != null) {
						if (Audio328770.this.isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.peldano.raftaar.Audio328770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.peldano.raftaar.Audio328770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio328770_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Audio328770.this.syncServicePlaylist(playlist);
					Audio328770.this.refreshList();
					Audio328770.this.updateShuffleIndicator(getShuffleMode());
					Audio328770.this.updateRepeatIndicator(getRepeatMode());
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				Audio328770.this.stopRefreshing();
			} else if ("com.peldano.raftaar.Audio328770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.peldano.raftaar.Audio328770.PlaylistManager.broadcast.ERROR".equals(action)) {
				String result = intent.getStringExtra("com.peldano.raftaar.PlaylistManager.extra.STATUS");
				if (result != null) {
					// valueOf throws for a status name that is not a PlaylistStatus, so the
					// manager must send one of its names.
					PlaylistStatus status = PlaylistStatus.valueOf(result);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							Audio328770.this.stopRefreshing();
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors player broadcasts into the controls, ignoring all of them unless the service is
	 * playing this list, so another screen's playback never changes this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.peldano.raftaar.broadcast.STATE_CHANGED".equals(action)) {
				String result = intent.getStringExtra("com.peldano.raftaar.extra.STATE");
				intent.getIntExtra("com.peldano.raftaar.extra.PLAYER_TYPE", 0);
				// The state name must be a PlaybackState, or valueOf throws. Preparing and Playing
				// show the pause button and a steady time, Stopped resets the bar, time and title,
				// and Paused shows play and starts the blink; the rows are then redrawn for the
				// new state.
				switch (AudioService.PlaybackState.valueOf(result)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						Audio328770.this.updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// After a stop, a real title is blanked while the no_track placeholder is
						// kept.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					case Playing:
						updateSeekBar();
						Audio328770.this.updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.peldano.raftaar.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int curPos = intent.getIntExtra("com.peldano.raftaar.extra.SEEK_POSITION", 0);
					seekBar.setProgress(curPos);
					String timeStr = TimeFormatter.format(curPos);
					setCurrentTime(timeStr);
				}
			} else if ("com.peldano.raftaar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows the no_track placeholder; while stopped, a new text is
				// blanked unless the placeholder is currently shown, so a stopped player does not
				// show a title.
				String result = intent.getStringExtra("com.peldano.raftaar.extra.NOW_PLAYING_TEXT");
				if (result == null || result.length() == 0) {
					result = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							result = "";
						}
					}
				}
				setTrackTitle(result);
			} else if ("com.peldano.raftaar.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.peldano.raftaar.broadcast.ERROR".equals(action)) {
				// Player errors are shown in the title line in place of the track title.
				String result = intent.getStringExtra("com.peldano.raftaar.extra.ERROR_MESSAGE");
				if (result != null) {
					setTrackTitle(result);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.peldano.raftaar.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.peldano.raftaar.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

}
