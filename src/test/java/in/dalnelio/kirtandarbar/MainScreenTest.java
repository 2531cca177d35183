/*
 * Exercises the main screen as a user would. Each test starts from empty preferences and storage,
 * so the stations come only from seeding. Rows are read with getChildAt, which counts visible
 * children and matches adapter positions only while a list is unscrolled.
 */
package in.dalnelio.kirtandarbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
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

import java.io.File;

/**
 * What the main screen does: the station tab with its stars, and the recordings tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * setup runs create, start, resume and visibility, so onResume has already set the footer.
     */
    static SlidingTabActivity open() {
        return Robolectric.buildActivity(SlidingTabActivity.class).setup().get();
    }

    static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Two recordings, then the recordings tab shown as a user would swipe to it. */
    static ListView recordingsTab(SlidingTabActivity main) throws Exception {
        // Names must start with KeertanDarbar for RecordedFilesReader to list them. The files are
        // made before the switch to page 1, and the switch plus the drained looper are what bring
        // them into the tab.
        File dir = new File(Environment.getExternalStorageDirectory(), "KeertanDarbar");
        dir.mkdirs();
        new File(dir, "KeertanDarbar202612160101.mp3").createNewFile();
        new File(dir, "KeertanDarbar202612160202.mp3").createNewFile();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.recordingslist);
    }

    @Test
    public void openingTheAppShowsTheSeededStationsAndTheRecordingsTab() {
        SlidingTabActivity main = open();
        String[] titles = main.getResources().getStringArray(R.array.station_titles);
        ListView stations = main.findViewById(R.id.stationslist);
        assertEquals(titles.length, stations.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(stations, i, R.id.title));
        }
        assertEquals("Recordings", ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getPageTitle(1));
        // No recordings exist yet, so the empty-list view shows. No stream has run, so the footer
        // is gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.nolist).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.footer).getVisibility());
    }

    @Test
    public void recordingsAreListedFromOneHundredAndPlayWithoutTheRecordButton() throws Exception {
        SlidingTabActivity main = open();
        ListView list = recordingsTab(main);
        assertEquals(2, list.getCount());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.nolist).getVisibility());
        // Two matching files give the ids 100 and 101.
        assertEquals("100", text(list, 0, R.id.id));
        assertEquals("101", text(list, 1, R.id.id));

        // Tapping a recording stores its path as the stream URL and marks the stream as recorded.
        // The player screen built from the started intent then hides the record button.
        shadowOf(list).performItemClick(1);
        PrefManager pref = AppController.getInstance().getPrefManger();
        assertEquals(((Song) list.getItemAtPosition(1)).getSongUrl(), pref.GetCurrentSongURL());
        assertTrue(pref.GetIsRecordedStream());
        RadioActivity radio = Robolectric.buildActivity(RadioActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(View.INVISIBLE, radio.findViewById(R.id.btnRecord).getVisibility());
    }

    @Test
    public void deleteButtonRemovesTheRecordingAndATapPlaysARemainingOne() throws Exception {
        ListView list = recordingsTab(open());
        File file = new File(((Song) list.getItemAtPosition(0)).getSongUrl());
        // On a recordings row the star button deletes: the file goes and the adapter shrinks to
        // one.
        list.getChildAt(0).findViewById(R.id.btnFav).performClick();
        assertFalse(file.exists());
        assertEquals(1, list.getAdapter().getCount());
        // Position 0 now holds the remaining file, so the tap must play that one and not the
        // deleted entry.
        shadowOf(list).performItemClick(0);
        assertEquals(((Song) list.getItemAtPosition(0)).getSongUrl(),
                AppController.getInstance().getPrefManger().GetCurrentSongURL());
    }

    @Test
    public void starIsStoredAndSurvivesARestart() {
        ListView stations = open().findViewById(R.id.stationslist);
        // Row 1's star is stored, not just drawn. A fresh PrefManager on a new activity reads it
        // back, and seeding is skipped because the list is not empty.
        stations.getChildAt(1).findViewById(R.id.btnFav).performClick();
        SlidingTabActivity again = open();
        assertTrue(((Song) new PrefManager(again).getSongs().get(1)).getIsFavourite());
        ListView shown = again.findViewById(R.id.stationslist);
        assertEquals(R.drawable.star_yellow, shadowOf(((ImageView) shown.getChildAt(1)
                .findViewById(R.id.btnFav)).getDrawable()).getCreatedFromResId());

        // A second tap clears the flag in storage too.
        shown.getChildAt(1).findViewById(R.id.btnFav).performClick();
        assertFalse(((Song) new PrefManager(again).getSongs().get(1)).getIsFavourite());
    }
}
