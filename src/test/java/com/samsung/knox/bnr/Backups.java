package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.samsung.knox.bnr.auth.util.HashUtil;
import com.samsung.knox.bnr.ui.MainActivity;
import com.samsung.knox.bnr.ui.MainFragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.cloud.CloudServer;

/**
 * For the restore and delete tests: backups of other devices put on the server through its own
 * protocol, the device's storage, and the screens opened and clicked as a user would.
 */
final class Backups {
    private static final Gson GSON = new Gson();
    private static final String MEDIA_CID = "SODXoSK9kF";
    static File storage;

    /** The host as for the start, with the account's terms passed and shared storage as on a device. */
    static CloudServer setUp() throws Exception {
        CloudServer server = TestHost.setUp(true);
        TestHost.addDeviceIdAndTerms();
        // Robolectric's spinner calls its listener on every setSelection, which a device does not
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        setStorage(4L << 30);
        return server;
    }

    /**
     * Shared storage laid out as on a device, /storage/emulated/<user>: a folder named 0 three
     * levels down (the app puts its user id in that place of a path), with this much free space.
     */
    static void setStorage(long freeBytes) {
        Path dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("0");
        ShadowEnvironment.setExternalStorageDirectory(dir);
        int blocks = (int) (freeBytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(dir.toFile(), blocks, blocks, blocks);
        storage = dir.toFile();
    }

    /** The network goes: no Wi-Fi, and the server can't be reached (a closed port). */
    static void loseNetwork() {
        TestHost.setWifi(false);
        System.setProperty("bnr.server.url", "http://127.0.0.1:9");
    }

    /**
     * Puts a backup of another device: pairs of a path under shared storage and the file's text,
     * one item each, then commits them as the device's snapshot (a new revision).
     */
    static void put(CloudServer s, String device, String alias, String... pathsAndTexts) throws Exception {
        String token = "other-device-token", q = "?uid=" + TestHost.USER_ID + "&access_token=" + token + "&cid=" + MEDIA_CID;
        List<Object> items = new ArrayList<>(), ids = new ArrayList<>();
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            byte[] data = pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8);
            String path = new File(storage, pathsAndTexts[i]).getPath();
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

    /** Starts the app, clicks the main screen's row with this key, returns the screen it starts. */
    static Intent openFromMainScreen(String key) {
        Robolectric.buildActivity(MainActivity.class).setup();
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, TestHost.nextStarted())
                .setup().get();
        click(fragment(main), key);
        return TestHost.nextStarted();
    }

    static PreferenceFragment fragment(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks the row of the preference with this key or title, as a tap on the list would. */
    static void click(PreferenceFragment f, String keyOrTitle) {
        ListView list = f.getView().findViewById(android.R.id.list);
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Preference p = (Preference) a.getItem(i);
            if (keyOrTitle.equals(p.getKey()) || p.getTitle() != null && keyOrTitle.equals(p.getTitle().toString())) {
                list.performItemClick(row(list, i), i, a.getItemId(i));
                return;
            }
        }
        fail("no row " + keyOrTitle);
    }

    /** The list's view of this position: the one on screen, or else a fresh one. */
    static View row(ListView list, int position) {
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        return v != null ? v : list.getAdapter().getView(position, null, list);
    }
}
