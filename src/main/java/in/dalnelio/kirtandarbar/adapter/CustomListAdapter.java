package in.dalnelio.kirtandarbar.adapter;

import android.app.Activity;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import in.dalnelio.kirtandarbar.R;
import in.dalnelio.kirtandarbar.app.AppController;
import in.dalnelio.kirtandarbar.model.Song;
import in.dalnelio.kirtandarbar.util.RecordedFilesReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Row adapter for recorded songs. The star flag fixes, for the adapter's lifetime, whether each
 * row shows btnFav. Clicking that button deletes the recording whose file name matches the song
 * title.
 */
public class CustomListAdapter extends ArrayAdapter<Song> {
    private Activity activity;
    private LayoutInflater inflater;
    private List<Song> songItems;
    SongHolder holder;

    Song currentSong;

    TextView title;
    TextView id;
    NetworkImageView thumbNail;
    private ImageView btnFav;

    File yourDir;
    Song dummySong = new Song();

    ArrayList<Song> nameList;
    private RecordedFilesReader recordedFilesReader;
    boolean star = false;

    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    public CustomListAdapter(Activity activity, List<Song> songItems, boolean star) {
        super(activity, R.layout.list_row, songItems);
        this.recordedFilesReader = new RecordedFilesReader();
        this.star = star;
        this.activity = activity;
        this.songItems = songItems;
        // Recordings live in a "KeertanDarbar" folder at the root of external storage. The click
        // handler resolves files against it, and RecordedFilesReader lists the same folder.
        yourDir = new File(Environment.getExternalStorageDirectory(), "KeertanDarbar");
        activity.getComponentName();
    }

    @Override
    public int getCount() {
        return songItems.size();
    }

    @Override
    public Song getItem(int location) {
        return songItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AppController.getInstance().getPrefManger().GetIsStarVisible();
        holder = null;
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row, null);
            holder = new SongHolder();

            if (imageLoader == null)
                imageLoader = AppController.getInstance().getImageLoader();
            holder.thumbNail = (NetworkImageView) convertView
                    .findViewById(R.id.thumbnail);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.id = (TextView) convertView.findViewById(R.id.id);
            holder.btnFav = (ImageView) convertView
                    .findViewById(R.id.btnFav);

            // Visibility is set only when a row is inflated. Recycled rows keep it, which holds
            // because star never changes after construction.
            if (star) {
                holder.btnFav.setVisibility(View.VISIBLE);
            } else {
                holder.btnFav.setVisibility(View.INVISIBLE);
            }

            convertView.setTag(holder);
        } else {
            holder = (SongHolder) convertView.getTag();
        }

        currentSong = songItems.get(position);

        // thumbnail image
        holder.thumbNail.setImageUrl(currentSong.getThumbnailUrl(), imageLoader);
        // title
        holder.title.setText(currentSong.getTitle());
        holder.id.setText(String.valueOf(currentSong.getId()));
        if (currentSong.getIsFavourite()) {
            holder.btnFav.setImageResource(R.drawable.star_yellow);
        } else {
            holder.btnFav.setImageResource(R.drawable.star_white);
        }

        // A new listener is attached on every bind, so a recycled row's button acts on the
        // position it currently shows.
        holder.btnFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the recording and reloads the list from disk
                File file = new File(yourDir, songItems.get(position).getTitle());
                // The list is rebuilt only when the file existed, but notifyDataSetChanged runs
                // either way.
                if (file != null) {
                    if (file.exists()) {
                        file.delete();
                        // songItems is refilled in place, so the rows and the caller's list,
                        // which a tap on a row indexes, both follow the rebuilt list.
                        songItems.clear();
                        songItems.addAll(createRecordingsList());
                    }
                }
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    /**
     * Through RecordedFilesReader, one Song per file whose name starts with "KeertanDarbar",
     * using the file name as the title so a later click can find it. Ids count up from 100 in
     * listing order: three matches get 100, 101 and 102. Returns an empty list when the folder is
     * absent.
     */
    private ArrayList<Song> createRecordingsList() {

        nameList = recordedFilesReader.getRecordedFiles();
        return nameList;
    }

    /**
     * Caches a row's views in its tag so findViewById runs once per inflated row.
     */
    static class SongHolder {
        TextView title;
        TextView id;
        NetworkImageView thumbNail;
        ImageView btnFav;
        boolean isFav;
    }
}
