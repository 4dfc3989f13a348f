/*
 * Lists backup devices for selection, with a radio button, a name, and a size-and-date line.
 * Selection is kept both in prevpos and in each item's checked flag: a tap on a row or on its
 * settings icon moves both, redraws the list and calls a different listener method. Every row is
 * disabled while MetaManager's action equals 1. Rows are recycled through a ViewHolder kept in the
 * view's tag.
 */
package com.samsung.knox.bnr.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.server.data.BackupDetails;

import java.util.List;

public class BackupDetailListAdapter extends BaseAdapter {
    private List<BackupDetails> elements;
    private Context context;
    private SettingClickListener listener;
    /**
     * Position of the selected row, or -1 when none has been picked.
     */
    private int prevpos = -1;

    @Override
    public boolean isEnabled(int position) {
        // The answer ignores position, so all rows are enabled or disabled together.
        return (MetaManager.getInstance(context).getAction() != 1);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return super.areAllItemsEnabled();
    }

    public interface SettingClickListener {
        public void onSettingButtonClick(int pos);

        public void onDeviceClickListener(int pos);
    }

    static class ViewHolder {
        TextView devicename;
        RadioButton rdbtn;
        TextView size;
        ImageView setting;
    }

    public BackupDetailListAdapter(List<BackupDetails> list, Context ctxt) {
        elements = list;
        context = ctxt;

    }

    public void setSettingButtonListener(SettingClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public Object getItem(int position) {
        return elements.get(position);
    }

    public int getCurPosition() {
        return prevpos;
    }

    /**
     * Sets only the position; items' checked flags are not cleared, so a row whose flag is already
     * true stays checked as well.
     */
    public void setfoucsPosition(int pos) {
        prevpos = pos;
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int pos = position;
        final BackupDetails device = elements.get(position);
        ViewHolder holder = null;
        View vi = convertView;
        if (vi == null) {
            // A recycled row reuses its holder, so the enabled state, tags and click listeners
            // below are set again on every call.
            vi = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.devicedetaillist_setup, null);
            holder = new ViewHolder();
            holder.devicename = (TextView) vi.findViewById(R.id.devicename);
            holder.rdbtn = (RadioButton) vi.findViewById(R.id.radiobttn);
            holder.size = (TextView) vi.findViewById(R.id.size);
            holder.setting = (ImageView) vi.findViewById(R.id.settings);
            vi.setTag(holder);
        }
        else {
            holder = (ViewHolder) vi.getTag();
        }

        vi.setEnabled(isEnabled(position));
        holder.setting.setEnabled(isEnabled(position));
        vi.setClickable(isEnabled(position));
        vi.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
        // The radio button itself is not clickable, so taps go to the row's listener and selection
        // follows prevpos.
        holder.rdbtn.setClickable(false);
        holder.rdbtn.setTag(device);
        vi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The previously selected item's flag is cleared first, then this one is marked,
                // so the two taps do not both leave a checked flag on the old row.
                if (prevpos >= 0) {
                    elements.get(prevpos).setItemChecked(false);
                }
                elements.get(pos).setItemChecked(true);
                prevpos = pos;
                BackupDetailListAdapter.this.notifyDataSetChanged();
                if (listener != null) {
                    listener.onDeviceClickListener(pos);
                }
            }
        });
        // A tap on the settings icon selects the row the same way a row tap does, but reports
        // through onSettingButtonClick.
        holder.setting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (prevpos >= 0) {
                    elements.get(prevpos).setItemChecked(false);
                }
                elements.get(pos).setItemChecked(true);
                prevpos = pos;
                BackupDetailListAdapter.this.notifyDataSetChanged();
                if (listener != null) {
                    listener.onSettingButtonClick(pos);
                }

            }
        });
        // A row is checked when it is the current position or its own flag is set.
        holder.rdbtn.setChecked(prevpos == pos ? true : device.isItemChecked() ? true : false);

        String modelName = device.getAlias();
        String model = device.getModel();
        if (device.isSameDevice()) {
            String format = context.getString(R.string.this_device_message);
            String insertText = modelName;
            String deviceName = String.format(format, insertText);
            holder.devicename.setText(deviceName);
        }
        else {
            holder.devicename.setText(modelName);
        }

        StringBuilder builder = new StringBuilder();
        if (device.getModel().contains("/")) {
            builder.append(device.getModel() + " ");
        }
        // The size line is left out when no quota bytes are recorded, leaving just the model and
        // the date.
        if (device.getQuotaBytesUsed() != 0) {
            builder.append(context.getString(R.string.backed_up, Formatter.formatFileSize(context, device.getQuotaBytesUsed())))
                    .append("\n");
        }
        builder.append(BNRUtils.getDate(device.getBackupTime()));
        holder.size.setText(device.getModel().contains("/") ? builder.toString() : model + " " + builder.toString());

        return vi;
    }
}
