package com.samsung.knox.bnr.ui.appslistdialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.samsung.knox.bnr.R;

import java.util.ArrayList;

/**
 * Shows each string as one bulleted row inflated from the given layout id. That layout must
 * contain R.id.applist_text, or findViewById returns null and setText throws.
 */
public class AppsListAdapter extends ArrayAdapter<String> {
    private final int resource;
    private final LayoutInflater inflater;
    private Context context;
    private static final String TAG = AppsListAdapter.class.getSimpleName();

    public AppsListAdapter(Context context, int resource, ArrayList<String> permission) {
        super(context, resource, permission);
        this.context = context;
        this.resource = resource;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Local Attributes
        View lview;
        String permission;

        // Set View To Local View
        lview = convertView;

        // If View Does Not Exist, Set It Based On Resource File
        if (lview == null)
            lview = inflater.inflate(resource, null);

        // Get Permission From Stored List
        permission = getItem(position);

        // Get Text View For Permission Label
        TextView applistText = (TextView) lview.findViewById(R.id.applist_text);

        // Bullet Character

        String text = "" + "\u2022" + "\u00a0" + permission;
        // Set Permission Label Text
        applistText.setText(text);

        //Set Tag For List of View
        applistText.setTag(position);
        // The row and its label both get the current position, so a recycled row's old tags are
        // always overwritten.
        lview.setTag(position);

        return lview;
    }

}
