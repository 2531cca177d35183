/*
 * Wraps one private SharedPreferences file named "KirtanDarbar" that holds player and recording
 * state: status strings and a status code, the current song's title, image and stream URL, its
 * index, durations, repeat, shuffle and star flags, and a serialized song list. Each getter checks
 * whether its key exists and returns a fixed default when it does not. Each setter opens a fresh
 * editor, writes one key and commits it synchronously before returning. The song list is kept as a
 * single string made by ObjectSerializer, so getSongs and storeSongs read and replace it whole.
 */
package in.dalnelio.kirtandarbar.app;

import android.content.Context;
import android.content.SharedPreferences;

import in.dalnelio.kirtandarbar.model.Song;
import in.dalnelio.kirtandarbar.util.ObjectSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PrefManager {
    Context context;
    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Shared preferences file name
    private static final String PREF_NAME = "KirtanDarbar";

    // Player status keys
    private static final String KEY_PLAYER_STATUS = "player_status";
    private static final String KEY_PLAYER_STATUS_CODE = "player_status_code";

    // Constructor
    public PrefManager(Context context) {
        // Any PrefManager in the app opens this same file by name, so a value set through one
        // instance is read by any other.
        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
    }

    public String GetPlayerStatus() {
        if (pref.contains(KEY_PLAYER_STATUS)) {
            return pref.getString(KEY_PLAYER_STATUS, "Stopped");
        }
        // With no stored status the player reads as "Stopped".
        return "Stopped";
    }

    public void SetPlayerStatus(String status) {
        // commit writes the change before returning; its boolean result is ignored, so a failed
        // write is not reported to the caller.
        editor = pref.edit();
        editor.putString(KEY_PLAYER_STATUS, status);
        editor.commit();
    }

    public String GetCurrentSongTitle() {
        if (pref.contains("song_title")) {
            return pref.getString("song_title", "Keertan Darbar");
        }
        return "Keertan Darbar";
    }

    public void SetCurrentSongTitle(String title) {
        editor = pref.edit();
        editor.putString("song_title", title);
        editor.commit();
    }

    public String GetCurrentImageUrl() {
        if (pref.contains("song_url")) {
            return pref.getString("song_url", "Keertan Darbar");
        }
        return "Keertan Darbar";
    }

    public void SetCurrentImageUrl(String imageUrl) {
        editor = pref.edit();
        editor.putString("song_url", imageUrl);
        editor.commit();
    }


    public void SetPlayerStatusCode(int status) {
        editor = pref.edit();
        editor.putInt(KEY_PLAYER_STATUS_CODE, status);
        editor.commit();
    }

    public int GetPlayerStatusCode() {
        if (pref.contains(KEY_PLAYER_STATUS_CODE)) {
            return pref.getInt(KEY_PLAYER_STATUS_CODE, 3);
        }
        // 3 is returned both when the key is missing and as the getInt fallback.
        return 3;
    }

    public String GetCurrentSongURL() {
        if (pref.contains("current_song")) {
            return pref.getString("current_song", "");
        }
        return "";
    }

    public void SetCurrentSongURL(String url) {
        editor = pref.edit();
        editor.putString("current_song", url);
        editor.commit();
    }

    public int GetCurrentSongIndex() {
        if (pref.contains("current_index")) {
            return pref.getInt("current_index", -1);
        }
        // -1 is returned while no song index has been stored.
        return -1;
    }

    public void SetCurrentSongIndex(int index) {
        editor = pref.edit();
        editor.putInt("current_index", index);
        editor.commit();
    }

    public int GetTotalDuration() {
        if (pref.contains("total_duration")) {
            return pref.getInt("total_duration", 0);
        }
        return 0;
    }

    public void SetTotalDuration(int duration) {
        editor = pref.edit();
        editor.putInt("total_duration", duration);
        editor.commit();
    }

    public boolean GetIsUpdateAvailable() {
        if (pref.contains("update_available")) {
            return pref.getBoolean("update_available", false);
        }
        return false;
    }

    public void SetIsUpdateAvailable(boolean val) {
        editor = pref.edit();
        editor.putBoolean("update_available", val);
        editor.commit();
    }

    public void SetIsRecordedStream(boolean val) {
        editor = pref.edit();
        editor.putBoolean("recordedStream", val);
        editor.commit();
    }

    public boolean GetIsRecordedStream() {
        if (pref.contains("recordedStream")) {
            return pref.getBoolean("recordedStream", false);
        }
        return false;
    }

    public String GetRecordStatus() {
        if (pref.contains("record_status")) {
            return pref.getString("record_status", "Stopped");
        }
        // When the key is absent this returns "stop_recording"; the "Stopped" fallback in the
        // branch above only applies once the key is known to exist.
        return "stop_recording";
    }

    public void SetRecordStatus(String status) {
        editor = pref.edit();
        editor.putString("record_status", status);
        editor.commit();
    }

    public List getSongs() {
        ArrayList<Song> recentlyPlayed = new ArrayList<Song>();
        try {
            // With no list stored, the default is the serialized form of an empty list, so
            // deserializing yields an empty ArrayList; on an IOException the trace is printed and
            // the empty list created above is returned.
            recentlyPlayed = (ArrayList<Song>) ObjectSerializer.deserialize(pref.getString("Song_List", ObjectSerializer.serialize(new ArrayList<Song>())));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return recentlyPlayed;
    }

    public void storeSongs(ArrayList<Song> songs) {
        editor = pref.edit();
        try {
            // If serializing throws, nothing is put, so the commit below leaves the previously
            // stored list unchanged.
            editor.putString("Song_List", ObjectSerializer.serialize(songs));
        } catch (IOException e) {
            e.printStackTrace();
        }
        editor.commit();
    }

    public int GetCurrentDuration() {
        if (pref.contains("current_duration")) {
            return pref.getInt("current_duration", 0);
        }
        return 0;
    }

    public void SetCurrentDuration(int duration) {
        editor = pref.edit();
        editor.putInt("current_duration", duration);
        editor.commit();
    }

    public boolean GetRepeatValue() {
        if (pref.contains("repeat")) {
            return pref.getBoolean("repeat", false);
        }
        return false;
    }

    public void SetRepeatValue(boolean repeat) {
        editor = pref.edit();
        editor.putBoolean("repeat", repeat);
        editor.commit();
    }

    public boolean GetShuffleValue() {
        if (pref.contains("shuffle")) {
            return pref.getBoolean("shuffle", false);
        }
        return false;
    }

    public void SetShuffleValue(boolean shuffle) {
        editor = pref.edit();
        editor.putBoolean("shuffle", shuffle);
        editor.commit();
    }

    public boolean GetIsStarVisible() {
        if (pref.contains("star")) {
            return pref.getBoolean("star", false);
        }
        return false;
    }

    public void SetIsStarVisible(boolean starVisible) {
        editor = pref.edit();
        editor.putBoolean("star", starVisible);
        editor.commit();
    }

}
