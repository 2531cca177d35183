/*
 * Builds the two-tab home screen and keeps its footer in step with the player. On create it seeds
 * the stored station list from three parallel resource arrays when nothing is stored yet, then
 * gives the pager StationFragment as page 0 and RecordingFragment as page 1. onResume reads the
 * player status from the shared PrefManager each time the screen returns. A footer tap reopens
 * RadioActivity with fromFooter set, and the tests show that this starts no new stream.
 */
package in.dalnelio.kirtandarbar;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import in.dalnelio.kirtandarbar.app.AppController;
import in.dalnelio.kirtandarbar.app.PrefManager;
import in.dalnelio.kirtandarbar.model.Song;

import java.util.ArrayList;

/**
 * Main screen: a tab of live stations and a tab of recordings, and a footer that leads back to a
 * stream that is loading, playing or paused.
 */
public class SlidingTabActivity extends AppCompatActivity {
    /**
     * Set in onCreate and read in onResume, which always runs after it.
     */
    TextView footer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sliding_tab);

        // The station list is the stored one; it is seeded once from res/values/stations.xml.
        PrefManager prefManager = AppController.getInstance().getPrefManger();
        // Seeding runs only while nothing is stored, so stars set later are kept across launches.
        if (prefManager.getSongs().isEmpty()) {
            Resources res = getResources();
            String[] titles = res.getStringArray(R.array.station_titles);
            String[] urls = res.getStringArray(R.array.station_urls);
            String[] images = res.getStringArray(R.array.station_images);
            ArrayList<Song> songs = new ArrayList<>();
            // titles sets the count, and urls and images are read at the same index, so they need
            // at least as many entries. The first station gets id 1 and the third gets id 3.
            for (int i = 0; i < titles.length; i++) {
                songs.add(new Song(titles[i], images[i], urls[i], i + 1, false));
            }
            prefManager.storeSongs(songs);
        }

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new StationFragment() : new RecordingFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Stations" : "Recordings";
            }
        });

        footer = (TextView) findViewById(R.id.footer);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SlidingTabActivity.this, RadioActivity.class);
                intent.putExtra("fromFooter", true);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        String status = AppController.getInstance().getPrefManger().GetPlayerStatus();
        // Any other status, such as Stopped, hides the footer. A station titled Morning that is
        // playing shows "Morning (playing)". The status must not be null, since equals is called
        // on it.
        if (status.equals("loading") || status.equals("playing") || status.equals("paused")) {
            footer.setText(AppController.getInstance().getPrefManger().GetCurrentSongTitle() + " (" + status + ")");
            footer.setVisibility(View.VISIBLE);
        } else {
            footer.setVisibility(View.GONE);
        }
    }
}
