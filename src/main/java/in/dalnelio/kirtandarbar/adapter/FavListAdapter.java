/*
 * Shows a list of Song rows with a thumbnail, title, id and star, and lets a tap on the star
 * toggle that song's favourite flag and save the whole list through PrefManager. getView builds or
 * reuses a row, binds the song at its position and attaches a fresh click listener on each bind.
 * The listener takes its Song from the list stored in preferences, flips the flag, writes it into
 * songItems at the same position, persists songItems and asks the list to redraw. So the stored
 * list and songItems are expected to line up by position.
 */
package in.dalnelio.kirtandarbar.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import in.dalnelio.kirtandarbar.R;
import in.dalnelio.kirtandarbar.app.AppController;
import in.dalnelio.kirtandarbar.model.Song;

import java.util.ArrayList;
import java.util.List;

public class FavListAdapter extends ArrayAdapter<Song> {
    private Activity activity;
    private LayoutInflater inflater;
    private List<Song> songItems;
    SongHolder holder;

    Song currentSong;

    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    /**
     * songItems is kept by reference, so getCount, getItem and the click handler all see any
     * change made to that same list.
     */
    public FavListAdapter(Activity activity, List<Song> songItems) {
        super(activity, R.layout.list_row, songItems);
        this.activity = activity;
        this.songItems = songItems;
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
    public View getView(final int position, View convertView, final ViewGroup parent) {
        holder = null;

        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Rows are recycled: a row is inflated only when there is none to reuse, and its views are
        // looked up once and cached in a SongHolder set as the tag; a recycled row takes its
        // holder back from that tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row, null);
            holder = new SongHolder();

            if (imageLoader == null)
                imageLoader = AppController.getInstance().getImageLoader();
            holder.thumbNail = (NetworkImageView) convertView
                    .findViewById(R.id.thumbnail);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.id = (TextView) convertView.findViewById(R.id.id);
            holder.btnFav = (ImageView) convertView.findViewById(R.id.btnFav);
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

        // The star image follows the song's saved flag: yellow for a favourite, white otherwise.
        if (currentSong.getIsFavourite()) {
            holder.btnFav.setImageResource(R.drawable.star_yellow);
        } else {
            holder.btnFav.setImageResource(R.drawable.star_white);
        }

        holder.btnFav.setOnClickListener(new View.OnClickListener() {
            // This field is set when the listener is created inside getView, not at click time, so
            // it holds the stored song at this position as of the last bind.
            Song song = (Song) AppController.getInstance().getPrefManger().getSongs().get(position);

            @Override
            public void onClick(View v) {
                Toast.makeText(parent.getContext(), "Star clicked" + position, Toast.LENGTH_SHORT).show();
                if (!song.getIsFavourite()) {
                    holder.btnFav.setImageResource(R.drawable.star_yellow);
                    song.setIsFavourite(true);
                } else {
                    holder.btnFav.setImageResource(R.drawable.star_white);
                    song.setIsFavourite(false);
                }
                songItems.set(position, song);
                // The cast needs songItems to be an ArrayList; the whole list, not only the
                // changed song, is written back to preferences.
                AppController.getInstance().getPrefManger().storeSongs((ArrayList<Song>) songItems);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    static class SongHolder {
        TextView title;
        TextView id;
        NetworkImageView thumbNail;
        ImageView btnFav;
        boolean isFav;
    }
}
