/*
 * Shows each given name as one text row, using Android's built-in single-line list item layout.
 */
package com.live.ipl.cricket;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class GridViewAdapter extends ArrayAdapter<String> {

    public GridViewAdapter(Context context, List<String> names) {
        super(context, android.R.layout.simple_list_item_1, names);
    }
}
