/*
 * Holds one playable entry, either a live station or a recording file, and only the favourite flag
 * changes after construction. PrefManager serializes these fields as they stand, so a stored list
 * is read back into them.
 */
package in.dalnelio.kirtandarbar.model;

import java.io.Serializable;

/**
 * One station or recording. Serializable because PrefManager stores the whole list as one
 * serialized string.
 */
public class Song implements Serializable {
    private String title;
    private String thumbnailUrl;
    private String songUrl;
    /**
     * Stations get 1, 2, 3 from seeding, and recordings start at 100.
     */
    private int id;
    private boolean isFavourite;

    public Song() {
    }

    public Song(String title, String thumbnailUrl, String songUrl, int id, boolean isFavourite) {
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.songUrl = songUrl;
        this.id = id;
        this.isFavourite = isFavourite;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getSongUrl() {
        return songUrl;
    }

    public int getId() {
        return id;
    }

    public boolean getIsFavourite() {
        return isFavourite;
    }

    public void setIsFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
    }
}
