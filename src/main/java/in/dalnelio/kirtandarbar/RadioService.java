/*
 * Plays one audio stream as a started, unbound service. Creating the service loads the URL held by
 * the app's pref manager. Later start commands whose action contains "play", "stop" or "pause"
 * then drive that same MediaPlayer. Loading runs through prepareAsync, so playback begins in
 * onPrepared. Each state change first stores a status string, then redraws the notification from
 * that stored status, then sends it out as a local "Music" broadcast. A Wi-Fi lock is held while
 * loading or playing and is dropped through relaxResources, which also leaves the foreground
 * state, and every failure path stores status code 3 with "Stopped", releases the player and stops
 * the service.
 */
package in.dalnelio.kirtandarbar;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import in.dalnelio.kirtandarbar.R;
import in.dalnelio.kirtandarbar.app.AppController;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RadioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    public static final String MessageKey = "MessageKey";
    public static final String MsgPREFERENCES = "MessagePrefs";
    /**
     * One ID serves both startForeground and notify, so every update replaces the foreground
     * notification in place instead of adding a second one.
     */
    final int NOTIFICATION_ID = 1;
    MediaPlayer mPlayer;
    WifiManager.WifiLock wifiLock;
    /**
     * Stays null until setUpAsForeground runs from playSong; updateNotification needs it to be
     * built by then.
     */
    Notification.Builder mNotificationBuilder = null;
    String mSongTitle = "Title";
    NotificationManager mNotificationManager;
    /**
     * The custom layout shown in the notification, created in setUpAsForeground and edited again
     * on each update.
     */
    private RemoteViews remoteViews;
    SharedPreferences sharedpreferences;
    private Handler handler;
    private PowerManager.WakeLock mWakeLock;
    private PowerManager mPowerManager;
    /**
     * The one pending timer task; each status update cancels it before scheduling another, so at
     * most one is ever waiting.
     */
    private ScheduledFuture beeperHandle;
    /**
     * A single worker thread runs the timer tasks.
     */
    private ScheduledExecutorService scheduleTaskExecutor;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        scheduleTaskExecutor = Executors.newScheduledThreadPool(1);
        beeperHandle = null;

        handler = new Handler();

        mPlayer = new MediaPlayer();

        // Both listeners are registered before playSong calls prepareAsync, so the prepared and
        // error callbacks for that first load reach this service.
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnErrorListener(this);

        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        // Loading, preparing and each play command acquire the lock, and relaxResources releases
        // it once, so the lock is not reference-counted.
        wifiLock.setReferenceCounted(false);

        // The title is read once here, so notifications keep showing the title that was current
        // when the service was created.
        mSongTitle = AppController.getInstance().getPrefManger().GetCurrentSongTitle();

        // Loading begins as soon as the service is created, before the first start command is
        // delivered.
        playSong();

    }
    @Override
    public void onDestroy() {

        super.onDestroy();

        // The player, the lock and the foreground notification are released before the stopped
        // status is stored.
        relaxResources(true);

        AppController.getInstance().getPrefManger().SetPlayerStatusCode(3);
        updateMusicStatus("Stopped");
        // The timer's worker thread ends with the service.
        scheduleTaskExecutor.shutdownNow();

    }

    /**
     * Stores the status, then resets the timer: any pending task is cancelled with interruption,
     * and a new one is scheduled 90 seconds out only for "playing", "paused" or "loading".
     * "Stopped" therefore leaves nothing pending, and because the checks are case-sensitive,
     * "Playing" would schedule nothing either.
     */
    private void updateMusicStatus(String status){
        SoundAlarmTask soundAlarmTask = new SoundAlarmTask();


        AppController.getInstance().getPrefManger().SetPlayerStatus(status);

        if(beeperHandle != null && !beeperHandle.isCancelled()){
            beeperHandle.cancel(true);
        }
        if(status.equals("playing") || status.equals("paused") || status.equals("loading")){
            beeperHandle = scheduleTaskExecutor.schedule(soundAlarmTask, 90, TimeUnit.SECONDS);
        }

    }



    private static final class SoundAlarmTask implements Runnable {
        @Override
        public void run() {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        String action = "";

        if(intent != null)
            action = intent.getAction();

        if(action.contains("play")){
            mPlayer.start();
            // The status is stored before updateNotification because the notification's status
            // line reads it back from the pref manager.
            updateMusicStatus("playing");
            updateNotification(mSongTitle + " (playing)");
            wifiLock.acquire();
            sendBroadcastMessage();
        }
        else if (action.contains("stop")){


            // A paused player can take a later "play"; a stopped one would need preparing again.
            mPlayer.pause();
            // Passing false keeps the player alive for a later resume while still giving up the
            // Wi-Fi lock and the foreground state.
            relaxResources(false);
            updateMusicStatus("paused");
            updateNotification(mSongTitle + " (paused)");
            sendBroadcastMessage();

        }
        else if (action.contains("pause")){

            mPlayer.pause();
            relaxResources(false);
            updateMusicStatus("paused");
            updateNotification(mSongTitle + " (paused)");
            sendBroadcastMessage();
        }

        return START_STICKY;
    }



    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        updateMusicStatus("playing");
        AppController.getInstance().getPrefManger().SetTotalDuration(mediaPlayer.getDuration());
        updateNotification(mSongTitle + " (playing)");
        wifiLock.acquire();
        sendBroadcastMessage();
        // Playback starts last, after the status, duration, notification and broadcast are already
        // out.
        mediaPlayer.start();

    }

    /**
     * Rebuilds the notification with new text. Tapping it opens RadioActivity on top of
     * SlidingTabActivity, which first clears the task. FLAG_UPDATE_CURRENT lets an existing
     * matching PendingIntent take the new intents.
     */
    void updateNotification(String text){

        Intent i = new Intent(getApplicationContext(), RadioActivity.class);

        Intent intentBack = new Intent(getApplication(), SlidingTabActivity.class);
        intentBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pi = PendingIntent.getActivities(getApplicationContext(), 0,
                new Intent[]{intentBack, i},PendingIntent.FLAG_UPDATE_CURRENT);

        try{
            if(mNotificationBuilder != null)
            mNotificationBuilder.setContentText(
                    text).
                    setContentIntent(pi);

            String status = AppController.getInstance().getPrefManger().GetPlayerStatus();

            // The builder holds this same RemoteViews object, so the edits show in the
            // notify below.
            if(remoteViews != null) {
                remoteViews.setTextViewText(R.id.title, mSongTitle);
                remoteViews.setTextViewText(R.id.status, status);
            }
            // If setUpAsForeground never ran, the builder is null and build() throws, and the
            // catch below then handles it like a failed stream.
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());

        } catch (Exception e) {
           // Any exception here ends playback: player and lock released, status stopped and
           // broadcast, service stopped.
           Toast.makeText(getApplicationContext(), "Unable to play the stream", Toast.LENGTH_LONG).show();
            relaxResources(true);
            AppController.getInstance().getPrefManger().SetPlayerStatusCode(3);
            updateMusicStatus("Stopped");
            sendBroadcastMessage();
            stopSelf();
        }


    }



    /**
     * Creates the custom notification view and its builder and makes the service foreground. The
     * close button fires a "Download_Cancelled" broadcast. On Android O and later the builder
     * needs a registered channel; creating a channel whose ID already exists does not add a second
     * one.
     */
    void setUpAsForeground(String text) {

        remoteViews = new RemoteViews(getPackageName(),
                R.layout.customnotification);


        Intent intentClose = new Intent("Download_Cancelled");
        intentClose.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pcloseIntent = PendingIntent.getBroadcast(this, 0, intentClose, 0);

        Intent i = new Intent(getApplicationContext(), RadioActivity.class);

        Intent intentBack = new Intent(getApplication(), SlidingTabActivity.class);
        intentBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pi = PendingIntent.getActivities(getApplicationContext(), 0,
                new Intent[]{intentBack, i},PendingIntent.FLAG_UPDATE_CURRENT);



        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            String NOTIFICATION_CHANNEL_ID = "channel-02";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Kirtan Darbar", NotificationManager.IMPORTANCE_DEFAULT);

            mNotificationManager.createNotificationChannel(notificationChannel);

            mNotificationBuilder = new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setTicker(text)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle("Kirtan Darbar")
                    .setContentText(text)
                    .setContent(remoteViews)
                    .setContentIntent(pi)
                    .setOngoing(true);

        }
        else {
            mNotificationBuilder = new Notification.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.white)
                    .setTicker(text)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle("Keertan Darbar")
                    .setContentText(text)
                    .setContent(remoteViews)
                    .setContentIntent(pi)
                    .setOngoing(true);
        }

        // These edits come before build(), so the very first foreground notification already shows
        // the title and the stored status.
        remoteViews.setOnClickPendingIntent(R.id.close, pcloseIntent);
        remoteViews.setTextViewText(R.id.title, mSongTitle);
        remoteViews.setTextViewText(R.id.status, AppController.getInstance().getPrefManger().GetPlayerStatus());



        // Because updateNotification uses the same NOTIFICATION_ID, its later notify calls redraw
        // this notification.
        startForeground(NOTIFICATION_ID, mNotificationBuilder.build());


    }

    /**
     * After an unknown error, and after its server died, the player must be made anew.
     * Returning true marks the error handled, so no completion callback follows.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Other error codes change nothing here, yet the true return below still marks them
        // handled.
        if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN || what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {

            AppController.getInstance().getPrefManger().SetPlayerStatusCode(3);
            AppController.getInstance().getPrefManger().SetPlayerStatus("Stopped");
            relaxResources(true);
            Toast.makeText(getApplicationContext(), "Unable to play the stream", Toast.LENGTH_LONG).show();
            sendBroadcastMessage();
            // The player is gone, so the service stops, as the other failure paths do.
            stopSelf();

        }

        return true;
    }

    /**
     * Loads the stream URL from the pref manager, in this order: Wi-Fi lock, "loading" status and
     * broadcast, wake mode, data source, stream type, asynchronous prepare, and only then the
     * foreground notification. The stream type must be set before preparing, and the partial wake
     * lock set here is held by the player while it plays.
     */
    void playSong()  {

        try {


            wifiLock.acquire();
            updateMusicStatus("loading");
            sendBroadcastMessage();
            mPlayer.setWakeMode(getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);



            mPlayer.setDataSource(AppController.getInstance().getPrefManger().GetCurrentSongURL());
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mPlayer.prepareAsync();

            setUpAsForeground("Loading " + mSongTitle);

        } catch (Exception e) {

            // Any exception, such as a bad URL or a player in the wrong state, ends loading: lock
            // released, code 3 and "Stopped" stored and broadcast, player released and service
            // stopped.
            if(wifiLock.isHeld())
                wifiLock.release();
            AppController.getInstance().getPrefManger().SetPlayerStatusCode(3);
            Toast.makeText(getApplicationContext(), "Unable to play the stream", Toast.LENGTH_LONG).show();
            updateMusicStatus("Stopped");

            e.printStackTrace();
            sendBroadcastMessage();
            relaxResources(true);
            stopSelf();

        }
    }

    void sendBroadcastMessage() {

        // The extra carries the status most recently stored, read back from the pref manager, and
        // the broadcast stays inside this app's process.
        Intent intent = new Intent("Music");
        intent.putExtra("status", AppController.getInstance().getPrefManger().GetPlayerStatus());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }


    /**
     * Releases resources used by the service for playback.
     * @param releaseMediaPlayer Indicates whether the Media Player should also be released or not
     */
    void relaxResources(boolean releaseMediaPlayer) {

        try {
            // stop being a foreground service
            stopForeground(true);

            // stop and release the Media Player, if it's available
            if (releaseMediaPlayer && mPlayer != null) {
                // reset comes before release; the field is then nulled, so this block runs at most
                // once for each player.
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;

            }

            // Wi-Fi lock
            if (wifiLock.isHeld()) wifiLock.release();

        } catch (Exception e) {
            // Errors are only printed, so callers always go on to their status updates.
            e.printStackTrace();
        }

    }


    private void showAlert(){

       AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
        builder.setMessage("Unable to play the stream");
        builder.setCancelable(false);

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

}
