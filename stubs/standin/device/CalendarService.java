// Stand-in for the calendar app's iCalendar service (com.android.calendar ICalService) and its ping receiver.
package standin.device;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A Messenger service. Message 1 (export) writes the calendar's events and tasks into one
 * iCalendar file and answers 1 with "result_code" 0 and "uri", the file's content URI from
 * CalendarProvider. Message 0 (import) reads the iCalendar files whose URIs the Bundle obj holds
 * under "uri", adds their events (keeping each UID as the event's "ExportedUid" property) and
 * tasks (UID as clientId), and answers 0 with "result_code" 0, or 1 when a file can't be read.
 * Events are exported with their ExportedUid or "event-{_id}", tasks with their clientId or
 * "task-{_id}".
 */
public class CalendarService extends Service {
    public static final String PACKAGE = "com.android.calendar";
    public static final String CLASS = "com.android.calendar.icalendar.service.ICalService";
    private static final int IMPORT = 0;
    private static final int EXPORT = 1;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle answer = new Bundle();
            try {
                if (msg.what == EXPORT) {
                    answer.putStringArrayList("uri", export());
                } else {
                    for (String uri : ((Bundle) msg.obj).getStringArrayList("uri")) {
                        importFile(Uri.parse(uri));
                    }
                }
                answer.putInt("result_code", 0);
            } catch (IOException | ParseException e) {
                answer.putInt("result_code", 1);
                answer.putString("message", e.toString());
            }
            Message reply = Message.obtain(null, msg.what);
            reply.obj = answer;
            try {
                msg.replyTo.send(reply);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private static SimpleDateFormat utc() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private ArrayList<String> export() throws IOException {
        StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:calendar\r\n");
        try (Cursor c = getContentResolver().query(CalendarProvider.EVENTS,
                new String[]{"_id", "title", "dtstart", "dtend"}, "deleted=0", null, "_id")) {
            while (c.moveToNext()) {
                String uid = "event-" + c.getLong(0);
                try (Cursor p = getContentResolver().query(CalendarProvider.PROPERTIES, new String[]{"value"},
                        "event_id=? AND name='ExportedUid'", new String[]{c.getString(0)}, null)) {
                    uid = p.moveToFirst() ? p.getString(0) : uid;
                }
                ics.append("BEGIN:VEVENT\r\nUID:").append(uid).append("\r\nSUMMARY:").append(c.getString(1))
                        .append("\r\nDTSTART:").append(utc().format(new Date(c.getLong(2))))
                        .append("\r\nDTEND:").append(utc().format(new Date(c.getLong(3)))).append("\r\nEND:VEVENT\r\n");
            }
        }
        try (Cursor c = getContentResolver().query(CalendarProvider.TASKS,
                new String[]{"_id", "subject", "due", "clientId"}, "deleted=0", null, "_id")) {
            while (c.moveToNext()) {
                ics.append("BEGIN:VTODO\r\nUID:").append(c.isNull(3) ? "task-" + c.getLong(0) : c.getString(3))
                        .append("\r\nSUMMARY:").append(c.getString(1))
                        .append("\r\nDUE:").append(utc().format(new Date(c.getLong(2)))).append("\r\nEND:VTODO\r\n");
            }
        }
        ics.append("END:VCALENDAR\r\n");
        String name = "Calendar_" + System.currentTimeMillis() + ".ics";
        try (FileOutputStream out = new FileOutputStream(new File(CalendarProvider.exportDir(this), name))) {
            out.write(ics.toString().getBytes(StandardCharsets.UTF_8));
        }
        ArrayList<String> uris = new ArrayList<>();
        uris.add("content://" + CalendarProvider.AUTHORITY + "/export/" + name);
        return uris;
    }

    private void importFile(Uri uri) throws IOException, ParseException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getContentResolver().openInputStream(uri), StandardCharsets.UTF_8))) {
            ContentValues item = new ContentValues();
            String uid = null;
            for (String line; (line = in.readLine()) != null; ) {
                String value = line.substring(line.indexOf(':') + 1);
                if (line.startsWith("BEGIN:V")) {
                    item.clear();
                } else if (line.startsWith("UID:")) {
                    uid = value;
                } else if (line.startsWith("SUMMARY:")) {
                    item.put("title", value);
                } else if (line.startsWith("DTSTART:")) {
                    item.put("dtstart", utc().parse(value).getTime());
                } else if (line.startsWith("DTEND:")) {
                    item.put("dtend", utc().parse(value).getTime());
                } else if (line.startsWith("DUE:")) {
                    item.put("due", utc().parse(value).getTime());
                } else if (line.equals("END:VEVENT")) {
                    Uri event = getContentResolver().insert(CalendarProvider.EVENTS, item);
                    ContentValues property = new ContentValues();
                    property.put("event_id", event.getLastPathSegment());
                    property.put("name", "ExportedUid");
                    property.put("value", uid);
                    getContentResolver().insert(CalendarProvider.PROPERTIES, property);
                } else if (line.equals("END:VTODO")) {
                    item.put("subject", item.getAsString("title"));
                    item.remove("title");
                    item.put("clientId", uid);
                    getContentResolver().insert(CalendarProvider.TASKS, item);
                }
            }
        }
    }

    /** The calendar app's answer to the wake-up ping. */
    public static class PingReceiver extends BroadcastReceiver {
        public static final String ACTION = "com.samsung.android.intent.action.PING";

        @Override
        public void onReceive(Context context, Intent intent) {
            context.sendBroadcast(new Intent("com.samsung.android.intent.action.RESPONSE_PING_CALENDAR"));
        }
    }
}
