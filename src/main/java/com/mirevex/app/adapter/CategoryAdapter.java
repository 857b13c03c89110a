/*
 * Binds each Category of the caller's list to a row_category row, rebuilding the row's texts from
 * the item at that position on every call.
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
 * Category list of Main. It shows the caller's list itself, so rows follow it after
 * notifyDataSetChanged. Each row shows the name and keeps the number in the hidden CategoryNo.
 */
public class CategoryAdapter extends ArrayAdapter<Category> {

    public CategoryAdapter(Context context, List<Category> categories) {
        super(context, R.layout.row_category, categories);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_category, parent, false);
        }
        // Both texts are rewritten on every call, so a recycled row never keeps an old category;
        // the number is kept as row text so a click handler can read the category from the view
        // itself.
        Category category = getItem(position);
        ((TextView) convertView.findViewById(R.id.CategoryName)).setText(category.getName());
        ((TextView) convertView.findViewById(R.id.CategoryNo)).setText(category.getId());
        return convertView;
    }
}
