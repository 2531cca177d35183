/*
 * Shows the stored station list and turns a tap into a play request. The list read from
 * PrefManager must be an ArrayList, or the cast in onCreateView throws. It is kept in songList and
 * handed to FavListAdapter, so the row a user taps and the Song looked up here share one position.
 * The click writes the chosen station into PrefManager before RadioActivity starts, because the
 * player screen reads its title, URL and image from there.
 */
package in.dalnelio.kirtandarbar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import in.dalnelio.kirtandarbar.adapter.FavListAdapter;
import in.dalnelio.kirtandarbar.app.AppController;
import in.dalnelio.kirtandarbar.app.PrefManager;
import in.dalnelio.kirtandarbar.model.Song;

import java.util.ArrayList;

/**
 * Lists the stored live stations, each with its star, and a tap plays the station in
 * RadioActivity.
 */
public class StationFragment extends Fragment {
	private ListView listView;
	ArrayList<Song> songList = new ArrayList<Song>();

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_stations,
				container, false);

		// FavListAdapter reads the stored list by position, so the rows show that same list.
		songList = (ArrayList<Song>) AppController.getInstance().getPrefManger().getSongs();
		listView = rootView.findViewById(R.id.stationslist);
		listView.setAdapter(new FavListAdapter(getActivity(), songList));
		listView.setOnItemClickListener(new ItemList());
		return rootView;
	}

	class ItemList implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			Song songObject = songList.get(position);
			PrefManager prefManager = AppController.getInstance().getPrefManger();
			prefManager.SetCurrentSongIndex(position);
			prefManager.SetCurrentSongTitle(songObject.getTitle());
			prefManager.SetCurrentSongURL(songObject.getSongUrl());
			prefManager.SetCurrentImageUrl(songObject.getThumbnailUrl());
			// Marks the stream as live. A tap on the recordings tab sets this to true, and the
			// player then hides its record button.
			prefManager.SetIsRecordedStream(false);

			Intent intent = new Intent(getContext(), RadioActivity.class);
			intent.putExtra("fromFooter", false);
			startActivity(intent);
		}
	}
}
