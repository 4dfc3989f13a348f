package com.samsung.knox.bnr.ui.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.knox.bnr.R;

import java.util.ArrayList;

/**
 * Turns each permission name into its group's label and icon. If any lookup step fails, the row
 * shows no text and no icon instead of throwing.
 */
public class PermissionListAdapter extends ArrayAdapter<String> {
    private final int resource;
    private final LayoutInflater inflater;
    private Context context;


    public PermissionListAdapter(Context context, int resource, ArrayList<String> permission) {
        super(context, resource, permission);
        this.context = context;
        this.resource = resource;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Local Attributes
        View lview;
        TextView permissionText;
        ImageView permissionIcon;
        String label = null;
        String permission;

        // Set View To Local View
        lview = convertView;

        // If View Does Not Exist, Set It Based On Resource File
        if (lview == null)
            lview = inflater.inflate(resource, null);

        Drawable pIcon = null;
        // Get Permission From Stored List
        permission = getItem(position);

        // Get Text View For Permission Label
        permissionText = (TextView) lview.findViewById(R.id.permission_text);
        permissionIcon = (ImageView) lview.findViewById(R.id.permission_icon);

        // Look Up Label And Icon Of The Permission Group
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return null;
            }
            PermissionInfo pI = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            PermissionGroupInfo gI = pm.getPermissionGroupInfo(pI.group, PackageManager.GET_META_DATA);
            // This local hides the layout field; it holds the group's icon id. A group without an
            // icon has id 0, so no drawable is found and the icon stays null.
            int resource = gI.icon;
            label = gI.loadLabel(pm).toString();

            pIcon = pm.getDrawable(gI.packageName, resource, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set Permission Label Text
        permissionText.setText(label);

        //Set Tag For List of View
        permissionText.setTag(position);
        // Label and icon are set even when null, so a recycled row never keeps the previous
        // permission's text or icon.
        permissionIcon.setImageDrawable(pIcon);

        lview.setTag(position);

        return lview;
    }
}
