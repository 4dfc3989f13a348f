package com.samsung.knox.bnr.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.knox.bnr.auth.common.LOG;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable list of items selected for restore.
 */
public class RestoreSelection implements Parcelable {
    private static final String TAG = RestoreSelection.class.getName();

    /**
     * Stays null when a null list is passed in or unparcelled; only clear() checks for that.
     */
    private List<String> selectionList = null;

    /**
     * Default constructor.
     */
    public RestoreSelection() {
        selectionList = new ArrayList<>();
    }

    /**
     * Creates a RestoreSelection backed by the given list.
     *
     * @param selectionList list of restore selections.
     */
    public RestoreSelection(ArrayList<String> selectionList) {
        // The list is stored, not copied, so the caller's later changes show through.
        this.selectionList = selectionList;
    }

    /**
     * Provides the RestoreSelection list.
     *
     * @return selection list
     */
    public List<String> getSelection() {
        LOG.d(TAG, "Selection size:" + selectionList.size());
        return selectionList;
    }

    public void setSelectionList(ArrayList<String> selectionList) {
        this.selectionList = selectionList;
    }

    /**
     * Adds an item to the selection if it is not already present.
     *
     * @param selection Value of it's properties to add to the object
     */
    public void addSelection(String selection) {
        LOG.d(TAG, "Adding " + selection + " to selection");
        // Duplicates are ignored, so the list keeps unique values in insertion order.
        if (!selectionList.contains(selection))
            selectionList.add(selection);
    }

    /**
     * Remove RestoreSelection object from the list.
     *
     * @param selection Value of it's properties to remove from the object
     */
    public void removeSelection(String selection) {
        // Removes the first match; an absent value leaves the list unchanged.
        selectionList.remove(selection);
    }

    /**
     * Returns whether the given item is selected.
     */
    public boolean contains(String selection) {
        return selectionList.contains(selection);
    }

    /**
     * Clear all restore selections.
     */
    public void clear() {
        if (selectionList != null)
            selectionList.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The cast requires a Serializable List implementation; the constructors and setter accept
        // only ArrayList.
        dest.writeSerializable((Serializable) selectionList);
    }

    public RestoreSelection(Parcel in) {
        Serializable list = in.readSerializable();
        if (list != null) {
            // Unchecked cast; elements are assumed to be Strings as written by writeToParcel.
            this.selectionList = (List<String>) list;
        }
    }

    /**
     * Convert Parcel to source of type RestoreSelection.
     */
    public static final Creator<RestoreSelection> CREATOR = new Creator<RestoreSelection>() {
        @Override
        public RestoreSelection createFromParcel(Parcel in) {
            return new RestoreSelection(in);
        }

        @Override
        public RestoreSelection[] newArray(int size) {
            return new RestoreSelection[size];
        }
    };
}
