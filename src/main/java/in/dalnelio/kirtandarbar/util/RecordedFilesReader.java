/*
 * Turns the files in one external-storage folder into Song entries for the recordings tab.
 */
package in.dalnelio.kirtandarbar.util;

import android.os.Environment;

import in.dalnelio.kirtandarbar.model.Song;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads the recordings that RecordService writes into the KeertanDarbar folder on external
 * storage.
 */
public class RecordedFilesReader {

    /**
     * One Song per file whose name starts with "KeertanDarbar": the file name as title, the
     * absolute path as URL, ids from 100 in listing order. Empty when there are none.
     */
    public ArrayList<Song> getRecordedFiles() {
        ArrayList<Song> nameList = new ArrayList<>();
        File yourDir = new File(Environment.getExternalStorageDirectory(), "KeertanDarbar");
        int i = 100;
        // Null when the folder is missing or is not a directory, which gives an empty list.
        File[] files = yourDir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Folders and other names are skipped and use no id, so two matching files get 100
                // and 101. listFiles sets no order.
                if (file.isFile() && file.getName().startsWith("KeertanDarbar")) {
                    nameList.add(new Song(file.getName(), "http://www.studio.example/index_files/kd.png",
                            file.getAbsolutePath(), i, false));
                    i++;
                }
            }
        }
        return nameList;
    }
}
