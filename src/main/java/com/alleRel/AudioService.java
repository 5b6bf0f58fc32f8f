package com.alleRel;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through a MediaPlayer: assets from the playlist's folder,
 * remote files and streams by their url. The screens bind it and start it with the actions
 * below; it tells them what it does through local broadcasts (CATEGORY_DEFAULT):
 *     com.alleRel.broadcast.STATE_CHANGED             - extra.STATE, extra.PLAYER_TYPE
 *     com.alleRel.broadcast.NOW_PLAYING_TEXT_CHANGED  - extra.NOW_PLAYING_TEXT
 *     com.alleRel.broadcast.POSITION_CHANGED          - extra.SEEK_POSITION
 *     com.alleRel.broadcast.TRACK_CHANGED
 *     com.alleRel.broadcast.ERROR                     - extra.ERROR_MESSAGE
 * When a track ends it moves on as the playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.alleRel.audio.action.";
    private static final String BROADCAST = "com.alleRel.broadcast.";
    private static final String EXTRA = "com.alleRel.extra.";
    /**
     * This counts retries after the first failure, so with 3 a track gets up to 4 attempts before
     * playback stops.
     */
    private static final int MAX_RETRIES = 3;

    // the running service, which the PlaylistManagers reach through the static calls
    private static AudioService instance;

    /**
     * Reset to 0 by play() for each new track; resuming a paused track keeps it.
     */
    public int retryCount;           // attempts at the current track that failed
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private int playerType;
    private boolean autoResume;      // play by itself once the awaited playlist is loaded
    private String pendingPlaylistId;
    private int pendingTrack;
    private String pendingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy; handOver reads it on the main thread and does nothing
        // while it is null.
        instance = this;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        instance = null;
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Without the extra the player type stays what it was.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int track = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Without a playlist id the track is played in the current playlist; play() does
            // nothing while there is none.
            if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
                play(track);
            } else {
                // a track downloaded for a playlist the service doesn't have: have it loaded first
                pendingPlaylistId = playlistId;
                pendingTrack = track;
                pendingTitle = intent.getStringExtra(EXTRA + "TITLE");
                setAutoResume(true);
                try {
                    ((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // MANUAL wraps from the last track to the first whatever the repeat mode.
            playlist.next(Playlist.AdvanceType.MANUAL);
            play(playlist.getCurrentTrack());
        } else if (getPreviousAction().equals(action)) {
            playlist.previous();
            play(playlist.getCurrentTrack());
        }
        // The system does not recreate the service after killing it; playback has to be started
        // again by an intent.
        return START_NOT_STICKY;
    }

    // A PlaylistManager loaded a playlist: the service waiting for it plays from a copy of it.
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded, loaded);
    }

    // A PlaylistManager expanded the playlist: the service playing it goes on with the expanded one.
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded, null);
    }

    // The service playing the playlist goes on with a new copy of the new version, no longer
    // the instance the screen is about to replace with it.
    private static void handOver(final Playlist version, final Playlist loaded) {
        // Posted to the main looper so the service's fields change on the thread where its
        // lifecycle and MediaPlayer callbacks run, whatever thread calls handOver.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read when the runnable runs, since the service may have been destroyed after the
                // post.
                AudioService service = instance;
                if (service == null) {
                    return;
                }
                // Only onPlaylistLoaded passes loaded; a load nobody awaits, or one for another
                // id, falls through to the same-playlist check.
                if (loaded != null && service.autoResume && loaded.id.equals(service.pendingPlaylistId)) {
                    service.playlist = new Playlist(loaded);
                    service.playPending();
                } else if (version.isSamePlaylist(service.playlist)) {
                    service.goOnWith(version);
                }
            }
        });
    }

    // the new version, on the track and in the modes and state that playback has now
    private void goOnWith(Playlist version) {
        // playlist is not null here, because isSamePlaylist(null) is false.
        Playlist playing = playlist;
        playlist = new Playlist(version);
        playlist.repeatMode = playing.repeatMode;
        // The shuffled order comes from version; sequence() reshuffles when its length no longer
        // matches the tracks.
        playlist.shuffleMode = playing.shuffleMode;
        playlist.playerState = state;
        // This is -1 when the playing item is not in the new version; the next advance then starts
        // from the first track of the sequence.
        playlist.setCurrentTrack(version.indexOf(playing.getCurrentItem()));
    }

    // the awaited track, found by its title when the new version has moved it
    private void playPending() {
        AudioItem item = playlist.getItem(pendingTrack);
        // The search by title runs when the index is out of range or holds another title; without
        // a match the index is kept as it is.
        if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
            for (int i = 0; i < playlist.size(); i++) {
                // There is no break, so with duplicate titles the last match wins.
                if (pendingTitle.equals(playlist.getItem(i).title)) {
                    pendingTrack = i;
                }
            }
        }
        // Cleared so a later load of the same playlist doesn't start the track again; autoResume
        // stays set.
        pendingPlaylistId = null;
        play(pendingTrack);
    }

    // the given track; the paused current track resumes; with no track chosen, the paused one,
    // else the next (the first when none is current)
    private void play(int track) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: Stopped on track 2 of 5, play(-1) moves next() to 3. When Paused, the current
        // track is kept and resumes below.
        if (!playlist.isValidIndex(track)) {
            if (state != State.Paused) {
                playlist.next(Playlist.AdvanceType.MANUAL);
            }
            track = playlist.getCurrentTrack();
        }
        // On a resume there is no TRACK_CHANGED broadcast, and retryCount is not reset.
        if (state == State.Paused && AudioItem.same(currentItem, playlist.getItem(track))) {
            player.start();
            setState(State.Playing);
            return;
        }
        playlist.setCurrentTrack(track);
        currentItem = playlist.getItem(track);
        retryCount = 0;
        send(broadcast("TRACK_CHANGED"));
        send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        startTrack();
    }

    private void startTrack() {
        // MediaPlayer accepts setDataSource only after reset, whatever state the last track left
        // it in.
        player.reset();
        try {
            if (currentItem.isAsset()) {
                // The asset path is the playlist's folder plus the item's uri: id "rock/top" with
                // uri "a.mp3" opens "rock/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer allows the descriptor to be closed once setDataSource has
                    // returned.
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // onPrepared starts playback; until then the state is Preparing and getDuration
            // returns -1.
            player.prepareAsync();
            setState(State.Preparing);
        } catch (IOException e) {
            fail(e.toString());
        }
    }

    // a track that failed is tried again, up to MAX_RETRIES times, before playback stops
    private void fail(String message) {
        // Example: failures with retryCount 0, 1 and 2 start the track again, and the fourth stops
        // playback and broadcasts ERROR. An IOException in startTrack comes back here, so the
        // recursion is at most four deep.
        if (retryCount++ < MAX_RETRIES) {
            startTrack();
            return;
        }
        // stop() runs before the broadcast, so receivers see Stopped before ERROR.
        stop();
        send(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void pause() {
        // A pause while Preparing or Stopped is ignored.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        player.reset();
        currentItem = null;
        setState(State.Stopped);
        send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
        // This ends the started service; a screen still bound keeps it alive.
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        player.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Under ONE_TRACK next() keeps the index, and play() restarts that track from its start
        // because the state isn't Paused.
        playlist.next(Playlist.AdvanceType.END_OF_TRACK);
        // The index is -1 only after the last track ends with repeat OFF.
        if (playlist.getCurrentTrack() == -1) {
            stop();
        } else {
            play(playlist.getCurrentTrack());
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so copies made from it carry the player state.
            playlist.playerState = newState;
        }
        send(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private Intent broadcast(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isStream();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    // -1 while no track is prepared
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // A seek is ignored while preparing or stopped.
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            send(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
