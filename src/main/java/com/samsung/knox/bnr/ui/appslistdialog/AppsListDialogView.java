package com.samsung.knox.bnr.ui.appslistdialog;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.knox.bnr.R;

import java.util.ArrayList;

/**
 * Builds the body of the apps list dialog: a header holding the given message above a bulleted
 * list of the given strings.
 */
public class AppsListDialogView {

    private Context context;

    public AppsListDialogView(Context context) {
        this.context = context;
    }

    /**
     * The header is added before setAdapter because older ListView releases throw if a header is
     * added after an adapter is set. An empty list still shows the header.
     */
    public View makeAppsListDialogView(ArrayList<String> permissionList, Spanned alertMessage) {
        AppsListAdapter adapter;
        ListView permissionListView;
        TextView permissionText;
        View permissionView;
        View headerView;

        // Make Adapter For List
        adapter = new AppsListAdapter(context, R.layout.apps_layout_list_item,
                permissionList);

        // Set Contents Of View
        permissionView = LayoutInflater.from(context).inflate(
                R.layout.apps_list_body, null);

        // Set Contents Of View
        headerView = LayoutInflater.from(context).inflate(
                R.layout.apps_header_view, null);

        // Find Header Text Field
        permissionText = (TextView) headerView.findViewById(R.id.applist_body);
        // Create ListView And Set It To Contents Of View
        permissionListView = (ListView) permissionView
                .findViewById(R.id.apps_list);

        // Set Header Text
        permissionText.setText(alertMessage);

        // Add Header To List
        permissionListView.addHeaderView(headerView);

        // Set List Local
        permissionListView.setAdapter(adapter);

        // Return Content Of View
        return permissionView;
    }
}
