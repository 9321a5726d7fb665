package com.ixverix.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the share dialog: each app's label with its icon on the left.
 */
public class WLShareAdapter extends ArrayAdapter<String> {

    private final List<Drawable> icons;

    public WLShareAdapter(Context context, List<Drawable> icons, List<String> apps) {
        super(context, android.R.layout.select_dialog_item, android.R.id.text1, apps);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        Drawable icon = icons.get(position);
        int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
        icon.setBounds(0, 0, size, size);
        text.setCompoundDrawables(icon, null, null, null);
        text.setCompoundDrawablePadding(size / 2);
        return view;
    }
}
