package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.gson.Gson;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.util.HashUtil;
import com.samsung.knox.bnr.ui.KnoxActivity;
import com.samsung.knox.bnr.ui.MainActivity;
import com.samsung.knox.bnr.ui.MainFragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.cloud.CloudServer;

/**
 * The app's screens opened and clicked as a user would: the launcher through to the main screen,
 * its rows, the backup and restore screens with exactly the chosen sources ticked; and backups of
 * other devices put on the server through its own protocol.
 */
final class Screens {
    static final String CID = "SODXoSK9kF";
    private static final Gson GSON = new Gson();
    /** Each source's row on the backup and restore screens: its title and the description under it (two are "Notes"). */
    private static final Map<String, int[]> SOURCE_ROWS = Map.of("CONTACTS", new int[]{R.string.contacts, R.string.contacts_desc},
            "CALENDAR", new int[]{R.string.calendar, R.string.calendar_desc}, "MEMO", new int[]{R.string.memo, R.string.memo_desc},
            "SNOTE", new int[]{R.string.note, R.string.snote_desc}, "SAMSUNGNOTE", new int[]{R.string.samsungnote, R.string.samsung_notes_desc},
            "IMAGE", new int[]{R.string.photos, R.string.photos_desc}, "VIDEO", new int[]{R.string.videos, R.string.videos_desc},
            "AUDIO", new int[]{R.string.audio, R.string.music_desc}, "DOCUMENTS", new int[]{R.string.documents, R.string.documents_desc},
            "KNOX_SETTINGS", new int[]{R.string.knox_settings, R.string.knoxsettings_desc});

    /** The launcher through to the main screen, once it shows the cloud usage. */
    static ActivityController<MainFragmentActivity> mainScreen() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = TestHost.nextStarted();
        assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainFragmentActivity> main = Robolectric.buildActivity(MainFragmentActivity.class, next).setup();
        assertTrue(TestHost.waitFor(20000, () -> TestHost.texts(main.get().getWindow().getDecorView()).stream()
                .anyMatch(t -> t.endsWith("%"))));
        return main;
    }

    /** Clicks the main screen's row with this key, returns the screen it starts. */
    static Intent openFromMainScreen(String key) throws Exception {
        clickRow(fragment(mainScreen().get()), key);
        return TestHost.nextStarted();
    }

    static PreferenceFragment fragment(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the list row of the preference with this key or title. */
    static void clickRow(PreferenceFragment fragment, String keyOrTitle) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Preference && (keyOrTitle.equals(((Preference) row).getKey())
                    || keyOrTitle.equals(String.valueOf(((Preference) row).getTitle())))) {
                list.performItemClick(row(list, i), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + keyOrTitle);
    }

    /** The list's view of this position: the one on screen, or else a fresh one. */
    static View row(ListView list, int position) {
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        return v != null ? v : list.getAdapter().getView(position, null, list);
    }

    /** The main screen's backup row opens the backup screen; there exactly these sources are ticked. */
    static ActivityController<KnoxActivity> backupScreen(MainFragmentActivity main, String... sources) throws Exception {
        clickRow(fragment(main), "pref_backup");
        Intent next = TestHost.nextStarted();
        assertTrue(next.getBooleanExtra("is_backup", false));
        ActivityController<KnoxActivity> screen = Robolectric.buildActivity(KnoxActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle(); // the rows' posted updates
        tickExactly(fragment(screen.get()), sources);
        return screen;
    }

    /** The backup or restore screen opened by itself, not from the main screen. */
    static ActivityController<KnoxActivity> openKnoxActivity(boolean isBackup) {
        return Robolectric.buildActivity(KnoxActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                KnoxActivity.class).putExtra("is_backup", isBackup)).setup();
    }

    /** The restore screen, once it lists a device's categories. */
    static KnoxActivity restoreScreen(Intent intent) throws Exception {
        assertFalse(intent.getBooleanExtra("is_backup", true));
        KnoxActivity knox = Robolectric.buildActivity(KnoxActivity.class, intent).setup().get();
        assertTrue(TestHost.waitFor(20000, () -> knox.findViewById(R.id.restore_button).isEnabled()));
        return knox;
    }

    /** Ticks exactly these sources' rows (by title and description); a second look finds the choice kept. */
    static void tickExactly(PreferenceFragment screen, String... sources) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        for (int pass = 0, ticked = 0; pass < 2; pass++, ticked = 0) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Preference row = (Preference) list.getAdapter().getItem(i);
                CheckBox box = list.getAdapter().getView(i, null, list).findViewById(android.R.id.checkbox);
                boolean chosen = Arrays.stream(sources).anyMatch(s -> shows(row, s));
                if (box != null && box.isChecked() != chosen) {
                    assertEquals(row.getTitle() + " kept", 0, pass);
                    list.performItemClick(row(list, i), i, list.getAdapter().getItemId(i));
                }
                ticked += chosen ? 1 : 0;
            }
            assertEquals("rows of " + Arrays.toString(sources), sources.length, ticked);
        }
    }

    private static boolean shows(Preference row, String source) {
        int[] texts = SOURCE_ROWS.get(source);
        return row.getContext().getString(texts[0]).equals(String.valueOf(row.getTitle()))
                && String.valueOf(row.getSummary()).startsWith(row.getContext().getString(texts[1]));
    }

    /** From the main screen, backs up exactly these sources; asserts that it completes, then closes both screens. */
    static void backUp(String... sources) throws Exception {
        ActivityController<MainFragmentActivity> main = mainScreen();
        ActivityController<KnoxActivity> screen = backupScreen(main.get(), sources);
        ShadowToast.reset();
        screen.get().findViewById(R.id.backup_restore_button).performClick();
        assertTrue(TestHost.waitFor(200000, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(main.get().getString(R.string.backup_complete_toast), ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /** From the main screen, restores exactly these categories of this device's backup; asserts that it completes. */
    static void restore(String... sources) throws Exception {
        KnoxActivity screen = restoreScreen(openFromMainScreen("pref_restore"));
        assertTrue(MetaManager.getInstance(screen).getBackupDetails().get(0).isSameDevice()); // listed first: this device
        tickExactly(fragment(screen), sources);
        ShadowToast.reset();
        screen.findViewById(R.id.restore_button).performClick();
        assertTrue(TestHost.waitFor(200000, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(screen.getString(R.string.data_restored_toast), ShadowToast.getTextOfLatestToast());
    }

    /** The notes app's note (an .spd file) in the device's storage, for the backup to read. */
    static void addNote(String name, int size) throws Exception {
        TestHost.storageFile("SnoteData").mkdirs();
        try (FileOutputStream out = new FileOutputStream(TestHost.storageFile("SnoteData/" + name))) {
            out.write(new byte[size]);
            out.write(name.getBytes());
        }
    }

    /** Item ids of this device's committed backup on the server. */
    static List<String> committed() throws Exception {
        return TestHost.server().itemIds(TestHost.USER_ID, CID, CommonUtil.getDeviceID(RuntimeEnvironment.getApplication()));
    }

    /**
     * Puts a backup of another device: pairs of a path under shared storage and the file's text,
     * one item each, then commits them as the device's snapshot (a new revision).
     */
    static void put(CloudServer s, String device, String alias, String... pathsAndTexts) throws Exception {
        String token = "other-device-token", q = "?uid=" + TestHost.USER_ID + "&access_token=" + token + "&cid=" + CID;
        List<Object> items = new ArrayList<>(), ids = new ArrayList<>();
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            byte[] data = pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8);
            String path = TestHost.storageFile(pathsAndTexts[i]).getPath();
            String type = path.endsWith(".jpg") ? "image/jpeg" : "application/pdf";
            String hash = HashUtil.encodeHexString(HashUtil.sha256(pathsAndTexts[i + 1]));
            String sum = HashUtil.encodeHexString(HashUtil.xor(HashUtil.decodeHex(hash.toCharArray()), HashUtil.sha256(token)));
            Map<?, ?> check = call(s, "POST", "/backup/v1/upload_check" + q, Map.of("file_list", List.of(Map.of(
                    "size", data.length, "hash", hash, "checksum", sum, "Content-Type", type))));
            Map<?, ?> entry = (Map<?, ?>) ((List<?>) check.get("file_list")).get(0);
            Object fileId = entry.containsKey("file_id") ? entry.get("file_id")
                    : call(s, "POST", "/backup/v1/upload/" + entry.get("upload_token") + q, data).get("file_id");
            String id = device + "-" + i;
            items.add(Map.of("id", id, "ts", 1, "item_data", Map.of("datetaken", 1), "file_list", List.of(Map.of(
                    "file_id", fileId, "path", path, "size", data.length, "hash", hash, "type", type))));
            ids.add(Map.of("id", id, "ts", 1));
        }
        call(s, "POST", "/backup/v1/set/knoxitems" + q, Map.of("list", items));
        call(s, "POST", "/backup/v2/commit/knox" + q, Map.of("device_id", device, "backup_time", System.currentTimeMillis(),
                "model", "SM-X", "alias", alias, "backup_data", Map.of("knox_name", "Work"), "item_list", ids));
    }

    private static Map<?, ?> call(CloudServer s, String method, String path, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(s.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body instanceof byte[] ? (byte[]) body : GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            Map<?, ?> r = GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
            assertEquals(path + " " + r, 0.0, r.get("rcode"));
            return r;
        }
    }
}
