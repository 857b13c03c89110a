/*
 * Binds each AdProviderItem of the given list to a row_adprovider row and writes only its name;
 * the URL stays in the item for the caller to read by position.
 */
package com.mirevex.app.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mirevex.app.R;

import java.util.List;

/**
 * Provider list of the consent form: one row per ad provider, showing its name. The caller opens
 * the provider's privacy policy when a row is tapped.
 */
public class AdProviderAdapter extends ArrayAdapter<AdProviderItem> {

    public AdProviderAdapter(Context context, List<AdProviderItem> adProviderItems) {
        super(context, R.layout.row_adprovider, adProviderItems);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused as it is, since every row has the same layout and the name is
        // overwritten below.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_adprovider, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.AdProviderName)).setText(getItem(position).getName());
        return convertView;
    }
}
