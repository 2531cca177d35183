/*
 * Plays stations end to end under Robolectric. The main screen's tap writes PrefManager, the
 * started intent builds RadioActivity, and the start request that activity sends builds
 * RadioService. Robolectric only queues started services, so each later request is taken from the
 * queue with nextService, which also checks its action, and handed to the service with deliver.
 * Playback comes from ShadowMediaPlayer, whose preparation delay is advanced with idle, and a
 * local HTTP server feeds the recording test. The fields hold the objects of the current test and
 * are replaced each time openStation runs.
 */
package in.dalnelio.kirtandarbar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import in.dalnelio.kirtandarbar.app.AppController;
import in.dalnelio.kirtandarbar.app.PrefManager;
import in.dalnelio.kirtandarbar.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * What the player screen and RadioService do, each from the app's start. Robolectric only records
 * the services the app starts; the tests run them as Android would (the host's part).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    SlidingTabActivity main;
    RadioActivity radio;
    ServiceController<RadioService> service;
    PrefManager pref;

    /** Opens the app and taps a station; a station with media info prepares after 100 ms. */
    void openStation(int position, boolean playable) {
        main = Robolectric.buildActivity(SlidingTabActivity.class).setup().get();
        pref = AppController.getInstance().getPrefManger();
        // MediaInfo takes a duration, here 600000 ms, and a preparation delay of 100 ms. Without
        // any info the station's stream fails, as streamThatFailsStopsAndLeavesThePlayer shows.
        if (playable) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stationUrl(position)),
                    new ShadowMediaPlayer.MediaInfo(600000, 100));
        }
        shadowOf((ListView) main.findViewById(R.id.stationslist)).performItemClick(position);
        radio = Robolectric.buildActivity(RadioActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Only onCreate runs for this first request. Later requests go through deliver, which runs
        // onStartCommand.
        service = Robolectric.buildService(RadioService.class, nextService("start")).create();
    }

    void playStation(int position) {
        openStation(position, true);
        idle(Duration.ofMillis(100));
    }

    String stationUrl(int position) {
        return ((Song) pref.getSongs().get(position)).getSongUrl();
    }

    static Intent nextService(String action) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(action, intent.getAction());
        return intent;
    }

    /** Hands the app's next service request to the running RadioService. */
    void deliver(String action) {
        // Uses flags 0 and start id 2, then idles for zero time so that work the command posts
        // runs before the asserts.
        service.withIntent(nextService(action)).startCommand(0, 2);
        idle(Duration.ZERO);
    }

    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    int icon(int id) {
        // Compares by resource id, since the view only holds a Drawable.
        return shadowOf(((ImageView) radio.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    String notificationText() {
        NotificationManager manager = (NotificationManager) radio.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its notification under id 1.
        return shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void tapOnStationPlaysItThroughRadioService() {
        openStation(1, true);
        String title = main.getResources().getStringArray(R.array.station_titles)[1];
        // Index, title, URL and image all match entry 1 of the seeded arrays, and the stream is
        // marked live.
        assertEquals(1, pref.GetCurrentSongIndex());
        assertEquals(title, pref.GetCurrentSongTitle());
        assertEquals(main.getResources().getStringArray(R.array.station_urls)[1], pref.GetCurrentSongURL());
        assertEquals(main.getResources().getStringArray(R.array.station_images)[1], pref.GetCurrentImageUrl());
        assertFalse(pref.GetIsRecordedStream());
        assertEquals(title, ((TextView) radio.findViewById(R.id.songTitle)).getText().toString());
        // Before the preparation delay the status is loading, and after the posted work runs the
        // loading panel shows.
        assertEquals("loading", pref.GetPlayerStatus());
        idle(Duration.ZERO);
        assertEquals(View.VISIBLE, radio.findViewById(R.id.loadingPanel).getVisibility());

        // Once 100 ms pass the player is prepared: the status is playing, a foreground
        // notification carries the title and status, and the play button shows pause.
        idle(Duration.ofMillis(100));
        assertEquals("playing", pref.GetPlayerStatus());
        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);
        assertEquals(title + " (playing)", notificationText());
        assertEquals(View.GONE, radio.findViewById(R.id.loadingPanel).getVisibility());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.btnPlay).getVisibility());
        assertEquals(R.drawable.btn_pause, icon(R.id.btnPlay));
    }

    @Test
    public void playButtonPausesThenStartsTheStreamAgain() {
        playStation(0);
        // Play while playing sends stop, which pauses rather than ends: the status is paused, the
        // Wi-Fi lock is released and the notification is updated.
        radio.findViewById(R.id.btnPlay).performClick();
        deliver("stop");
        assertEquals("paused", pref.GetPlayerStatus());
        assertFalse(service.get().wifiLock.isHeld());
        assertTrue(notificationText().endsWith(" (paused)"));
        assertEquals(R.drawable.btn_play, icon(R.id.btnPlay));

        // Play while paused stops RadioService and queues a fresh start request.
        radio.findViewById(R.id.btnPlay).performClick();
        assertEquals(RadioService.class.getName(),
                shadowOf(radio.getApplication()).getNextStoppedService().getComponent().getClassName());
        nextService("start");
        assertEquals(R.drawable.btn_pause, icon(R.id.btnPlay));
    }

    @Test
    public void audioFocusLossPausesAndGainPlays() {
        playStation(0);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(
                (AudioManager) radio.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A ducking loss sends pause, and the later gain sends play.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        deliver("pause");
        assertEquals("paused", pref.GetPlayerStatus());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        deliver("play");
        assertEquals("playing", pref.GetPlayerStatus());
        assertEquals(R.drawable.btn_pause, icon(R.id.btnPlay));

        // after the play button's stop, a gain starts the player again; a device's player errs
        // on a call it can't take in its state
        shadowOf(service.get().mPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        radio.findViewById(R.id.btnPlay).performClick();
        deliver("stop");
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        deliver("play");
        // The assert holds only if play from the stopped state ends in STARTED with no
        // invalid-state error.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.get().mPlayer).getState());
    }

    @Test
    public void notificationOpensThePlayerOverTheMainScreenAndItsCloseButtonClosesIt() throws Exception {
        playStation(0);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The content intent carries a back stack: the main screen first, with the player on top.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(SlidingTabActivity.class.getName(), intents[0].getComponent().getClassName());
        assertEquals(RadioActivity.class.getName(), intents[1].getComponent().getClassName());

        // Inflating the custom view lets its close button be clicked as the notification would
        // click it.
        View view = notification.contentView.apply(radio, new FrameLayout(radio));
        view.findViewById(R.id.close).performClick();
        idle(Duration.ZERO);
        assertTrue(radio.isFinishing());
    }

    @Test
    public void footerReturnsToTheRunningStreamWithoutRestartingIt() {
        // The stream is left loading, since no time is advanced.
        openStation(2, true);
        SlidingTabActivity back = Robolectric.buildActivity(SlidingTabActivity.class).setup().get();
        TextView footer = back.findViewById(R.id.footer);
        // A new main screen sees the loading status in onResume and shows the footer with the
        // title.
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertTrue(footer.getText().toString().contains(pref.GetCurrentSongTitle()));

        footer.performClick();
        Intent intent = shadowOf(back).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("fromFooter", false));
        RadioActivity again = Robolectric.buildActivity(RadioActivity.class, intent).setup().get();
        // The start request from openStation was already taken, so null here means the footer path
        // sends none. The screen shows the loading state it reads from PrefManager.
        assertNull(shadowOf(again.getApplication()).getNextStartedService());
        assertEquals(View.VISIBLE, again.findViewById(R.id.loadingPanel).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.btnPlay).getVisibility());
    }

    @Test
    public void streamThatFailsStopsAndLeavesThePlayer() {
        // With no media info the start fails at once: a toast appears, the status is Stopped, and
        // after the looper runs the player screen finishes.
        openStation(0, false);
        assertEquals("Unable to play the stream", ShadowToast.getTextOfLatestToast());
        assertEquals("Stopped", pref.GetPlayerStatus());
        idle(Duration.ZERO);
        assertTrue(radio.isFinishing());

        // Cleared so that the next toast check sees only the second case.
        ShadowToast.reset();
        openStation(1, true);
        // An error reported after the stream was opened also makes the service stop itself.
        shadowOf(service.get().mPlayer).invokeErrorListener(1, 0);
        assertEquals("Unable to play the stream", ShadowToast.getTextOfLatestToast());
        assertEquals("Stopped", pref.GetPlayerStatus());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        idle(Duration.ZERO);
        assertTrue(radio.isFinishing());
    }

    @Test
    public void otherAppLinkAndBannerOpenTheOtherApp() {
        playStation(0);
        // The link and the banner must open the same address.
        radio.findViewById(R.id.otherAppLink).performClick();
        Intent link = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://otherapp.example/", link.getDataString());
        radio.findViewById(R.id.adOtherApp).performClick();
        assertEquals(link.getData(), shadowOf(radio).getNextStartedActivity().getData());
    }

    @Test
    public void adsAndScreenViewsGoThroughTheStandIns() {
        playStation(0);
        // Two ad logs exist by the time the player is up. There are two screen views: first the
        // recordings fragment's, then the station screen's with its title.
        assertEquals(2, ShadowLog.getLogsForTag("Ads").size());
        List<ShadowLog.LogItem> views = ShadowLog.getLogsForTag("Analytics");
        assertEquals("screenview: Recording List RecordingFragment", views.get(0).msg);
        assertEquals("screenview: Keertan Darbar Station " + pref.GetCurrentSongTitle(), views.get(1).msg);
        // Back sends a third ad log, an interstitial request, and finishes the player.
        radio.onBackPressed();
        assertTrue(ShadowLog.getLogsForTag("Ads").get(2).msg.startsWith("interstitial request"));
        assertTrue(radio.isFinishing());
    }

    @Test
    public void recordButtonCopiesThePlayingStreamIntoAFile() throws Exception {
        // Random(1) gives the same 4096 bytes on each run.
        byte[] stream = new byte[4096];
        new Random(1).nextBytes(stream);
        AtomicInteger requests = new AtomicInteger();
        CountDownLatch rest = new CountDownLatch(1);
        ExecutorService handlers = Executors.newCachedThreadPool();
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(handlers);
        // Each request sends the length of the whole stream and writes the first half. It holds
        // back the second half until rest opens or 5 s pass, so the test can look at a copy still
        // in progress.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, stream.length);
            exchange.getResponseBody().write(stream, 0, 2048);
            exchange.getResponseBody().flush();
            try {
                rest.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseBody().write(stream, 2048, 2048);
            exchange.close();
        });
        server.start();
        try {
            ArrayList<Song> songs = new ArrayList<>();
            songs.add(new Song("Local", "", "http://127.0.0.1:" + server.getAddress().getPort() + "/live", 1, false));
            AppController.getInstance().getPrefManger().storeSongs(songs);
            openStation(0, true);
            radio.findViewById(R.id.btnRecord).performClick();
            // Before the 100 ms delay the stream is not playing yet, so recording is refused.
            assertEquals("Please make sure the radio is playing", ShadowToast.getTextOfLatestToast());

            idle(Duration.ofMillis(100));
            radio.findViewById(R.id.btnRecord).performClick();
            String[] asked = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Request code 2 with both permissions denied gives the settings dialog.
            radio.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
            assertEquals("Go to settings and enable Write and Record permissions",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            // With both permissions granted, the click starts recording straight away.
            shadowOf(radio.getApplication()).grantPermissions(asked);
            radio.findViewById(R.id.btnRecord).performClick();
            assertEquals(R.drawable.btn_record_stop, icon(R.id.btnRecord));
            // RecordService is created from the record request and given it with start id 1.
            ServiceController<RecordService> recorder = Robolectric.buildService(RecordService.class,
                    nextService("record")).create().startCommand(0, 1);
            File dir = new File(Environment.getExternalStorageDirectory(), "KeertanDarbar");
            // The server has sent half and is waiting, so 2048 bytes mean the copy is running and
            // one file exists.
            waitFor(() -> dir.list().length == 1 && dir.listFiles()[0].length() == 2048);
            // a second record command while the copy runs starts no second copy
            recorder.withIntent(new Intent("record").putExtra("URL", stationUrl(0))).startCommand(0, 2);
            // Releasing the server lets the copy finish.
            rest.countDown();
            File file = dir.listFiles()[0];
            // Finished means all 4096 bytes are written and the file is no longer held open.
            waitFor(() -> file.length() == stream.length && !open(file));
            assertTrue(file.getName().matches("KeertanDarbar\\d{12}\\.mp3"));
            assertArrayEquals(stream, Files.readAllBytes(file.toPath()));
            // One request in total shows that the second record command opened no connection.
            assertEquals(1, requests.get());
            assertFalse(open(file));

            radio.findViewById(R.id.btnRecord).performClick();
            // stopRecord makes the service stop itself and the button return to its idle icon.
            recorder.withIntent(nextService("stopRecord")).startCommand(0, 2);
            assertTrue(shadowOf(recorder.get()).isStoppedBySelf());
            assertEquals(R.drawable.btn_record, icon(R.id.btnRecord));
        } finally {
            // shutdownNow interrupts a handler still waiting on rest.
            server.stop(0);
            handlers.shutdownNow();
        }
    }

    /**
     * Polls every 10 ms up to 500 times, about 5 s. It returns quietly on timeout and leaves the
     * asserts after it to fail.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    /** Whether this process still holds a file descriptor on the file (Linux's /proc/self/fd). */
    static boolean open(File file) {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            // Uses the real path so it matches the resolved link targets in /proc/self/fd. A
            // missing file throws here.
            Path path = file.toPath().toRealPath();
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (IOException e) {
                    // A descriptor closed during the listing can't be read and counts as no match.
                    return false;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
