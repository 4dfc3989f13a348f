package com.samsung.knox.bnr.ui;

import com.samsung.knox.bnr.auth.common.LOG;

import java.util.ArrayList;
import java.util.List;

/*
 * This class is to maintain the list of items selected by user for backup
 */
public class BackupSelection {
    private List<String> selectionList = null;

    public BackupSelection() {
        selectionList = new ArrayList<String>();
    }

    /**
     * Returns the live list, so changes by the caller alter this selection.
     */
    public List<String> getSelection() {
        LOG.d("KnoxBNR", "Selection size:" + selectionList.size());
        return selectionList;
    }

    /**
     * Duplicates are not filtered, and the same name can be added twice.
     */
    public void setSelection(String application) {
        LOG.d("KnoxBNR", "Adding " + application + " to selection");
        selectionList.add(application);
    }
}
