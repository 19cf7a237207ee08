/*
 * Owns one MediaPlayer, the current playlist and the current track, and moves between Stopped,
 * Preparing, Playing and Paused. onStartCommand maps each action to play, pause or stop. play
 * picks a data source, enters Preparing and calls prepareAsync, and onPrepared then seeks to
 * resumePosition and starts. On completion the playlist picks the next index, and errors release
 * the player and report ERROR. Each state change is mirrored into playlist.playerState and
 * broadcast to this package only, and the service stays bound to AudioCacheService to find
 * downloaded files.
 */
package com.peldano.raftaar;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays one playlist at a time with a MediaPlayer. Screens bind to it for its state and drive it
 * with start intents: play (with a TRACK_INDEX), pause, stop, next and previous. Every change is
 * announced with a broadcast in the default category.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    static final String ACTION_PLAY = "com.peldano.raftaar.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.peldano.raftaar.audio.action.PAUSE";
    static final String ACTION_STOP = "com.peldano.raftaar.audio.action.STOP";
    static final String ACTION_NEXT = "com.peldano.raftaar.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.peldano.raftaar.audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = "com.peldano.raftaar.extra.TRACK_INDEX";

    /**
     * Where the next start of the current track begins, in milliseconds, while resume is enabled.
     * Stopping a track records its position here.
     */
    int resumePosition;
    /**
     * When false, onPrepared starts every track from the beginning, though stop still records
     * resumePosition.
     */
    private boolean resumeEnabled = true;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Set by play for the source chosen; it means something only together with state, as
     * isStreaming shows.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * The download cache, for tracks that are played from their downloaded file.
     */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs cacheService is null, and play streams every track that is not an
            // asset.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action leaves playback as it is; the service is not sticky.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX the current index is used, so play on a paused track resumes
            // it; with no playlist it is 0, which play rejects by stopping.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                play(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound for the service's whole life and unbound in onDestroy; BIND_AUTO_CREATE starts the
        // cache service if it is not running.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist's repeat mode becomes the service's own, so a mode set before any playlist
     * still holds.
     */
    public void setPlaylist(Playlist playlist) {
        // Switching playlists does not stop or change the current track; the new playlist just
        // receives the current state.
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
            playlist.playerState = state;
        }
    }

    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the track plays from the network rather than from the app or the cache.
     */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    /**
     * True once the player knows the track's duration: while it plays or is paused.
     */
    public boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * The position in milliseconds, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * The current track's title, or its URI when it has none; empty while nothing is loaded.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // Example: an item with an empty title and uri song.mp3 shows song.mp3.
        return !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.uri;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept in both places, so getRepeatMode has an answer before any playlist is set.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public void seekTo(int position) {
        // Seeking while preparing or stopped is ignored and sends no broadcast.
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = newBroadcast("com.peldano.raftaar.broadcast.POSITION_CHANGED");
            intent.putExtra("com.peldano.raftaar.extra.SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    /**
     * Plays the track at a playlist index, -1 for the first when none is current. The paused
     * current track resumes where it was.
     */
    private void play(int index) {
        // Only when the caller passed -1 and nothing is current; a -1 with a current index falls
        // through and stops.
        if (playlist != null && index == -1 && playlist.getCurrentIndex() == -1) {
            // No track chosen yet: start with the first one in play order
            index = playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Resuming needs the paused state, the same track and the same index, so the same song at
        // another playlist position restarts with a new player.
        if (state == PlaybackState.Paused && item.matches(currentItem) && playlist.isCurrentIndex(index)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // Taken before currentItem is replaced, so replaying the same track keeps resumePosition
        // and onPrepared continues where stop left it.
        boolean sameTrack = item.matches(currentItem);
        // The old player is released before a new one is made, so only one MediaPlayer exists at a
        // time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        if (!sameTrack) {
            resumePosition = 0;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset URIs are relative to the playlist's folder, and an empty folder means the
                // asset root. Example: folder tracks and uri a.mp3 opens tracks/a.mp3.
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed right away.
                fd.close();
                streaming = false;
            } else if (cacheService != null && cacheService.isDownloaded(item.uri)
                    && new File(cacheService.getFilePath(item.uri)).exists()) {
                player.setDataSource(cacheService.getFilePath(item.uri));
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            // These broadcasts go out before prepareAsync, so listeners see Preparing and the new
            // track before onPrepared can report Playing.
            setState(PlaybackState.Preparing);
            sendBroadcast(newBroadcast("com.peldano.raftaar.broadcast.TRACK_CHANGED"));
            sendNowPlayingText();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures take the same path as player errors: release, Stopped and an ERROR
            // broadcast naming the track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (isPrepared()) {
            // Recorded before release, because the position is lost with the player.
            resumePosition = player.getCurrentPosition();
        }
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // stopSelf ends only the started state; while screens are bound, the service and its
        // fields remain.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Example: a track stopped at 42000 ms and played again resumes at 42000; a different
        // track had resumePosition set to 0 in play.
        if (resumeEnabled && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A finished track goes on as the playlist's repeat and shuffle modes say.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Cleared so the next track, even a repeat of this one, starts from the beginning.
        resumePosition = 0;
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (next == -1) {
            stop();
        } else {
            // Clearing currentItem makes play treat a repeated track as new, so it neither resumes
            // from pause nor counts as the same track.
            currentItem = null;
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        // Stopped is broadcast even when already stopped, so screens can update after a failed
        // start.
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast("com.peldano.raftaar.broadcast.ERROR");
        intent.putExtra("com.peldano.raftaar.extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, getNowPlayingText()));
        sendBroadcast(intent);
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // afterwards.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored so screens reading the playlist see the same state as the service.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("com.peldano.raftaar.broadcast.STATE_CHANGED");
        intent.putExtra("com.peldano.raftaar.extra.STATE", newState.name());
        sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = newBroadcast("com.peldano.raftaar.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.peldano.raftaar.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limited to this package, so only the app's own receivers get these broadcasts.
        intent.setPackage(getPackageName());
        return intent;
    }
}
