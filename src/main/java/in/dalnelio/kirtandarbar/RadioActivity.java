/*
 * Shows the selected radio stream and controls its playback and recording by sending action
 * strings ("start", "stop", "pause", "play", "record", "stopRecord") to two services through
 * reusable intents. The services and this screen share state through the app's preference manager:
 * player status, record status, current index, stream URL, title and image URL. A local "Music"
 * broadcast makes the screen re-read the player status and update its buttons, and a
 * "Download_Cancelled" broadcast closes it. Recording first needs the record-audio and
 * write-storage permissions, which are requested on demand. Audio focus changes pause or resume
 * the stream.
 */
package in.dalnelio.kirtandarbar;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import in.dalnelio.kirtandarbar.app.AppController;
import in.dalnelio.kirtandarbar.util.AppRater;
import in.dalnelio.kirtandarbar.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the audio focus listener in onCreate and abandons focus in onDestroy, so
 * focus callbacks arrive only while the activity exists.
 */
public class RadioActivity extends AppCompatActivity implements
        AudioManager.OnAudioFocusChangeListener {
    AudioManager mAudioManager;
    private ImageButton btnPlay;
    private ImageButton btnRecord;
    private TextView songTitleLabel;
    private TextView otherAppLink;
    private Utilities utils;
    private Handler mHandler = new Handler();
    Intent radioService;
    Intent recordingService;
    /**
     * Loaded from preferences in onCreate and passed to playSong, which writes it back; nothing
     * here changes it between those points.
     */
    private int currentSongIndex = 0;
    private boolean isReleasedCalled = false;
    AdRequest adRequest2;
    AdRequest adRequest;
    /**
     * Fetched when the instance is built; onCreate fetches it again if it came back null.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    InterstitialAd mInterstitialAd;
    private Tracker mTracker;
    ProgressBar loadingPanel;
    NetworkImageView thumbNail;
    /**
     * Set from the "fromFooter" intent extra; true means a stream is already running and must not
     * be restarted.
     */
    private boolean isCalledFromFooter = false;
    LinearLayout adOtherApp;
    String songurl;
    /**
     * When true the record button stays hidden, both here and in every branch of the message
     * receiver that would otherwise show it.
     */
    private boolean isRecordedStream = false;

    String songTitle;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio);
        // Keeps the screen on while the player is open; closeReceiver clears the flag before
        // finishing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isReleasedCalled = false;
        //For Rating Dialog
        AppRater.app_launched(this);


        mTracker = ((AppController) getApplication()).getDefaultTracker();
        AdView mAdView = (AdView) findViewById(R.id.ad_view);
        adRequest = new AdRequest.Builder().build();
        AdView mAdView2 = (AdView) findViewById(R.id.ad_view2);
        adRequest2 = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView2.loadAd(adRequest2);



        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus gains and losses from here on are delivered to onAudioFocusChange.
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        // Both receivers registered here are unregistered in onDestroy, so the two places must
        // stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("Music"));
        registerReceiver(closeReceiver, new IntentFilter("Download_Cancelled"));
        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnRecord = (ImageButton) findViewById(R.id.btnRecord);
        songTitleLabel = (TextView) findViewById(R.id.songTitle);
        otherAppLink = (TextView) findViewById(R.id.otherAppLink);
        otherAppLink.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        adOtherApp = (LinearLayout) findViewById(R.id.adOtherApp);
        isRecordedStream = AppController.getInstance().getPrefManger().GetIsRecordedStream();
        if (isRecordedStream) {
            btnRecord.setVisibility(View.INVISIBLE);
        }

        // Guards against the field initializer having returned null.
        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();
        thumbNail = (NetworkImageView) findViewById(R.id.songThumbnail);
        loadingPanel = (ProgressBar) findViewById(R.id.loadingPanel);

        utils = new Utilities();
        // These intents are reused for every command: each call changes the action on the same
        // object, and extras put on them stay attached to later sends.
        radioService = new Intent(this, RadioService.class);
        recordingService = new Intent(this, RecordService.class);

        if (getIntent() != null)
            isCalledFromFooter = getIntent().getBooleanExtra("fromFooter",
                    false);


        currentSongIndex = AppController.getInstance().getPrefManger().GetCurrentSongIndex();
        songurl = AppController.getInstance().getPrefManger().GetCurrentSongURL();
        songTitle = AppController.getInstance().getPrefManger().GetCurrentSongTitle();
        songTitleLabel.setText(songTitle);
        // Assumes playback is starting or running; the message receiver swaps icons and visibility
        // once the service reports a real status.
        btnPlay.setImageResource(R.drawable.btn_pause);
        btnRecord.setImageResource(R.drawable.btn_record);

        // A fresh open restarts the stream; a reopen from the footer only restores the thumbnail
        // and, if the service is still loading, swaps the buttons for the spinner.
        if (!isCalledFromFooter) {
            playSong(currentSongIndex);
        } else {
            thumbNail
                    .setImageUrl(AppController.getInstance().getPrefManger().GetCurrentImageUrl(),
                            imageLoader);
            if (AppController.getInstance().getPrefManger().GetPlayerStatus()
                    .equals("loading")) {
                btnPlay.setVisibility(View.GONE);
                btnRecord.setVisibility(View.GONE);
                loadingPanel.setVisibility(View.VISIBLE);
            }
        }
        btnPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Acts as a toggle on the stored status: "playing" stops the service, and an
                // active recording is stopped with it; any other status restarts playback of the
                // current index.
                if (AppController.getInstance().getPrefManger().GetPlayerStatus()
                        .equals("playing")) {
                    radioService.setAction("stop");
                    startService(radioService);
                    btnPlay.setImageResource(R.drawable.btn_play);
                    if (AppController.getInstance().getPrefManger().GetRecordStatus().equalsIgnoreCase("recording")) {
                        stopRecording();
                    }
                } else {
                    playSong(currentSongIndex);
                    btnPlay.setImageResource(R.drawable.btn_pause);
                }

            }
        });
        adOtherApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://otherapp.example/"));
                startActivity(browserIntent);
            }
        });
        otherAppLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://otherapp.example/"));
                startActivity(browserIntent);
            }
        });


        btnRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Recording is only offered while the stream is playing, otherwise a toast
                // explains why and nothing else happens.
                if (!AppController.getInstance().getPrefManger().GetPlayerStatus().equalsIgnoreCase("playing")) {
                    Toast.makeText(getApplicationContext(), "Please make sure the radio is playing", Toast.LENGTH_LONG).show();
                    return;
                }
                // Starting goes through the permission check, which starts the recording service
                // itself once both permissions are held.
                if (!AppController.getInstance().getPrefManger().GetRecordStatus().equals("recording")) {
                    checkAndRequestPermissions();
                } else {
                    stopRecording();
                }
            }
        });
    }


    /**
     * Writes the record status first, so the play button's "recording" check no longer matches,
     * then sends "stopRecord" to the recording service.
     */
    private void stopRecording() {

        AppController.getInstance().getPrefManger().SetRecordStatus("stopped ");
        recordingService.setAction("stopRecord");
        btnRecord.setImageResource(R.drawable.btn_record);
        Toast.makeText(getApplicationContext(), "Stopped Recording", Toast.LENGTH_SHORT).show();
        startService(recordingService);
    }


    /**
     * Stops any running radio service before starting it again with "start" and the title extra;
     * the index is only saved to preferences and not put on the intent.
     */
    public void playSong(int songIndex) {
        // Play song
        stopService(radioService);

        AppController.getInstance().getPrefManger().SetCurrentSongIndex(songIndex);
        radioService.setAction("start");
        radioService.putExtra("title", songTitle);
        startService(radioService);

        try {
            // Title and thumbnail come from the values loaded in onCreate and from preferences,
            // not from songIndex.
            songTitleLabel.setText(songTitle);
            thumbNail
                    .setImageUrl(AppController.getInstance().getPrefManger().GetCurrentImageUrl(),
                            imageLoader);
        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onAudioFocusChange(int focusChange) {

        // Audio focus loss constants are negative and gain constants positive, so every loss,
        // including AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK (-3), pauses the stream, and any gain such
        // as AUDIOFOCUS_GAIN (1) resumes it.
        if (focusChange <= 0) {
            // LOSS -> PAUSE
            radioService.setAction("pause");
            startService(radioService);
            btnPlay.setImageResource(R.drawable.btn_play);

        } else {
            // GAIN -> PLAY
            radioService.setAction("play");
            startService(radioService);
            btnPlay.setImageResource(R.drawable.btn_pause);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mMessageReceiver);
        unregisterReceiver(closeReceiver);
        // Marks the activity as released after its receivers are removed.
        isReleasedCalled = true;
        mAudioManager.abandonAudioFocus(this);


    }

    /**
     * Sent as an ordinary system broadcast, unlike the local "Music" one, so it is registered with
     * the activity's own registerReceiver.
     */
    BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            finish();
        }

    };
    /**
     * Maps the stored status to the controls: "playing" and "paused" show the buttons with pause
     * or play icons, "loading" shows only the spinner, and "stopped" (any case) resets the buttons
     * and leaves the screen through onBackPressed; any other status changes nothing.
     */
    BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The player state is read from preferences, not from the intent
            String msg = AppController.getInstance().getPrefManger()
                    .GetPlayerStatus();
            if (msg.equals("playing")) {
                loadingPanel.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);

                btnPlay.setImageResource(R.drawable.btn_pause);
                if (!isRecordedStream)
                    btnRecord.setVisibility(View.VISIBLE);
            } else if (msg.equals("loading")) {
                loadingPanel.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.GONE);
                btnRecord.setVisibility(View.GONE);

            } else if (msg.equals("paused")) {
                loadingPanel.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
                if (!isRecordedStream)
                    btnRecord.setVisibility(View.VISIBLE);
                btnPlay.setImageResource(R.drawable.btn_play);
            } else if (msg.equalsIgnoreCase("stopped")) {
                loadingPanel.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
                if (!isRecordedStream)
                    btnRecord.setVisibility(View.VISIBLE);
                btnPlay.setImageResource(R.drawable.btn_play);
                // Goes through the overridden onBackPressed, so an automatic stop also requests an
                // interstitial before the activity closes.
                onBackPressed();
            }
        }
    };

    /**
     * Called from the ad listener once loading finishes; does nothing if the ad is not ready.
     */
    private void showInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends one screen view per resume, named after the current title, so returning to the
        // screen counts again.
        mTracker.setScreenName("Keertan Darbar Station "
                + AppController.getInstance().getPrefManger().GetCurrentSongTitle());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    @Override
    public void onBackPressed() {
        // A new interstitial is built on each back press and reuses the banner's request object.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.inter_ad_unit_id));
        mInterstitialAd.loadAd(adRequest);
        // The ad is shown from onAdLoaded; the other callbacks only call through to the base
        // class.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                showInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }
        });
        // Runs right away without waiting for the ad, so the activity closes and the ad appears
        // later, if at all.
        super.onBackPressed();
    }

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the request made below.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 2;

    /**
     * Requests only the permissions still missing, for example just WRITE_EXTERNAL_STORAGE when
     * audio recording is already granted; with nothing missing it starts recording directly.
     */
    private void checkAndRequestPermissions() {
        int recordPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO);
        int writePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (recordPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
        } else {
            startRecordingService();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {

                // Both permissions default to granted, because a permission already held is not in
                // the request and so is absent from the results; with only storage requested and
                // granted, both entries read granted.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    if (perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        // Both granted: calling the check again finds nothing missing and starts
                        // recording.
                        checkAndRequestPermissions();
                    } else {
                        // The rationale check returns false once the user has chosen not to be
                        // asked again, so that case falls to the settings-only dialog below.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                ) {
                            showDialogOK("Write to device and Record  permissions are required to record the streaming audio",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                // OK asks for the permissions again; Cancel shows a
                                                // dialog pointing to the system settings.
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    checkAndRequestPermissions();
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    AlertDialog settingsDialog = new AlertDialog.Builder(RadioActivity.this).create();
                                                    settingsDialog.setMessage("Go to settings and enable Write and Record permissions");
                                                    settingsDialog.setButton("OK", new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                                    settingsDialog.show();
                                                    break;

                                            }
                                        }
                                    });
                        } else {
                            AlertDialog dialog = new AlertDialog.Builder(RadioActivity.this).create();
                            dialog.setMessage("Go to settings and enable Write and Record permissions");
                            dialog.setButton("OK", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            dialog.show();

                        }
                    }
                }
            }
        }

    }

    /**
     * One listener serves both buttons, so it must tell them apart by the which argument.
     */
    private void showDialogOK(String s, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(RadioActivity.this)
                .setMessage(s)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }


    private void startRecordingService() {
        // Sets the stop icon and the "recording" status before the service starts, so the play
        // button knows to stop recording with the stream.
        recordingService.setAction("record");
        btnRecord.setImageResource(R.drawable.btn_record_stop);
        AppController.getInstance().getPrefManger().SetRecordStatus("recording");
        Toast.makeText(getApplicationContext(), "Started Recording", Toast.LENGTH_SHORT).show();
        // Sends the stream URL read from preferences in onCreate, not a value read again at this
        // point.
        recordingService.putExtra("URL", songurl);
        startService(recordingService);
    }
}
