/*
 * Filters iCalendar backup files before a restore so that they keep only the event and task blocks
 * with no matching non-deleted row in the device calendar provider. It also copies a calendar file
 * into a cache directory. processTargetFiles calls modifyRestoreFile for each path.
 * modifyRestoreFile renames the file to a "temp" sibling, streams it back line by line, and asks
 * getExistingEventIdInDB and contains whether each VEVENT or VTODO block already exists. Every
 * provider query goes through the Context held by the single lazily created instance, while
 * copyCalendarFileToES is static and uses none of that state.
 */
package com.samsung.knox.bnr.backup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.samsung.knox.bnr.BNRUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CalendarManager {

    /**
     * Column names of the events table; the trailing numbering starts at 1, whereas cursor column
     * indices start at 0.
     */
    public static final String[] CALENDAR_PROJECTION = {
        "_id",          //1
        "title",        //2
        "calendar_id",  //3
        "description",  //4
        "dtstart",      //5
        "dtend",        //6
        "eventTimezone",//7
        "allDay",       //8
        "deleted"       //9
    };

    public static final String[] TASK_PROJECTION = {
        "_id",                       //1
        "subject",                   //2
        "body",                      //3
        "deleted"                    //4
    };

    /**
     * Provider URIs that contains queries: events are checked by _id, tasks by clientId.
     */
    public static final Uri EVENT_CONTENT_URI = Uri.parse("content://com.android.calendar/events");
    public static final Uri TASKS_CONTENT_URI = Uri.parse("content://com.android.calendar/syncTasks");

    //====================================================================

    static class CalendarItem {

        /**
         * iCalendar keywords used to detect block boundaries; ENDING is CRLF and is appended after
         * every line written back, since lines come from readLine without their terminators.
         */
        public static class CalendarConstants {
            public static final String BEGIN  = "BEGIN";
            public static final String END    = "END";
            public static final String ENDING = "\r\n";
            public static final String PRODID  = "PRODID";
            public static final String VERSION = "VERSION";
            public static final String CALSCALE = "CALSCALE";
        }
        public static class ItemTypes {
            public static final String CALENDAR = "VCALENDAR";

            public static final String EVENTS = "VEVENT";
            public static final String TASKS = "VTODO";
        }
    }

    /**
     * Property names matched against each line of an event block with String.contains, so a line
     * matches wherever the name appears in it, not only at its start.
     */
    static class EventItem implements Item {

        public interface EventConstants{
            String UID = "UID";
            String DTSTAMP = "DTSTAMP";
            String SUMMARY = "SUMMARY";
            String DTSTART = "DTSTART";
            String DTEND = "DTEND";
            String STATUS = "STATUS";
            String CREATED = "CREATED";
            String RRULE = "RRULE";
            String TRANSP = "TRANSP";
        }

        public static final String DATABASE_UID_COLUMNS = "title=? AND dtstart=? AND dtend=?";
    }

    static class TaskItem implements Item {

        public interface TaskConstants{
            String UID = "UID";
            String DTSTAMP = "DTSTAMP";
            String SUMMARY = "SUMMARY";
            String PRIORITY = "PRIORITY";
            String DUE = "DUE";
            String CREATED = "CREATED";
        }

        public static final String DATABASE_UID_COLUMNS = "subject=?";
    }

    /**
     * Marker interface with no members, implemented by EventItem and TaskItem.
     */
    static interface Item{}

    //====================================================================

    private Context mContext = null;
    /**
     * Single shared instance created by getInstance.
     */
    private static CalendarManager ref = null;

    private CalendarManager(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Double-checked creation under the class lock; the Context passed on the first call is kept,
     * and the arguments of later calls are ignored.
     */
    public static CalendarManager getInstance(Context mContext) {
        if (ref == null) {
            synchronized (CalendarManager.class) {
                if (ref == null)
                    ref = new CalendarManager(mContext);
            }
        }
        return ref;
    }

    //====================================================================

    /**
     * This method processes the list of given calendar files and contains only the entries that needs to be inserted into database.
     * @param targetPaths List of calendar files
     */
    public void processTargetFiles(List<String> targetPaths) {
        // Iterates over a copy because removing from targetPaths while iterating it directly would
        // throw ConcurrentModificationException; remove(s) drops the first element equal to s.
        ArrayList<String> copy = new ArrayList<String>(targetPaths);
        for (String s : copy) {
            boolean isExist = modifyRestoreFile(s);
            // A false result means no event or task block survived, so the path is dropped;
            // missing files and I/O failures return true and stay in the list.
            if (!isExist)
                targetPaths.remove(s);
        }
    }

    /**
     * This method takes the file path of calendar as input. This file is intercepted to get the UID from it and check whether it is
     * already being present inside database or not. Method is also responsible for generating a new file only which contains those
     * entries which needs to inserted into database, this method also deletes the temporary file it creates
     * @param actualFilePath path of the calendar file to rewrite
     * @return Boolean value denoting whether the file is being modified with entries from original file or not
     */
    @SuppressLint("SimpleDateFormat")
    public boolean modifyRestoreFile(String actualFilePath){
        String actualFileName = BNRUtils.getFileNameFromPath(actualFilePath);
        // String.replace swaps every occurrence of the name in the path, e.g. "/sdcard/cal.ics"
        // becomes "/sdcard/tempcal.ics".
        String moveFilePath = actualFilePath.replace(actualFileName, "temp" + actualFileName);

        boolean atleastOneEventCopied = false, atleastOneTaskCopied = false;

        File actualFile = new File(actualFilePath),
                moveFile = new File(moveFilePath);

        if (actualFile.exists()) {
            // The rename result is not checked; if the original still exists afterwards,
            // createNewFile returns false, the body is skipped, and the method returns true.
            actualFile.renameTo(moveFile);

            FileReader fr = null;
            FileWriter fw = null;
            try {
                if (actualFile.createNewFile()) {
                    fr = new FileReader(moveFile);
                    fw = new FileWriter(actualFile);

                    BufferedReader br = new BufferedReader(fr);
                    BufferedWriter bw = new BufferedWriter(fw);

                    // One formatter serves DTSTART, DTEND and DUE, and each of these lines may
                    // change its time zone; the zone then carries over to later lines and later
                    // blocks until another one sets it.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");

                    String line;
                    // Lines outside any VEVENT or VTODO block are copied to the new file
                    // unchanged.
                    while ((line = br.readLine()) != null) { //Read the events
                        if (line.contains(CalendarItem.CalendarConstants.BEGIN + ":" + CalendarItem.ItemTypes.EVENTS)) {
                            StringBuilder sb = new StringBuilder();
                            String uid = null, summary = null, dtstart = null, dtend = null;

                            while (true){
                                sb.append(line + CalendarItem.CalendarConstants.ENDING);
                                // split(":")[1] keeps the text between the first and second colon,
                                // e.g. "UID:abc-1" gives "abc-1".
                                if (line.contains(EventItem.EventConstants.UID))
                                    uid = line.split(":")[1].trim();
                                if (line.contains(EventItem.EventConstants.SUMMARY))
                                    summary = line.split(":")[1].trim();
                                if (line.contains(EventItem.EventConstants.DTSTART)){
                                    // Taking the text after the last colon handles parameters,
                                    // e.g. "DTSTART;TZID=Europe/Paris:20140626T043000" gives
                                    // "20140626T043000".
                                    dtstart = line.substring(line.lastIndexOf(':') + 1).trim();
                                    String dtstartTimeZone = null;
                                    try{
                                        // For the example above, this yields "Europe/Paris"; a
                                        // line without ';' or '=' throws, leaving the zone null so
                                        // the previous zone stays in effect.
                                        dtstartTimeZone = line.split(";")[1].split("=")[1].trim();
                                    } catch (IndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                    }
                                    if (dtstartTimeZone != null) {
                                        TimeZone dtstartTz = TimeZone.getTimeZone(dtstartTimeZone);
                                        sdf.setTimeZone(dtstartTz);
                                    }

                                    try {
                                        // Converts to epoch milliseconds as a string; parse reads
                                        // from the start of the text, so a trailing "Z" is not
                                        // consumed, and on failure dtstart keeps its raw text.
                                        dtstart = "" + sdf.parse(dtstart).getTime();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (line.contains(EventItem.EventConstants.DTEND)) {
                                    String dtendTimeZone = null;
                                    try{
                                        dtendTimeZone = line.split(";")[1].split("=")[1].trim();
                                    } catch (IndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                    }
                                    if (dtendTimeZone != null) {
                                        TimeZone dtendTz = TimeZone.getTimeZone(dtendTimeZone);
                                        sdf.setTimeZone(dtendTz);
                                    }

                                    dtend = line.substring(line.lastIndexOf(':') + 1).trim();
                                    try {
                                        dtend = "" + sdf.parse(dtend).getTime();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The current line is appended before reading the next one; the
                                // loop stops at END:VEVENT or at end of file.
                                line = br.readLine();
                                if (line == null || line.contains(CalendarItem.CalendarConstants.END + ":" + CalendarItem.ItemTypes.EVENTS))
                                    break;
                            }
                            // Adds the END line so the written block is complete; a block cut off
                            // by end of file is kept without one.
                            if (line != null)
                                sb.append(line + CalendarItem.CalendarConstants.ENDING);

                            // Stays -1 when the UID is missing or empty, or when no ExportedUid
                            // extended property matches it.
                            long existingEventId = -1;
                            if (uid != null && !uid.isEmpty())
                                existingEventId = getExistingEventIdInDB(uid);
                            // A block is written only when it had a UID line and no non-deleted
                            // event carries the looked-up id; blocks with no UID line are always
                            // dropped.
                            if ( (uid != null) && !contains(EVENT_CONTENT_URI, "_id=? AND deleted=0", new String[]{existingEventId + ""}) ){
                                fw.write(sb.toString());
                                atleastOneEventCopied = true;
                            }

                        } else if (line.contains(CalendarItem.CalendarConstants.BEGIN + ":" + CalendarItem.ItemTypes.TASKS)) {
                            StringBuilder sb = new StringBuilder();
                            String uid = null, summary = null, due = null;

                            while (true) {
                                sb.append(line + CalendarItem.CalendarConstants.ENDING);
                                if (line.contains(TaskItem.TaskConstants.UID))
                                    uid = line.split(":")[1].trim();
                                if (line.contains(TaskItem.TaskConstants.SUMMARY))
                                    summary = line.split(":")[1].trim();
                                if (line.contains(TaskItem.TaskConstants.DUE)){
                                    // Text between the first and second colon, e.g.
                                    // "DUE:20140626T043000Z" gives "20140626T043000Z".
                                    due = line.split(":")[1].trim();

                                    // 20140626T043000Z
                                    // Date checks out to GMT/UTC
                                    try {
                                        // This UTC setting persists, so a later DTSTART or DTEND
                                        // without TZID is parsed as UTC too.
                                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        due = "" + sdf.parse(due).getTime();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                line = br.readLine();
                                if (line == null || line.contains(CalendarItem.CalendarConstants.END + ":" + CalendarItem.ItemTypes.TASKS))
                                    break;
                            }
                            if (line != null)
                                sb.append(line + CalendarItem.CalendarConstants.ENDING);

                            // Tasks are matched directly on clientId equal to the UID text, not
                            // through extended properties.
                            if ((uid != null) && !contains(TASKS_CONTENT_URI, "clientId=? AND deleted=0", new String[]{uid})){
                                fw.write(sb.toString());
                                atleastOneTaskCopied = true;
                            }
                        } else
                            fw.write(line + CalendarItem.CalendarConstants.ENDING);
                    }

                    // Closing the buffered reader and writer also closes fr and fw; the finally
                    // block closes them again.
                    br.close();
                    bw.flush();
                    bw.close();

                    // Deleted only on this success path; if an exception occurs earlier, the temp
                    // copy remains and the original path may hold a partly written file.
                    moveFile.delete();

                    // The only place false is returned: the file was rewritten but received no
                    // event or task block.
                    if (!atleastOneTaskCopied && !atleastOneEventCopied)
                        return false;
                }
            } catch(FileNotFoundException fnfe) {
                fnfe.printStackTrace();
            } catch(IOException ioe) {
                ioe.printStackTrace();
            } finally {
                try {
                    if (fr != null)
                        fr.close();
                    if (fw != null)
                        fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        //FALSE is returned only when neither events nor tasks were copied into the new file;
        //every other case, including a missing file or an I/O error, returns TRUE.
        return true;
    }

    /**
     * True when the query returns at least one row; a null cursor counts as no match.
     */
    private boolean contains(Uri contentUri, String selection, String[] selectionArgs){
        boolean rv = false;
        Cursor cur = mContext.getContentResolver().query(contentUri, null, selection, selectionArgs, null);

        if (cur != null) {
            rv = cur.moveToFirst();
            cur.close();
        }
        return rv;
    }

    /**
     * Finds the event id stored under the extended property named "ExportedUid" with the given
     * UID, returning the first row's event_id or -1.
     */
    public long getExistingEventIdInDB(String UID) {
        long existingEventId = -1;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(CalendarContract.ExtendedProperties.CONTENT_URI,
                    new String[] {CalendarContract.ExtendedProperties.EVENT_ID}, "name=? AND value=?", new String[] {"ExportedUid", UID}, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            if (cursor.moveToFirst())
                existingEventId = cursor.getLong(0);
            cursor.close();
        }
        return existingEventId;
    }

    /**
     * Copies a file into BNRUtils.CLOUD_CACHE_PATH under its base name, e.g. "/data/x/cal.ics "
     * becomes CLOUD_CACHE_PATH + "cal.ics"; only the name is trimmed, and the source is opened
     * with the path as given.
     */
    public static String copyCalendarFileToES(String srcCalendarPath, Context context) {
        String fileName = srcCalendarPath.trim();
        String destCalendarPath = null;

        if (fileName.contains(File.separator))
            fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
        else
            fileName = new File(fileName).getName();
        destCalendarPath = BNRUtils.CLOUD_CACHE_PATH + fileName;

        FileInputStream in = null;
        try {
            final File calendarBackupDir = new File(BNRUtils.CLOUD_CACHE_PATH);
            // The result of mkdirs is not checked; a failure shows up as an exception when the
            // output file is opened.
            if (!calendarBackupDir.exists())
                calendarBackupDir.mkdirs();

            in  = new FileInputStream(srcCalendarPath);
            try (FileOutputStream out = new FileOutputStream(destCalendarPath)) {
                // A 128 KiB buffer; the loop ends when read returns 0 or -1.
                byte[] buffer = new byte[1024 * 128];
                int read;
                while((read = in.read(buffer)) > 0){
                    out.write(buffer, 0, read);
                }
                out.flush();
            }

        } catch (FileNotFoundException fnfe1) {
            fnfe1.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The destination path is returned even when the copy failed or was never started.
        return destCalendarPath;
    }
}
