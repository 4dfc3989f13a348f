/*
 * Backs the list in the delete screen with BackupDetails objects, one row per backup. Tapping a
 * row switches that object's checked state, updates the adapter's own list of chosen items, and
 * passes that list to the listener. Checked state is stored on the shared BackupDetails objects,
 * so other code that changes those objects shows up here on the next getView.
 */
package com.samsung.knox.bnr.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.server.data.BackupDetails;

import java.util.ArrayList;
import java.util.List;

public class ManageStorageListAdapter extends BaseAdapter {
	private List<BackupDetails> elements;
	private Context context;
	private int selected = 0;

	private final OnBackupItemSelectedListener mBackupItemSelectedListener;
	/**
	 * Passed by reference to the listener, so the listener may hold this same list.
	 */
	private List<BackupDetails> deletableItems;

	public ManageStorageListAdapter(List<BackupDetails> elements, Context ctxt,
			OnBackupItemSelectedListener backupItemSelectedListener) {
		super();
		this.elements = elements;
		context = ctxt;
		mBackupItemSelectedListener = backupItemSelectedListener;
		deletableItems = new ArrayList<BackupDetails>();
	}

	@Override
	public int getCount() {
		return elements.size();

	}

	public Object getItem(int position) {
		return elements.get(position);
	}

	/**
	 * The row id is its position.
	 */
	public long getItemId(int id) {
		return id;
	}

	public void setSelected(int position) {
		selected = position;
	}

	public int getSelected() {
		return selected;
	}

	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		final BackupDetails device = elements.get(position);
		ViewHolder holder;
		// New row views are inflated with a ViewHolder stored in their tag; reused views read the
		// holder back, so no new lookups are needed.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.manage_storage_list_item, null);
			holder = new ViewHolder();
			holder.devicename = (TextView) convertView
					.findViewById(R.id.manage_storage_item_device_name);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.manage_storage_item_check_box);
			holder.size = (TextView) convertView
					.findViewById(R.id.manage_storage_item_size_and_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		convertView.setClickable(true);
		convertView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// The position is stored in a tag so that the click handler reads the row's current
		// position from the view it was given.
		holder.devicename.setTag(position);
		// The checkbox ignores taps; the whole row handles the toggle and the box only shows the
		// state.
		holder.checkBox.setClickable(false);
		holder.checkBox.setTag(device);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = false;
				final ViewHolder viewHolder = (ViewHolder) v.getTag();
				int position = (Integer) viewHolder.devicename.getTag();
				BackupDetails bd = elements.get(position);
				if (!bd.isItemChecked()) {
					isChecked = true;
				} else {
					isChecked = false;
				}
				if (isChecked) {
					// The contains checks keep the list free of duplicates, whatever the earlier
					// state was.
					if (!deletableItems.contains(bd)){
						deletableItems.add(bd);
					}
				} else {
					if (deletableItems.contains(bd)) {
						deletableItems.remove(bd);
					}
				}
				elements.get(position).setItemChecked(isChecked);

				// The redraw runs before the callback so the checkbox already shows the new state.
				ManageStorageListAdapter.this.notifyDataSetChanged();
				if (mBackupItemSelectedListener != null)
					mBackupItemSelectedListener
							.onBackupItemsSelected(deletableItems);
			}
		});

		holder.checkBox.setChecked(device.isItemChecked());
		String modelName = device.getAlias();
		String model = device.getModel();
		String containerName = device.getKnoxName();
		// Any container name containing "secure", in any case, is shown with the app's localized
		// container name.
		if (containerName.toLowerCase().contains("secure"))
			containerName = KnoxBNRApplication.getAppContext().getString(
					R.string.container_name);
		holder.devicename.setText(modelName + " (" + containerName + ")");
		StringBuilder builder = new StringBuilder();
		// A model containing "/" is placed inside the builder; otherwise the model is put in front
		// with a space, such as "X " plus the size and date.
		if(device.getModel().contains("/")){
			builder.append(device.getModel());
		}
		// The backed-up size line is left out when the used quota is 0.
		if(device.getQuotaBytesUsed() != 0){
		builder.append(context.getString(R.string.backed_up, Formatter.formatFileSize(  
                context, device.getQuotaBytesUsed()))).append("\n");
		}
		builder.append(BNRUtils.getDate(device.getBackupTime()));
		holder.size.setText(device.getModel().contains("/") ? builder.toString() : model + " "
				+ builder.toString());
		// Items checked from outside, such as by select-all, are added here; nothing is removed in
		// this loop.
		for (BackupDetails bd : elements) {
			if (bd.isItemChecked() && !deletableItems.contains(bd))
				deletableItems.add(bd);
		}
		return convertView;
	}

	public interface OnBackupItemSelectedListener {
		void onBackupItemsSelected(List<BackupDetails> backupItems);
	}

	static class ViewHolder {
		CheckBox checkBox;
		TextView devicename;
		TextView size;
	}

}
