package com.example.user.kendaigo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of the cage: the title and the caught character's image (CageActivity.bmps, which holds
 * the decoded image of every row, photos included).
 */
public class ListViewAdapter extends ArrayAdapter<String> {
    private final LayoutInflater inflater;
    private final int rowLayout;

    public ListViewAdapter(Context context, int rowLayout, String[] titles, int[] photos) {
        super(context, rowLayout, titles);
        this.rowLayout = rowLayout;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
        ((TextView) row.findViewById(R.id.text)).setText(getItem(position));
        ((ImageView) row.findViewById(R.id.image)).setImageBitmap(CageActivity.bmps[position]);
        return row;
    }
}
