package com.samsung.knox.bnr.ui.permission;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.auth.common.LOG;

import java.util.ArrayList;

/**
 * Same structure as the apps list dialog, but each row shows the icon and label of a permission
 * group looked up from a permission name.
 */
public class PermissionDialogView {

    private Context context;

    public PermissionDialogView(Context context) {
        this.context = context;
    }

    /**
     * permissionList holds permission names, not display labels; PermissionListAdapter resolves
     * them. The header is added before setAdapter, as older ListView releases require.
     */
    public View makePermissionDialogView(ArrayList<String> permissionList, Spanned alertMessage) {
        PermissionListAdapter adapter;
        ListView permissionListView;
        TextView permissionText;
        View permissionView;
        View headerView;
        LOG.f("knoxBNRpermissionDialogView", "" + permissionList);
        // Make Adapter For List
        adapter = new PermissionListAdapter(context, R.layout.layout_permission_list_item,
                permissionList);

        // Set Contents Of View
        permissionView = LayoutInflater.from(context).inflate(
                R.layout.permission_list_body, null);

        // Set Contents Of View
        headerView = LayoutInflater.from(context).inflate(
                R.layout.header_view, null);

        // Find Header Text Field
        permissionText = (TextView) headerView.findViewById(R.id.permission_body);
        // Create ListView And Set It To Contents Of View
        permissionListView = (ListView) permissionView
                .findViewById(R.id.permission_list);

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
