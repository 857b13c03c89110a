/*
 * Serves MediaItem rows to a list and narrows them with one shared Filter. filterFor records the
 * mode and the rows now shown as the source; the Filter's worker thread then reads them under the
 * adapter's lock and builds a new list, which publishResults installs as shownItems on the main
 * thread. shownItems is either the caller's list or a filter's copy, and getView, getCount and
 * getMediaItem all read it, so positions always refer to the rows on screen.
 */
package com.mirevex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevex.app.R;
import com.mirevex.app.playertype.MainPlayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Media list of Main and MainPlayer.
 *
 * The adapter shows the caller's list itself until a filter narrows it: then it shows a filtered
 * copy. resetFilter goes back to the caller's list, so a caller that refills its list and calls
 * notifyDataSetChanged sees the new rows. Each filter narrows the rows shown when it is asked for
 * (after resetFilter, the whole list); an empty search text keeps those rows as they are. All three
 * filters are one Filter, so the last one asked for is the last one applied.
 *
 * Each row keeps the item's fields in hidden TextViews that the callers read by id, and a star
 * bound to Main's FavoriteButton. MainPlayer's FavoriteButton toggles its favourites view, so there
 * the star only shows the state. Rows take the list's theme (MainPlayer's is dark).
 */
public class MediaAdapter extends BaseAdapter {

    /**
     * Filter modes; filterMode holds one of them from filterFor until the next performFiltering.
     */
    private static final int SEARCH = 0, CATEGORY = 1, FAVORITES = 2;

    private final Context context;
    private final List<MediaItem> mediaItems;
    /**
     * The list every position refers to: the caller's list after construction and after
     * resetFilter, otherwise the last filter's result.
     */
    private List<MediaItem> shownItems;
    private List<String> favorites = new ArrayList<>();
    private final DisplayImageOptions logoOptions;

    private int filterMode;
    /**
     * Snapshot of shownItems taken when a filter is asked for, so filters chain: a category filter
     * followed by a search looks only through that category's rows.
     */
    private List<MediaItem> filterSource;

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<MediaItem> source;
            int mode;
            List<String> favoriteNos;
            // The filter runs on a worker thread while filterFor and setFavorites may change these
            // fields on the main thread, so all three are read together under the adapter's lock.
            synchronized (MediaAdapter.this) {
                source = filterSource;
                mode = filterMode;
                favoriteNos = favorites;
            }
            String text = constraint.toString().toLowerCase(Locale.getDefault());
            List<MediaItem> result = source;
            // Only a search with empty text skips the loop and returns the source list itself;
            // after resetFilter, searching for "" makes shownItems the caller's list again, while
            // the favourites filter always builds a new list.
            if (mode != SEARCH || !text.equals("")) {
                result = new ArrayList<>();
                for (MediaItem mediaItem : source) {
                    // Search compares the lower-cased name with the lower-cased text, so "Ne"
                    // matches "NEWS"; the category number is matched exactly against the original
                    // constraint, not the lower-cased text.
                    if ((mode == SEARCH && mediaItem.getName().toLowerCase(Locale.getDefault()).contains(text))
                            || (mode == CATEGORY && mediaItem.getCategoryNo().equals(constraint.toString()))
                            || (mode == FAVORITES && favoriteNos.contains(mediaItem.getMediaNo()))) {
                        result.add(mediaItem);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = result;
            results.count = result.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            shownItems = (List<MediaItem>) results.values;
            notifyDataSetChanged();
        }
    };

    public MediaAdapter(Context context, List<MediaItem> mediaItems) {
        this.context = context;
        this.mediaItems = mediaItems;
        this.shownItems = mediaItems;
        logoOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.adapter_placeholder).showImageForEmptyUri(R.drawable.adapter_placeholder).showImageOnFail(R.drawable.adapter_placeholder)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();
    }

    /** Shows the caller's whole list again. */
    public void resetFilter() {
        shownItems = mediaItems;
        notifyDataSetChanged();
    }

    /** Takes a copy of the favourite media numbers: the stars and the favourites filter follow it. */
    public synchronized void setFavorites(List<String> favorites) {
        // The copy keeps later changes to the caller's list away from the filter thread; redrawing
        // updates every visible star.
        this.favorites = new ArrayList<>(favorites);
        notifyDataSetChanged();
    }

    /** Rows whose name contains the text, ignoring case. */
    public Filter getSearchFilter() {
        return filterFor(SEARCH);
    }

    /** Rows of the category number given as text. */
    public Filter getCategoryFilter() {
        return filterFor(CATEGORY);
    }

    /** Favourite rows; the text is not read. */
    public Filter getFavoritesFilter() {
        return filterFor(FAVORITES);
    }

    /**
     * Uses the same lock as setFavorites and the filter's read, so a running filter sees either
     * the old mode and source or the new pair, never a mix of the two.
     */
    private synchronized Filter filterFor(int mode) {
        filterMode = mode;
        filterSource = shownItems;
        return filter;
    }

    public MediaItem getMediaItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public Object getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions are the ids, so an id names a row on screen, not a media item; getMediaItem
        // gives the item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_media, parent, false);
            // Only rows inflated for MainPlayer lose the star's click, once per new row, since
            // recycled rows already had it removed; rows are inflated from the parent's context so
            // they take the list's theme.
            if (context instanceof MainPlayer) {
                convertView.findViewById(R.id.MediaFavorite).setOnClickListener(null);
                convertView.findViewById(R.id.MediaFavorite).setClickable(false);
            }
        }
        MediaItem mediaItem = shownItems.get(position);
        ((TextView) convertView.findViewById(R.id.MediaNo)).setText(mediaItem.getMediaNo());
        ((TextView) convertView.findViewById(R.id.MediaName)).setText(mediaItem.getName());
        ((TextView) convertView.findViewById(R.id.MediaUrl)).setText(mediaItem.getUrl());
        ((TextView) convertView.findViewById(R.id.PlayerType)).setText(mediaItem.getPlayerType());
        ((TextView) convertView.findViewById(R.id.PlayerControl)).setText(mediaItem.getPlayerControl());
        ((TextView) convertView.findViewById(R.id.OpenType)).setText(mediaItem.getOpenType());
        ((TextView) convertView.findViewById(R.id.PatternText)).setText(mediaItem.getPatternText());
        ((TextView) convertView.findViewById(R.id.StaticText)).setText(mediaItem.getStaticText());
        ((TextView) convertView.findViewById(R.id.LinkIndex)).setText(mediaItem.getLinkIndex());
        ((TextView) convertView.findViewById(R.id.Headers)).setText(mediaItem.getHeaders());
        ((TextView) convertView.findViewById(R.id.UserAgent)).setText(mediaItem.getUserAgent());
        // The loader shows the placeholder while loading, for an empty URL and on failure, and
        // caches logos in memory and on disk.
        ImageLoader.getInstance().displayImage(mediaItem.getLogo(), (ImageView) convertView.findViewById(R.id.MediaLogo), logoOptions);
        ((ImageView) convertView.findViewById(R.id.MediaFavorite)).setImageResource(favorites.contains(mediaItem.getMediaNo())
                ? R.drawable.ic_favorite_black_24dp : R.drawable.ic_favorite_border_black_24dp);
        return convertView;
    }
}
