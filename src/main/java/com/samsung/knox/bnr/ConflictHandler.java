/*
 * Detects whether a local path is already taken and picks another name by putting a counter before
 * the extension. Callers check the path with checkLocalConflict and then call handleLocalConflict.
 * That method splits the path at its last slash and passes the parent and the name to getNewName,
 * which probes the file system for the first free candidate.
 */
package com.samsung.knox.bnr;

import com.samsung.knox.bnr.auth.common.LOG;

import java.io.File;

public class ConflictHandler {

    public static boolean checkLocalConflict(String localPath) {
        boolean result = false;
        File localFile = new File(localPath);

        if (localFile.exists()) {
            result = true;
        }
        return result;
    }

    public static String handleLocalConflict(String localPath) {
        // The parent keeps its trailing slash. With no slash, lastIndexOf gives -1, so the parent
        // is empty and the file name is the whole path.
        String parent = localPath.substring(0, localPath.lastIndexOf(("/")) + 1);
        String fileName = localPath.substring(localPath.lastIndexOf(("/")) + 1);

        return getNewName(parent, fileName);
    }

    private static String getNewName(String parent, String fileName) {
        String constructedFilePath = null;

        // Files without an extension keep their whole name and get an empty extension
        int extensionIndex = fileName.lastIndexOf(".");
        if (extensionIndex < 0) {
            extensionIndex = fileName.length();
        }
        String fileNameWithoutExtension = fileName.substring(0, extensionIndex);
        String extension = fileName.substring(extensionIndex);

        LOG.d("KnoxBNR", "FileNameWithoutExt - " + fileNameWithoutExtension + " Extension -"
                + extension);
        // Tries counters 1 through 24. For /data/a.txt the first candidate is /data/a(1).txt; if
        // it exists, /data/a(2).txt is tried, and so on. The loop stops at the first candidate
        // that does not exist.
        int i = 1;
        while (i < 25) {
            String newFileName = fileNameWithoutExtension + "(" + i + ")";

            constructedFilePath = parent + newFileName + extension;
            LOG.d("KnoxBNR", "Constructed File:" + constructedFilePath);
            File constructedFile = new File(constructedFilePath);
            i++;
            if (!constructedFile.exists()) {
                break;
            }
        }

        // If all candidates exist, the last constructed path is returned.

        LOG.d("KnoxBNR", "getNewName:" + constructedFilePath);
        return constructedFilePath;
    }
}
