/*
 * Shows the recordings found by RecordedFilesReader in a list, or a "no list" label instead when
 * there are none. The list is loaded when the view is built, and loaded again each time the
 * fragment becomes visible while its view exists. Tapping a row stores that recording's title, URL
 * and thumbnail in the app's pref manager, marks the stream as recorded, and opens RadioActivity.
 * Each resume sends an analytics screen view.
 */
package in.dalnelio.kirtandarbar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import in.dalnelio.kirtandarbar.R;
import in.dalnelio.kirtandarbar.adapter.CustomListAdapter;
import in.dalnelio.kirtandarbar.app.AppController;
import in.dalnelio.kirtandarbar.model.Song;
import in.dalnelio.kirtandarbar.util.RecordedFilesReader;

import java.io.File;
import java.util.ArrayList;

public class RecordingFragment extends Fragment {
	// Log tag
	private static final String TAG = RecordingFragment.class.getSimpleName();
	TextView tvNoList;
	private ListView listView;
	private CustomListAdapter adapter;
	/**
	 * Replaced on every reload; click handling indexes into whichever list is current.
	 */
	ArrayList<Song> nameList = new ArrayList<Song>();

	File yourDir = new File(Environment.getExternalStorageDirectory(), File.separator + "KeertanDarbar");
	private RecordedFilesReader recordedFilesReader = new RecordedFilesReader();
	Song dummySong = new Song();



	private Tracker mTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tracker comes from the application object and is used in onResume.
		mTracker = ((AppController)getActivity().getApplication()).getDefaultTracker();
	}



	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_recordings,
				container, false);

		nameList = recordedFilesReader.getRecordedFiles();
		listView = rootView.findViewById(R.id.recordingslist);
		tvNoList = rootView.findViewById(R.id.nolist);

		adapter = new CustomListAdapter(getActivity(), nameList, true);

		listView.setAdapter(adapter);
		// A null or empty result hides the list and shows the label; INVISIBLE keeps the space the
		// hidden view takes up.
		if( nameList != null && nameList.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			tvNoList.setVisibility(View.INVISIBLE);

		}
		else {
			listView.setVisibility(View.INVISIBLE);
			tvNoList.setVisibility(View.VISIBLE);
		}

		listView.setOnItemClickListener(new ItemList());

		return rootView;
	}


	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (getView() != null) {


				nameList = recordedFilesReader.getRecordedFiles();

				if (nameList != null && nameList.size() > 0) {
					adapter = new CustomListAdapter(getActivity(), nameList, true);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.VISIBLE);
					tvNoList.setVisibility(View.INVISIBLE);
				} else {
					listView.setVisibility(View.INVISIBLE);
					tvNoList.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Google Analytics
		mTracker.setScreenName("Recording List " + TAG);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

	}

	private void hidePDialog() {

	}


	class ItemList implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			TextView tv =  view.findViewById(R.id.id);
			// The row's id view must hold an integer. The list index is that value minus 100,
			// while the stored song index is the value minus 1, so the text "100" selects list
			// entry 0 and stores index 99.
			Song songObject = nameList.get(Integer.parseInt(tv.getText().toString()) - 100);

			Intent intent = new Intent(getContext(), RadioActivity.class);

			AppController.getInstance().getPrefManger().SetCurrentSongIndex(
					Integer.parseInt(tv.getText().toString()) - 1);

			AppController.getInstance().getPrefManger().SetCurrentSongTitle(songObject.getTitle());
			AppController.getInstance().getPrefManger().SetCurrentSongURL(songObject.getSongUrl());
			AppController.getInstance().getPrefManger().SetCurrentImageUrl(songObject.getThumbnailUrl());
			intent.putExtra("fromFooter", false);
			AppController.getInstance().getPrefManger().SetIsRecordedStream(true);
			startActivity(intent);

		}
	}


}
