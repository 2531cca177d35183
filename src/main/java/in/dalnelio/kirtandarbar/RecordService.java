/*
 * Saves a stream to a file by copying its bytes, one at a time, from a URL straight into a
 * timestamped .mp3 path on external storage. A "record" start command, carrying the URL as extra
 * "URL", launches the copy on its own thread. "stopRecord" sets a volatile flag that the copy loop
 * checks between bytes and also stops the service. The recording thread closes the network stream
 * and the file itself once its loop ends.
 */
package in.dalnelio.kirtandarbar;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordService extends Service {
    private static final String LOG_TAG = "AudioRecordTest";
    /**
     * Static, so each new service instance overwrites the path with its own timestamp.
     */
    private static String mFileName ;
    private FileOutputStream fileOutputStream;
    private int bytesRead = 0;
    private InputStream inputStream;
    private int byteRead;
    private String songUrl = "";
    // written by the service thread, read by the recording thread
    private volatile boolean stoppedRec = false;

    /**
     * Creates the directory if it is absent. The file name carries a year-to-minute stamp, so two
     * recordings started in the same minute share a path, and opening the second truncates the
     * first.
     */
    public RecordService() {


        File yourDir = new File(Environment.getExternalStorageDirectory(), File.separator + "KeertanDarbar");
        if(!yourDir.exists())
            yourDir.mkdir();

        mFileName = yourDir.getAbsolutePath();
        mFileName += "/KeertanDarbar"+ new SimpleDateFormat("yyyyMMddHHmm").format(new Date()) +".mp3";

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private Thread recordingThread = null;
    private MediaRecorder mRecorder = null;


    String action = "";
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // With a null intent, as after a sticky restart, action and songUrl keep the values they
        // already had.
        if (intent != null) {
            action = intent.getAction();
            songUrl = intent.getStringExtra("URL");
        }

        // Matching ignores case, so "RECORD" also starts a recording.
        if (action.equalsIgnoreCase("record")){
           stoppedRec = false;
            // A copy that is still running goes on; a second thread would write the same file.
            if (recordingThread == null || !recordingThread.isAlive())
                startByteRecordingThread();
        }
        else if(action.equalsIgnoreCase("stopRecord")){
            stopRecording();

        }
        return START_STICKY;
    }
    
    private void startByteRecordingThread(){
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                startByteRecording();
            }
        },"AudioRecorder Thread");

        recordingThread.start();
    }

    /**
     * Runs on the recording thread. The loop ends on the stop flag, at end of stream, or on any
     * exception other than InterruptedIOException, which is logged before the read is tried again.
     * Because the flag is checked only between reads, a read blocked on a quiet stream delays the
     * stop until data arrives or the read fails.
     */
    private void startByteRecording(){

        try {
            URL url = new URL(songUrl);

            inputStream = url.openStream();
            Log.d(LOG_TAG, "url.openStream()");

            fileOutputStream = new FileOutputStream(mFileName);
            Log.d(LOG_TAG, "FileOutputStream: " + mFileName);

                while (!stoppedRec) {
                    try {
                        byteRead = inputStream.read();
                        // end of stream
                        if (byteRead == -1)
                            break;
                        fileOutputStream.write(byteRead);
                        Log.d(LOG_TAG, "bytereads..." + bytesRead++);
                    }
                    catch (InterruptedIOException e){
                        Log.d(LOG_TAG, "process intruppted");

                    }

                }

        } catch (Exception e) {
            Log.e("Error", Log.getStackTraceString(e));
            e.printStackTrace();
        } finally {
            // However the copy ends, the socket and the file are let go.
            try {
                if (inputStream != null)
                    inputStream.close();
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (IOException e) {
                Log.e("Error", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Configures MediaRecorder in the order its states require: source first, then output format,
     * then output file and encoder, then prepare, then start.
     */
    private void startRecording() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        Toast.makeText(getApplicationContext(), "file name...."+  mFileName, Toast.LENGTH_LONG).show();
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
        }

        mRecorder.start();
    }

    /**
     * Sets the flag and stops the service without waiting for the thread, so the copy may finish
     * its current read and close its streams after the service is gone.
     */
    private void stopRecording() {


                if (mRecorder != null) {
                    mRecorder.stop();
                    mRecorder.reset();

                }
        stoppedRec = true;
            stopSelf();


    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
