/*
 * Plays one internet radio station at a time with ExoPlayer, running as a started service that
 * keeps a MediaSession and a media-style foreground notification in step and broadcasts each state
 * change to the app's own package. Commands arrive three ways: start intents handled in
 * onStartCommand, MediaSession callbacks and notification buttons. All of them lead into play,
 * pause, resume or stopPlayback. play builds an ordered list of candidate stream URLs, and player
 * errors or stream ends move through that list in tryNextStream until fail gives up. Current state
 * and station live in static volatile fields read by currentState and currentStation, since onBind
 * returns null. onCreate must set up the channel, session and player before any command is
 * handled.
 */
package com.velvador.radiowelt;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class RadioService extends Service {
    public static final String ACTION_PLAY = "com.example.radiowelt.action.PLAY";
    public static final String ACTION_PAUSE = "com.example.radiowelt.action.PAUSE";
    public static final String ACTION_RESUME = "com.example.radiowelt.action.RESUME";
    public static final String ACTION_TOGGLE = "com.example.radiowelt.action.TOGGLE";
    public static final String ACTION_STOP = "com.example.radiowelt.action.STOP";
    /**
     * Broadcast action sent by sendState; setPackage limits delivery to receivers in this app.
     */
    public static final String ACTION_STATE = "com.example.radiowelt.PLAYBACK_STATE";

    /**
     * EXTRA_STATION carries the Station.toJson string, both in incoming ACTION_PLAY intents and in
     * outgoing state broadcasts; EXTRA_ERROR is added only when an error message exists.
     */
    public static final String EXTRA_STATE = "playback_state";
    public static final String EXTRA_STATION = "station_json";
    public static final String EXTRA_ERROR = "playback_error";

    /**
     * Values stored in snapshotState and broadcast under EXTRA_STATE; the toggle command and the
     * notification treat buffering the same as playing.
     */
    public static final String STATE_BUFFERING = "buffering";
    public static final String STATE_PLAYING = "playing";
    public static final String STATE_PAUSED = "paused";
    public static final String STATE_STOPPED = "stopped";
    public static final String STATE_ERROR = "error";

    private static final String CHANNEL_ID = "radio_playback";
    /**
     * The same id is used for startForeground and for notify in updateNotification, so updates
     * replace the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 2407;

    /**
     * Static and volatile so other components read the latest values through currentState and
     * currentStation without binding; stopPlayback resets both, while fail keeps the station and
     * leaves the state at error.
     */
    private static volatile String snapshotState = STATE_STOPPED;
    private static volatile Station snapshotStation;

    private ExoPlayer player;
    private MediaSession mediaSession;
    /**
     * Ordered, duplicate-free URLs filled by play; streamAttempt is the index of the one currently
     * loaded.
     */
    private final List<String> streamCandidates = new ArrayList<>();
    private int streamAttempt;

    public static Station currentStation() { return snapshotStation; }
    public static String currentState() { return snapshotState; }

    @Nullable @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        createMediaSession();
        createPlayer();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action are ignored; START_NOT_STICKY keeps the system from recreating
        // the service with a null intent after killing it.
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        switch (intent.getAction()) {
            case ACTION_PLAY:
                // Missing or unparseable station JSON stops playback instead of playing.
                Station station = parseStation(intent.getStringExtra(EXTRA_STATION));
                if (station == null) stopPlayback(); else play(station);
                break;
            case ACTION_PAUSE:
                pause();
                break;
            case ACTION_RESUME:
                resume();
                break;
            case ACTION_TOGGLE:
                // Decided from the snapshot state, so toggling while a connection is still
                // buffering pauses; paused, stopped or error states resume, and resume does
                // nothing without a station.
                if (STATE_PLAYING.equals(snapshotState) || STATE_BUFFERING.equals(snapshotState)) pause(); else resume();
                break;
            case ACTION_STOP:
                stopPlayback();
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    private void createPlayer() {
        // Connects time out after 12 s and reads after 25 s; cross-protocol redirects are
        // followed, e.g. an http URL that redirects to https.
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("RadioWelt/1.5 Android")
                .setConnectTimeoutMs(12_000)
                .setReadTimeoutMs(25_000)
                .setAllowCrossProtocolRedirects(true);
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                .build();
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();
        // The true flag makes ExoPlayer manage audio focus; becoming noisy, such as unplugging
        // headphones, pauses playback; WAKE_MODE_NETWORK holds wake and Wi-Fi locks while playing.
        player.setAudioAttributes(attributes, true);
        player.setHandleAudioBecomingNoisy(true);
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.addListener(playerListener);
    }

    private void play(Station station) {
        // Candidate order is resolved URL, original URL, any known fallback for the station, then
        // the station's own fallbackUrls; when url_resolved and url are the same, addCandidate
        // keeps only one entry.
        streamCandidates.clear();
        addCandidate(station.streamUrl);
        addCandidate(station.originalUrl);
        addKnownStationFallbacks(station);
        for (String url : station.fallbackUrls) addCandidate(url);
        // Set before the check, so an error for this station carries this station.
        snapshotStation = station;
        if (streamCandidates.isEmpty()) { fail("Dieser Sender hat keine gültige Stream-Adresse."); return; }

        // streamAttempt is reset before the notification is built, so it shows the
        // first-connection text rather than the alternative-connection text.
        streamAttempt = 0;
        changeState(STATE_BUFFERING, null);
        startForeground(NOTIFICATION_ID, buildNotification());
        updateSessionMetadata();
        updatePlaybackState(PlaybackState.STATE_BUFFERING);
        prepareCurrentStream();
        // Counted once per play call, not once per fallback attempt.
        ApiClient.countClick(station.uuid);
    }

    private void addCandidate(String url) {
        if (url == null) return;
        // Trimming happens before the duplicate check, so " x " and "x" become one candidate; null
        // and blank URLs are dropped.
        String clean = url.trim();
        if (!clean.isEmpty() && !streamCandidates.contains(clean)) streamCandidates.add(clean);
    }

    private void addKnownStationFallbacks(Station station) {
        // Only country code PL is checked. The name is lowercased, NFD-decomposed and stripped of
        // combining marks, and any run of other characters becomes one space, so "Program Trójka"
        // becomes "program trojka". Only the first matching branch adds a URL.
        if (!"PL".equalsIgnoreCase(station.countryCode)) return;
        String normalized = Normalizer.normalize(station.name.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
        // Bekannte HLS-Adressen der Programme des Polskie Radio als zusätzliche Kandidaten.
        if (normalized.contains("jedynka") || normalized.matches(".*program (i|1)\\b.*")) {
            addCandidate("https://stream11.polskieradio.pl/pr1/pr1.sdp/playlist.m3u8");
        } else if (normalized.contains("dwojka") || normalized.matches(".*program (ii|2)\\b.*")) {
            addCandidate("https://stream11.polskieradio.pl/pr2/pr2.sdp/playlist.m3u8");
        } else if (normalized.contains("trojka") || normalized.matches(".*program (iii|3)\\b.*")) {
            addCandidate("https://stream11.polskieradio.pl/pr3/pr3.sdp/playlist.m3u8");
        } else if (normalized.contains("czworka") || normalized.matches(".*program (iv|4)\\b.*")) {
            addCandidate("https://stream11.polskieradio.pl/pr4/pr4.sdp/playlist.m3u8");
        }
    }

    /**
     * Precondition: streamAttempt is a valid index into streamCandidates. play rejects an empty
     * list, and tryNextStream advances only while the index stays in range. Stopping and clearing
     * first means only this candidate is loaded.
     */
    private void prepareCurrentStream() {
        if (player == null) createPlayer();
        player.stop();
        player.clearMediaItems();
        String currentUrl = streamCandidates.get(streamAttempt);
        MediaItem.Builder builder = new MediaItem.Builder().setUri(currentUrl);
        // Matches ".m3u8" anywhere in the URL, query included, and sets the HLS MIME type so the
        // media source factory builds an HLS source, e.g. for "…/playlist.m3u8?x=1".
        if (currentUrl.toLowerCase(Locale.ROOT).contains(".m3u8")) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        player.setMediaItem(builder.build());
        player.setPlayWhenReady(true);
        player.prepare();
    }

    private final Player.Listener playerListener = new Player.Listener() {
        @Override public void onPlaybackStateChanged(int playbackState) {
            if (player == null) return;
            // Buffering is reported only while playWhenReady is set, so rebuffering after a pause
            // does not overwrite the paused state.
            if (playbackState == Player.STATE_BUFFERING && player.getPlayWhenReady()) {
                changeState(STATE_BUFFERING, null);
                updatePlaybackState(PlaybackState.STATE_BUFFERING);
                updateNotification();
            } else if (playbackState == Player.STATE_READY) {
                if (player.getPlayWhenReady()) {
                    changeState(STATE_PLAYING, null);
                    updatePlaybackState(PlaybackState.STATE_PLAYING);
                    updateNotification();
                } else {
                    changeState(STATE_PAUSED, null);
                    updatePlaybackState(PlaybackState.STATE_PAUSED);
                    updateNotification();
                }
            } else if (playbackState == Player.STATE_ENDED) {
                tryNextStream("Die Verbindung zum Sender wurde beendet.");
            }
        }

        @Override public void onIsPlayingChanged(boolean isPlaying) {
            // Only the true case is handled; pause() and the READY branch report the paused state,
            // and changeState suppresses the duplicate broadcast when READY already reported
            // playing.
            if (isPlaying) {
                changeState(STATE_PLAYING, null);
                updatePlaybackState(PlaybackState.STATE_PLAYING);
                updateNotification();
            }
        }

        @Override public void onPlayerError(PlaybackException error) {
            // Any player error advances to the next candidate instead of failing at once.
            tryNextStream("Der Sender konnte nicht abgespielt werden.");
        }
    };

    /**
     * With 3 candidates and streamAttempt 2, the check 3 < 3 fails, so the caller's message gets "
     * Bitte wähle einen anderen Sender." appended and fail runs. Otherwise the notification
     * switches to the alternative-connection text because streamAttempt > 0.
     */
    private void tryNextStream(String originalMessage) {
        if (streamAttempt + 1 < streamCandidates.size()) {
            streamAttempt++;
            changeState(STATE_BUFFERING, null);
            updatePlaybackState(PlaybackState.STATE_BUFFERING);
            updateNotification();
            prepareCurrentStream();
        } else {
            fail(originalMessage + " Bitte wähle einen anderen Sender.");
        }
    }

    private void pause() {
        if (player != null) player.pause();
        // The player is always paused, but state changes only when a station is known and playback
        // is not stopped.
        if (snapshotStation != null && !STATE_STOPPED.equals(snapshotState)) {
            changeState(STATE_PAUSED, null);
            updatePlaybackState(PlaybackState.STATE_PAUSED);
            updateNotification();
        }
    }

    private void resume() {
        // Without a player, or with an idle player after a stop or fail, the whole play path runs
        // again: candidates are rebuilt and the click is counted again. An ended stream restarts
        // at the first candidate, and anything else simply calls play().
        if (snapshotStation == null) return;
        if (player == null || player.getPlaybackState() == Player.STATE_IDLE) {
            play(snapshotStation);
            return;
        }
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            streamAttempt = 0;
            prepareCurrentStream();
        } else {
            player.play();
        }
        // Derived from the player's immediate state; the listener corrects it once the stream
        // becomes ready.
        changeState(player.getPlaybackState() == Player.STATE_READY ? STATE_PLAYING : STATE_BUFFERING, null);
        updatePlaybackState(player.getPlaybackState() == Player.STATE_READY ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_BUFFERING);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void stopPlayback() {
        if (player != null) { player.stop(); player.clearMediaItems(); }
        streamCandidates.clear();
        // The state is set and broadcast while snapshotStation is still set, so the stopped
        // broadcast still names the station; the station is cleared only afterwards. sendState is
        // called directly so the broadcast goes out even if the state was already stopped.
        snapshotState = STATE_STOPPED;
        sendState(null);
        updatePlaybackState(PlaybackState.STATE_STOPPED);
        stopForeground(STOP_FOREGROUND_REMOVE);
        snapshotStation = null;
        stopSelf();
    }

    private void fail(String message) {
        // Unlike stopPlayback, the station and candidates are kept, so the error broadcast names
        // the station and a later resume finds an idle player and calls play again.
        if (player != null) { player.stop(); player.clearMediaItems(); }
        snapshotState = STATE_ERROR;
        sendState(message);
        updatePlaybackState(PlaybackState.STATE_ERROR);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void changeState(String state, String error) {
        // An unchanged state with no error is skipped, so repeated listener callbacks do not flood
        // receivers; a non-null error always broadcasts.
        if (state.equals(snapshotState) && error == null) return;
        snapshotState = state;
        sendState(error);
    }

    private void sendState(String error) {
        Intent intent = new Intent(ACTION_STATE).setPackage(getPackageName());
        intent.putExtra(EXTRA_STATE, snapshotState);
        // Uses the same JSON keys Station.fromJson reads, so receivers can rebuild the station.
        if (snapshotStation != null) intent.putExtra(EXTRA_STATION, snapshotStation.toJson().toString());
        if (error != null) intent.putExtra(EXTRA_ERROR, error);
        sendBroadcast(intent);
    }

    private void createMediaSession() {
        mediaSession = new MediaSession(this, "RadioWeltSession");
        // Media buttons and system controls go through the same methods as intent commands.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resume(); }
            @Override public void onPause() { pause(); }
            @Override public void onStop() { stopPlayback(); }
        });
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 10 keeps this PendingIntent separate from the notification's codes 1 to 3.
        mediaSession.setSessionActivity(PendingIntent.getActivity(this, 10, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        mediaSession.setActive(true);
        updatePlaybackState(PlaybackState.STATE_NONE);
    }

    private void updateSessionMetadata() {
        // The album field carries the country display name from Ui.countryName.
        if (snapshotStation == null) return;
        mediaSession.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, snapshotStation.name)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Radio Welt")
                .putString(MediaMetadata.METADATA_KEY_ALBUM, Ui.countryName(snapshotStation.countryCode, snapshotStation.country))
                .build());
    }

    private void updatePlaybackState(int state) {
        if (mediaSession == null) return;
        // All four actions are advertised in every state; the position is unknown because the
        // stream is live.
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY_PAUSE)
                .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
    }

    @SuppressLint("MissingPermission")
    private Notification buildNotification() {
        String title = snapshotStation == null ? "Radio Welt" : snapshotStation.shortName();
        // While buffering, streamAttempt > 0 selects the alternative-connection text; paused and
        // station-less states have fixed texts; otherwise Ui.stationMeta supplies it.
        String text = STATE_BUFFERING.equals(snapshotState) ? (streamAttempt > 0 ? "Alternative Verbindung wird geprüft …" : "Verbindung wird hergestellt …") : STATE_PAUSED.equals(snapshotState) ? "Wiedergabe pausiert" : snapshotStation == null ? "Internetradio" : Ui.stationMeta(snapshotStation);
        PendingIntent open = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Buffering counts as playing, so the pause button shows and the notification stays
        // ongoing while connecting.
        boolean playing = STATE_PLAYING.equals(snapshotState) || STATE_BUFFERING.equals(snapshotState);
        // The button sends an explicit pause or resume chosen when the notification is built, not
        // ACTION_TOGGLE; each state change rebuilds the notification so the choice stays current.
        String toggleAction = playing ? ACTION_PAUSE : ACTION_RESUME;
        PendingIntent toggle = PendingIntent.getService(this, 2, new Intent(this, RadioService.class).setAction(toggleAction), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 3, new Intent(this, RadioService.class).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_radio_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(playing)
                .setColor(Ui.ORANGE)
                .setColorized(true)
                .addAction(new Notification.Action.Builder(playing ? R.drawable.ic_pause : R.drawable.ic_play, playing ? "Pause" : "Abspielen", toggle).build())
                .addAction(new Notification.Action.Builder(R.drawable.ic_stop, "Stoppen", stop).build())
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1))
                .build();
    }

    private void updateNotification() {
        // Skipped after stop or error, so notify does not bring back a notification that
        // stopForeground removed.
        if (snapshotStation == null || STATE_STOPPED.equals(snapshotState) || STATE_ERROR.equals(snapshotState)) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, buildNotification());
    }

    private void createNotificationChannel() {
        // IMPORTANCE_LOW posts without sound; this runs on every onCreate, and creating a channel
        // with an existing id is allowed.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.notification_channel_description));
        channel.setShowBadge(false);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    @Nullable private Station parseStation(@Nullable String json) {
        if (json == null) return null;
        // Any parse failure yields null, which ACTION_PLAY turns into stopPlayback.
        try { return Station.fromJson(new JSONObject(json)); } catch (Exception e) { return null; }
    }

    @Override public void onDestroy() {
        // The listener is removed before release, so teardown does not trigger tryNextStream or
        // state broadcasts; the static snapshot fields are left as they are.
        if (player != null) { player.removeListener(playerListener); player.release(); player = null; }
        if (mediaSession != null) { mediaSession.setActive(false); mediaSession.release(); mediaSession = null; }
        super.onDestroy();
    }
}
