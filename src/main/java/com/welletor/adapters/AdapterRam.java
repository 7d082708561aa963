/*
 * Binds InfoAppOnRam items to rows of R.layout.item_ram, recycling rows the ListView passes back.
 * The checkbox's state and listener come from the item, so ticks are handled by whoever set the
 * item's click.
 */
package com.welletor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welletor.Models.InfoAppOnRam;
import com.welletor.R;

import java.util.List;

/**
 * Rows of running apps: icon, label, size in MB and a checkbox that ticks the app to be freed.
 */
public class AdapterRam extends ArrayAdapter<InfoAppOnRam> {

    public AdapterRam(Context context, int resource, List<InfoAppOnRam> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // The ListView attaches the row itself, hence attachToRoot false; a recycled row skips
        // inflating.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.item_ram, parent, false);
        }
        // Every view is set again, since a recycled row still shows the last app. Integer division
        // truncates the size: 204800 kB gives 200 MB, and 1500 kB gives 1 MB.
        InfoAppOnRam info = getItem(position);
        ((ImageView) row.findViewById(R.id.icon)).setImageDrawable(info.getIcon());
        ((TextView) row.findViewById(R.id.name)).setText(info.getAppName());
        ((TextView) row.findViewById(R.id.size)).setText(info.getSize() / 1024 + " MB");
        CheckBox checkBox = (CheckBox) row.findViewById(R.id.check);
        // A recycled row's checkbox keeps its old tick unless reset from the item here.
        checkBox.setChecked(info.state);
        // Swapped on every bind too, so a recycled row's clicks never reach the app it showed
        // before.
        checkBox.setOnClickListener(info.getClick());
        return row;
    }
}
