/*
 * Binds Record rows to row_record views from a list owned by the caller. A snapshot of that list,
 * taken in the constructor, is the source for both the filter and reset: performFiltering builds
 * the matches off the main thread, and publishResults replaces the caller's list contents with
 * them before redrawing. Records added to the caller's list after construction are therefore
 * replaced by the snapshot on the next filter or reset.
 */
package com.mirevex.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevex.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Record list of Downloads. The adapter shows the caller's list, and the caller looks records up by
 * position in that same list, so the name filter rewrites that list in place (from the records it
 * held when the adapter was made) and reset puts them all back.
 */
public class RecordAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final List<Record> records;
    /**
     * Copied once at construction and never changed, so it holds every record even while the
     * caller's list is narrowed.
     */
    private final List<Record> allRecords;

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // An empty text matches every name, since every string contains "", so filtering with
            // "" gives the same list as reset.
            String text = constraint.toString().toLowerCase(Locale.getDefault());
            List<Record> result = new ArrayList<>();
            for (Record record : allRecords) {
                if (record.getName().toLowerCase(Locale.getDefault()).contains(text)) {
                    result.add(record);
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
            // Runs on the main thread, where the list also reads positions, so the caller never
            // sees a half-filled list.
            records.clear();
            records.addAll((List<Record>) results.values);
            notifyDataSetChanged();
        }
    };

    public RecordAdapter(Context context, List<Record> records) {
        this.context = context;
        this.records = records;
        this.allRecords = new ArrayList<>(records);
    }

    /** Puts every record back into the caller's list. */
    public void reset() {
        records.clear();
        records.addAll(allRecords);
        notifyDataSetChanged();
    }

    /** Keeps the records whose name contains the text, ignoring case. */
    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_record, parent, false);
        }
        Record record = records.get(position);
        // thumb.jpg is a full-size frame: it is decoded at about the row's width. Without a
        // readable thumbnail the placeholder shows.
        Bitmap thumb = null;
        if (new File(record.getThumb()).exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(record.getThumb(), options);
            // The first pass reads only the size; the sample size then brings the width down to
            // about 160 pixels: a 1280-pixel-wide frame gives 8, anything under 320 pixels wide
            // gives 1 and is decoded at full size, and an unreadable file also gives 1, after
            // which the second decode yields null and the placeholder shows.
            options.inSampleSize = Math.max(1, options.outWidth / 160);
            options.inJustDecodeBounds = false;
            thumb = BitmapFactory.decodeFile(record.getThumb(), options);
        }
        ImageView thumbView = (ImageView) convertView.findViewById(R.id.RecordThumb);
        if (thumb != null) {
            thumbView.setImageBitmap(thumb);
        } else {
            // Setting the placeholder explicitly keeps a recycled row from showing the previous
            // record's thumbnail.
            thumbView.setImageResource(R.drawable.adapter_placeholder);
        }
        ((TextView) convertView.findViewById(R.id.RecordName)).setText(record.getName());
        ((TextView) convertView.findViewById(R.id.RecordDescription)).setText(record.getDescription());
        ((TextView) convertView.findViewById(R.id.RecordDate)).setText(record.getDate());
        return convertView;
    }
}
