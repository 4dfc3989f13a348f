/*
 * Acts as the client of the remote backup service: binds with the request action, registers a
 * Client callback under an allowed package, reads the offered items, and runs an APK backup, a
 * usage query and a cancelled backup. Each request to the bound service is carried out by the
 * worker service, which runWorker starts by hand, and each outcome is read from what Client
 * recorded in calls or usage. A receiver counts the app's layout requests; answerLayoutRequest
 * answers the first, and the second is left unanswered before the cancel.
 */
package com.samsung.knox.bnr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Parcel;

import com.samsung.knox.bnr.remotebackup.ISFBNRRemoteBackup;
import com.samsung.knox.bnr.remotebackup.ISFBackupCallBack;
import com.samsung.knox.bnr.remotebackup.RemoteBackupItem;
import com.samsung.knox.bnr.remotebackup.RemoteDataUsage;
import com.samsung.knox.bnr.remotebackup.SFFMMBackup;
import com.samsung.knox.bnr.remotebackup.SFRemoteBackupService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The remote backup service as the device-finder app uses it: bind, register the callback, read
 * the items, ask the cloud usage, back up the installed apps, cancel a backup; each answer comes
 * back through the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteBackupTest {
    private static final String REQUEST_LAYOUT = "com.samsung.knox.securefolder.REQUEST_BACKUP_SECURE_FOLDER_APPS";
    /**
     * Callback names in arrival order; Client writes them and the polling test reads them, so the
     * list is synchronized.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by onGetUsage and null until the usage answer arrives.
     */
    private Map<String, Long> usage;
    private final AtomicInteger layoutRequests = new AtomicInteger();
    private ServiceController<SFFMMBackup> worker;
    /**
     * Incremented on each runWorker call, so every start command gets a new id.
     */
    private int startId;

    @Test
    public void clientBacksUpAppsReadsUsageAndCancels() throws Exception {
        TestHost.setUp(true);
        Application app = RuntimeEnvironment.getApplication();
        installApp(app, "com.example.notes");
        // Only broadcasts from senders holding the access permission reach this counter.
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { layoutRequests.incrementAndGet(); }
        }, new IntentFilter(REQUEST_LAYOUT), "com.samsung.knox.bnr.permission.ACCESS", null);

        Intent bind = new Intent("com.samsung.knox.bnr.remote_backup_request").setPackage(app.getPackageName());
        SFRemoteBackupService service = Robolectric.buildService(SFRemoteBackupService.class, bind).create().get();
        // A bind with any other action gets no binder.
        assertNull(service.onBind(new Intent("other")));
        ISFBNRRemoteBackup remote = ISFBNRRemoteBackup.Stub.asInterface(service.onBind(bind));
        ISFBackupCallBack callback = new Client();
        // Registration depends on the package name given: an unknown one is refused, and the
        // simulation app's name is accepted.
        assertFalse(remote.registerCallBack(callback, "com.example.other", true));
        assertTrue(remote.registerCallBack(callback, "com.sfbnr.fmmsimulationapp", true));

        List<String> keys = new ArrayList<>();
        for (RemoteBackupItem item : remote.getBackupItems()) {
            // Each item is read through a parcel, and the first string in it is its key.
            keys.add(parcelled(item).readString());
        }
        assertTrue(keys.toString(), keys.contains("IMAGE") && !keys.contains("CONTACTS"));

        assertTrue(remote.startBackup(new ArrayList<>(List.of("APK")), false));
        runWorker();
        // Answers the first layout request, after which the backup is expected to complete.
        answerLayoutRequest(app, 1);
        assertTrue(calls.toString(), TestHost.waitFor(30000, () -> calls.contains("complete")));
        assertTrue(calls.toString(), calls.containsAll(List.of("start 0 BACKUP", "local Apps", "progress")));
        // One file on the server, matching the one app installed above.
        assertEquals(1, TestHost.server().fileCount(TestHost.USER_ID));

        remote.getCloudUsage();
        runWorker();
        assertTrue(TestHost.waitFor(20000, () -> usage != null));
        assertTrue(usage.get("total_usage") > 0);
        // Usage must equal exactly the bytes the server reports for this user.
        assertEquals(TestHost.server().usedBytes(TestHost.USER_ID), (long) usage.get("total_usage"));
        assertTrue(usage.get("total_quota") > usage.get("total_usage"));

        // Cleared so the checks below see only the second backup's callbacks.
        calls.clear();
        remote.startBackup(new ArrayList<>(List.of("APK")), false);
        runWorker();
        // A second layout request shows that the second backup reached that point; it is not
        // answered, so the cancel comes while that request is still open.
        assertTrue(TestHost.waitFor(20000, () -> layoutRequests.get() == 2));
        remote.cancelBackup();
        // The cancel is also carried out by the worker, as another start command.
        runWorker();
        assertTrue(calls.toString(), TestHost.waitFor(20000, () -> calls.contains("cancelled")));
        assertTrue(calls.toString(), calls.containsAll(List.of("start 0 BACKUP", "start 0 CANCEL")));
        assertEquals(0, MetaManager.getInstance(app).getAction());
    }

    /** An app installed in the container, with its package file. */
    private static void installApp(Application app, String name) throws Exception {
        File apk = new File(app.getCacheDir(), name + ".apk");
        // The file holds a short text; only its path is given to the package info.
        Files.write(apk.toPath(), ("package " + name).getBytes());
        PackageInfo info = TestHost.packageInfo(name, 0);
        info.versionCode = 3;
        info.signatures = new Signature[] {new Signature("30820122")};
        // sourceDir points the package at the file just written.
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Runs the next request the remote service handed to its worker service. */
    private void runWorker() {
        Intent request = TestHost.nextStartedService(SFFMMBackup.class);
        if (worker == null) {
            worker = Robolectric.buildService(SFFMMBackup.class, request).create();
        }
        // The worker is built once and reused, and each request gets the next start id.
        worker.withIntent(request).startCommand(0, ++startId);
    }

    /** The container's app-layout request, answered as a container that has no layout to give. */
    private void answerLayoutRequest(Application app, int count) throws Exception {
        assertTrue(TestHost.waitFor(20000, () -> layoutRequests.get() == count));
        // Sets RESULT to 1 and SOURCE to this app's package, and sends the broadcast with the
        // access permission required.
        app.sendBroadcast(new Intent("com.samsung.knox.securefolder.RESPONSE_BACKUP_SECURE_FOLDER_APPS")
                .putExtra("RESULT", 1).putExtra("SOURCE", app.getPackageName()),
                "com.samsung.knox.bnr.permission.ACCESS");
    }

    /** What the client reads: the object as it crosses the binder. */
    private static Parcel parcelled(android.os.Parcelable data) {
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        // Rewinds to the start; reads made right after writing would otherwise begin past the
        // written data.
        parcel.setDataPosition(0);
        return parcel;
    }

    /**
     * Each callback appends one string to calls, and the test matches these strings exactly.
     */
    private class Client extends ISFBackupCallBack.Stub {
        @Override public void onLocalBackup(String category) { calls.add("local " + category); }
        @Override public void onBackupProgress(long progress) { calls.add("progress"); }
        @Override public void onBackupComplete() { calls.add("complete"); }
        @Override public void onCancelComplete() { calls.add("cancelled"); }
        @Override public void onOPFailed(String op, int code) { calls.add("failed " + op + " " + code); }
        @Override public void onOPStart(int code, String op) { calls.add("start " + code + " " + op); }

        @Override
        @SuppressWarnings("unchecked")
        public void onGetUsage(RemoteDataUsage data) {
            // The bundle is read with Client's class loader, and the map is taken from its "map"
            // key.
            usage = (Map<String, Long>) parcelled(data).readBundle(getClass().getClassLoader()).getSerializable("map");
        }
    }
}
