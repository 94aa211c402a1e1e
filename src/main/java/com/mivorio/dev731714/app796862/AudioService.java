package com.mivorio.dev731714.app796862;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is given with a MediaPlayer: assets of the playlist's folder, the cache's
 * copy of a track when there is one, and web addresses. Its actions arrive by intent, and its
 * state, track and errors go out as local broadcasts. While a track is loaded it stays in the
 * foreground with a notification whose buttons send the same actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.mivorio.dev731714.app796862.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev731714.app796862.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev731714.app796862.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev731714.app796862.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev731714.app796862.audio.action.NEXT";

    /**
     * The running instance, so the playlist managers can hand it a playlist they loaded. Set in
     * onCreate and cleared in onDestroy.
     */
    private static AudioService instance;

    /**
     * The track a PLAY for a playlist this service does not hold waits to play, once that
     * playlist has been loaded. A screen that hands over its own playlist sets it back to 0 and
     * turns auto-play off, so the wait ends there.
     */
    public int startPosition;
    private boolean autoPlay;
    private String autoPlayPlaylistId;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;

    private LocalBroadcastManager localBroadcast;
    private Handler handler;

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it has just loaded. A
     * play waiting for that playlist starts now; otherwise a service holding the same playlist
     * takes the new copy and keeps its current track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.autoPlay && loaded.id != null && loaded.id.equals(service.autoPlayPlaylistId)) {
                        service.autoPlay = false;
                        service.playlist = loaded;
                        service.play(service.startPosition);
                    } else {
                        service.takePlaylist(loaded);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager with the expanded playlist. A service holding the same playlist
     * takes it.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(playlist);
                }
            });
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The screens bind with the START action and their player type.
        playerType = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        localBroadcast = LocalBroadcastManager.getInstance(this);

        // The channel id "audio_playback" must match showNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_playback",
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", playerType);
            int index = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID");

            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // A play sent when a download finished, for a playlist this service does not
                // hold: its manager loads it, and onPlaylistLoaded plays the track.
                startPosition = index;
                autoPlay = true;
                autoPlayPlaylistId = playlistId;
                PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // nothing to load it with
                    }
                }
            } else if (state == PlaybackState.Paused
                    && (index == -1 || (playlist != null && playlist.getItem(index) == currentItem))) {
                // the paused track itself goes on where it was
                player.start();
                setState(PlaybackState.Playing);
            } else if (playlist != null) {
                play(index != -1 ? index : playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist's repeat and shuffle modes pick what follows: the same track under ONE_TRACK,
     * and after the last track the first under ALL_TRACKS, or a stop.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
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

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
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
     * True once the current track is ready, while it plays or is paused.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True when the current track is played from the network rather than an asset or the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The track loaded in the player, which may no longer be in the playlist held.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    /**
     * In milliseconds; -1 while no track is ready.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            final Intent intent = new Intent("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", position);
            localBroadcast.sendBroadcast(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * A new copy of the playlist held replaces it, pointing at the track being played.
     */
    private void takePlaylist(Playlist newPlaylist) {
        if (playlist != null && playlist.isSameAs(newPlaylist)) {
            if (currentItem != null) {
                int index = newPlaylist.indexOf(currentItem);
                if (index == -1) {
                    index = newPlaylist.indexOfUri(currentItem.url);
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        }
    }

    private void play(int index) {
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                streaming = false;
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Every cache map keeps a track's file at the same path, so any of them finds it.
                File cached = new File(AudioCacheMap.EMPTY.getFilePath(item.url));
                streaming = !cached.exists();
                player.setDataSource(streaming ? item.url : cached.getPath());
            }
            setState(PlaybackState.Preparing);
            sendBroadcast("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED");
            final Intent intent = new Intent("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT", getNowPlayingText());
            localBroadcast.sendBroadcast(intent);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        stopForeground(true);
        setState(PlaybackState.Stopped);
    }

    // the track could not be played: stop, then tell the screens why
    private void fail() {
        String title = currentItem != null ? currentItem.title : "";
        stop();
        final Intent intent = new Intent("com.mivorio.dev731714.app796862.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, title));
        localBroadcast.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * The playlist's rows show the state too, so it is copied there before the broadcast.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        final Intent intent = new Intent("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev731714.app796862.extra.STATE", newState.name());
        intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", playerType);
        localBroadcast.sendBroadcast(intent);

        if (newState != PlaybackState.Stopped) {
            showNotification();
        }
    }

    private void sendBroadcast(String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Previous, play or pause, next and stop send this service's actions. Touching the
     * notification reopens the screen whose playlist is playing.
     */
    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_playback")
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null ? playlist.title : "")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous),
                        actionIntent(ACTION_PREVIOUS));
        if (state == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_play),
                    actionIntent(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_pause),
                    actionIntent(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next),
                actionIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_stop),
                        actionIntent(ACTION_STOP));

        if (playlist != null && playlist.id != null) {
            Intent screenIntent = new Intent().setClassName(this, playlist.id);
            screenIntent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screenIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag()));
        }
        startForeground(R.id.audio_playback_notification, builder.build());
    }

    private PendingIntent actionIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
                immutableFlag());
    }

    private static int immutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
