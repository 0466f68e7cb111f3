/*
 * Runs playback as a started and bound service. Intents to onStartCommand and calls from bound
 * clients select a track, prepare builds a fresh MediaPlayer for it, and the player's prepared,
 * completion and error callbacks move the state on. The state is mirrored onto the held Playlist
 * and announced by setPlayerState, so listeners need only the broadcasts. A static reference to
 * the running instance lets playlist loaders on worker threads hand over playlists, which are
 * adopted on the main thread. When a play request names a playlist the service lacks, its track
 * index is parked until that playlist arrives.
 */
package com.zalnovik.rachid.androapp2020;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist with the platform MediaPlayer: assets from the playlist's audio
 * folder, remote files (or their downloaded copies) and live streams. Every change goes out as a
 * local broadcast.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is only set after the
     * MediaPlayer has been released, so no player is held then.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_START = "com.zalnovik.rachid.androapp2020.audio.action.START";
    static final String ACTION_PLAY = "com.zalnovik.rachid.androapp2020.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.zalnovik.rachid.androapp2020.audio.action.PAUSE";
    static final String ACTION_STOP = "com.zalnovik.rachid.androapp2020.audio.action.STOP";
    static final String ACTION_NEXT = "com.zalnovik.rachid.androapp2020.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.zalnovik.rachid.androapp2020.audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = "com.zalnovik.rachid.androapp2020.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.zalnovik.rachid.androapp2020.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.zalnovik.rachid.androapp2020.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.zalnovik.rachid.androapp2020.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.zalnovik.rachid.androapp2020.broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = "com.zalnovik.rachid.androapp2020.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.zalnovik.rachid.androapp2020.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.zalnovik.rachid.androapp2020.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.zalnovik.rachid.androapp2020.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.zalnovik.rachid.androapp2020.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.zalnovik.rachid.androapp2020.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.zalnovik.rachid.androapp2020.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.zalnovik.rachid.androapp2020.extra.ERROR_MESSAGE";

    /**
     * The running service, which the playlist managers hand loaded playlists to.
     */
    private static AudioService running;

    /**
     * The position the next prepared track starts at; used once, then back to 0.
     */
    public int startPosition;
    /**
     * Read only by setPlaylist, where it lets a playlist handed over while stopped start playing
     * at once.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState playerState = PlayerState.Stopped;
    private boolean streaming;
    /**
     * The player type last given with ACTION_PLAY; every state broadcast carries it.
     */
    private int playerType;
    /**
     * Id of a playlist that ACTION_PLAY asked for but the service does not hold yet; adopt matches
     * arriving playlists against it and clears it.
     */
    private String waitingPlaylistId;
    /**
     * The track index to play once the awaited playlist arrives; -1 lets play pick the current or
     * first track.
     */
    private int waitingTrackIndex;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // Handler on the main looper, so handed-over playlists are adopted on the same thread that
        // runs onStartCommand and the lifecycle calls.
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        // Clears the static reference only if no newer instance has already replaced it.
        if (running == this) {
            running = null;
        }
        // Frees the native player so its audio ends with the service.
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The previous player type is kept when the extra is absent.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 is not a valid index, so play falls back to the current or first track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A missing id means the held playlist; an id equal to the held one plays straight
            // away.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                // The track belongs to a playlist this service does not hold: have it loaded and
                // play the track once onPlaylistLoaded hands it over.
                waitingPlaylistId = id;
                waitingTrackIndex = index;
                // Without a load intent the request just waits for an onPlaylistLoaded or
                // onPlaylistExpanded with that id.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // The load cannot run, so the request is dropped instead of waiting
                        // forever.
                        waitingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing only applies while playing; during Preparing the request is ignored.
            if (playerState == PlayerState.Playing) {
                player.pause();
                setPlayerState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A MANUAL advance moves on even in ONE_TRACK repeat; false at the end with repeat off
            // leaves the current track playing.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                prepare(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // moveToPrevious has no repeat-one case; at the start with repeat off nothing changes.
            if (playlist != null && playlist.moveToPrevious()) {
                prepare(playlist.getCurrentItem());
            }
        }
        // START_NOT_STICKY: after killing the service the system does not recreate it with a null
        // intent.
        return START_NOT_STICKY;
    }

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

    /**
     * With auto-play set, a stopped service starts the new playlist's current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes on the service's current state so its playerState is right
            // from the start.
            playlist.playerState = playerState;
            if (autoPlay && playerState == PlayerState.Stopped &&
                    playlist.isValidIndex(playlist.getCurrentIndex())) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /**
     * True when the track comes from the network rather than from an asset or a downloaded copy.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return player != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getCurrentPosition() {
        // -1 while preparing or with no player, as positions are only read from a prepared player.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The broadcast carries the requested position and goes out at once, while
            // MediaPlayer.seekTo completes asynchronously.
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcaster.sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        if (currentItem == null || !hasTrack()) {
            return "";
        }
        // An untitled item shows its uri instead.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Only the held playlist keeps the mode; with none set the call does nothing and
            // getRepeatMode reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The managers call from their worker threads, so the playlist is taken on the main thread.
     */
    private static void handOver(final Playlist loaded) {
        // Read once into a local so the posted runnable works on the instance seen at hand-over
        // time even if running changes before it runs.
        final AudioService service = running;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(loaded);
                }
            });
        }
    }

    private void adopt(Playlist loaded) {
        // First case: the playlist an ACTION_PLAY is waiting for, whose stored index is played
        // once it is held. Second case: a new object with the held playlist's id. Any other
        // playlist is ignored.
        if (loaded.id != null && loaded.id.equals(waitingPlaylistId)) {
            waitingPlaylistId = null;
            setPlaylist(loaded);
            play(waitingTrackIndex);
        } else if (loaded.isSameAs(playlist) && loaded != playlist) {
            // The new list takes over at the item being played.
            int index = currentItem != null ? loaded.indexOf(currentItem) : -1;
            // A current item not found in the new list (index -1) leaves the new list's current
            // index as it came.
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            // Unless the service is stopped with auto-play on, setPlaylist does not touch the
            // player, so the playing track goes on.
            setPlaylist(loaded);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Resumes at a saved position; the field is cleared so later tracks start from the
        // beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setPlayerState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets ONE_TRACK repeat the same item, which is prepared afresh; at the end with
        // repeat off the service stops.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * A paused current track resumes; any other track is prepared from the start. An index
     * that is not in the playlist means its current track, or the first one.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: index 7 in a 5-item list with current index 2 plays track 2; with current index
        // -1 it plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // Only an empty playlist reaches this, as index 0 is not valid there.
        if (item == null) {
            return;
        }
        // isSame compares uri and title, so the same track resumes from its paused position
        // instead of restarting.
        if (playerState == PlayerState.Paused && AudioItem.isSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setPlayerState(PlayerState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        prepare(item);
    }

    private void prepare(AudioItem item) {
        // The previous player is released first, so at most one MediaPlayer exists at a time.
        release();
        currentItem = item;
        // Reset so a cached or asset track does not keep the flag of a streamed track before it.
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isRemote()) {
                // A downloaded copy is played instead of the remote file when the cache has one.
                AudioCacheMap map = AudioCacheService.findMap("audio_cache.dat");
                // The file must also exist on disk, so a map entry whose file is gone falls back
                // to streaming.
                if (map != null && map.isInCache(item.uri) && new File(map.getPath(item.uri)).exists()) {
                    player.setDataSource(map.getPath(item.uri));
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            } else {
                // Asset uris are relative to the playlist's audioFolder: folder "audio" and uri
                // "a.mp3" open "audio/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has taken what it needs from the descriptor, so it is closed
                // before preparing.
                fd.close();
            }
            broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
            broadcaster.sendBroadcast(text);
            // Listeners get TRACK_CHANGED and the new text first, then Preparing; Playing follows
            // from onPrepared.
            setPlayerState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure while choosing the source, such as a missing asset, stops playback and
            // reports the item.
            fail(item);
        }
    }

    /**
     * Stopped goes out before the error, so the title line keeps the message.
     */
    private void fail(AudioItem item) {
        stop();
        // An untitled item is named by its uri, a null item by an empty name.
        String name = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, name));
        broadcaster.sendBroadcast(intent);
    }

    private void stop() {
        release();
        // Clearing the item makes getNowPlayingText empty and makes a later play of the same index
        // prepare it from the start.
        currentItem = null;
        streaming = false;
        setPlayerState(PlayerState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private boolean isPrepared() {
        // Preparing is excluded, so position, duration and seeking are only used on a prepared
        // player.
        return player != null && (playerState == PlayerState.Playing || playerState == PlayerState.Paused);
    }

    private void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // Keeps the playlist's copy in step, so code that holds only the playlist sees the
            // same state.
            playlist.playerState = state;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
