/*
 * Supplies spinner rows for a list of backups, each showing the backup's alias with its container
 * name and a formatted backup date. The collapsed view always renders the element at the index set
 * through setSelected, whatever position the spinner asks for, while the drop-down renders each
 * position in turn. Both views color the alias by comparing their index with the selected device
 * index held in MetaManager. They reuse recycled views through a ViewHolder kept in the view tag.
 */
package com.samsung.knox.bnr.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.server.data.BackupDetails;

import java.util.List;

public class RestoreDetailListAdapter extends BaseAdapter {
    private Context context;
    private List<BackupDetails> elements;
    private MetaManager mMetaManager;
    /**
     * Index of the element the collapsed view shows; it starts at 0, so elements must hold at
     * least one item before getView runs.
     */
    private int selected = 0;

    public RestoreDetailListAdapter(List<BackupDetails> elements, Context ctxt) {
        this.elements = elements;
        this.context = ctxt;
        mMetaManager = MetaManager.getInstance(ctxt);
    }

    public int getCount() {
        return this.elements.size();
    }

    public Object getItem(int position) {
        return this.elements.get(position);
    }

    /**
     * The position itself serves as the row id.
     */
    public long getItemId(int id) {
        return (long) id;
    }

    public void setSelected(int position) {
        this.selected = position;
    }

    /**
     * Returns the collapsed spinner view, which always shows the selected item.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // The requested position is ignored here; after setSelected(2), for example, every call
        // renders elements.get(2).
        int selected = this.selected;
        BackupDetails device = this.elements.get(selected);
        RestoreDetailListAdapter.ViewHolder holder;
        // A null convertView means there is no recycled row, so one is inflated and its two
        // TextViews are cached in a ViewHolder on the tag, letting later calls skip findViewById.
        if (convertView == null) {
            convertView = View.inflate(this.context, R.layout.spinnerview, null);
            holder = new RestoreDetailListAdapter.ViewHolder();
            holder.devicename = (TextView) convertView.findViewById(R.id.devicename);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            convertView.setTag(holder);
        } else {
            holder = (RestoreDetailListAdapter.ViewHolder) convertView.getTag();
        }
        // The collapsed view is disabled while MetaManager reports an update in progress; the
        // drop-down rows have no such check.
        if (mMetaManager.isupdateProgress()) {
            convertView.setEnabled(false);
        } else {
            convertView.setEnabled(true);
        }
        // The highlight follows the index stored in MetaManager, not this.selected, so the shown
        // item gets the unselected color whenever the two differ.
        if (selected == mMetaManager.getSelectedDeviceIndex(KnoxBNRApplication.getAppContext())) {
            holder.devicename.setTextColor(convertView.getContext().getColor(R.color.item_selected_dropdown));
        } else {
            holder.devicename.setTextColor(convertView.getContext().getColor(R.color.item_notselected_dropdown));
        }
        String containerName = device.getKnoxName();
        // Case-insensitive match: a name such as "My Secure Folder" is replaced by the
        // container_name string resource before display.
        if (containerName.toLowerCase().contains("secure")) {
            containerName = KnoxBNRApplication.getAppContext().getString(R.string.container_name);
        }
        holder.devicename.setText(device.getAlias() + " (" + containerName + ")");
        String date = BNRUtils.getDate(device.getBackupTime());
        holder.date.setText(date);
        return convertView;
    }

    /**
     * ViewHolder class declaration.
     */
    static class ViewHolder {
        TextView devicename;
        TextView date;
    }

    /**
     * This method returns the view for each item in the spinner.
     *
     * @return the view of the spinner item.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Unlike getView, each drop-down row renders the element at its own position.
        BackupDetails device = this.elements.get(position);
        RestoreDetailListAdapter.ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(this.context, R.layout.restore_detaillist_adapter_layout, null);
            // set item content in view
            holder = new RestoreDetailListAdapter.ViewHolder();
            holder.devicename = (TextView) convertView.findViewById(R.id.devicename);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            convertView.setTag(holder);
        } else {
            holder = (RestoreDetailListAdapter.ViewHolder) convertView.getTag();
        }
        // Highlights the row whose position equals the selected device index from MetaManager.
        if (position == mMetaManager.getSelectedDeviceIndex(KnoxBNRApplication.getAppContext())) {
            holder.devicename.setTextColor(convertView.getContext().getColor(R.color.item_selected_dropdown));
        } else {
            holder.devicename.setTextColor(convertView.getContext().getColor(R.color.item_notselected_dropdown));
        }
        String containerName = device.getKnoxName();
        if (containerName.toLowerCase().contains("secure")) {
            containerName = KnoxBNRApplication.getAppContext().getString(R.string.container_name);
        }
        holder.devicename.setText(device.getAlias() + " (" + containerName + ")");
        String date = BNRUtils.getDate(device.getBackupTime());
        holder.date.setText(date);
        return convertView;
    }
}
