package com.samsung.knox.bnr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import standin.account.AccountService;
import standin.cloud.CloudServer;

/**
 * The host's part for the tests and the start: the cloud server stand-in on this machine with
 * the base-URL setting pointed at it, the account service stand-in, the user's grants, Wi-Fi.
 */
public final class TestHost {
    public static final String ACCOUNT_NAME = "user@example.com";
    public static final String USER_ID = "u1000";
    private static CloudServer server;

    public static synchronized CloudServer server() throws Exception {
        if (server == null) {
            server = CloudServer.start(0);
        }
        System.setProperty("bnr.server.url", server.baseUrl());
        return server;
    }

    /** Starts the stand-ins, grants the runtime permissions, puts the device on Wi-Fi. */
    public static CloudServer setUp(boolean withAccount) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudServer cloud = server();
        AccountService service = Robolectric.setupService(AccountService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(AccountService.PACKAGE, AccountService.class.getName()), service.onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR);
        setWifi(true);
        if (withAccount) {
            addAccount();
        }
        return cloud;
    }

    public static void addAccount() {
        android.os.Bundle data = new android.os.Bundle();
        data.putString(AccountService.USER_ID, USER_ID);
        data.putString(AccountService.COUNTRY_CODE, "USA");
        AccountManager.get(RuntimeEnvironment.getApplication())
                .addAccountExplicitly(new Account(ACCOUNT_NAME, AccountService.ACCOUNT_TYPE), null, data);
    }

    public static void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (connected) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.call();
    }

    /** The next activity the given one started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The device's storage: a directory at the depth of /storage/emulated/0, kept for the JVM. */
    private static java.io.File storage;

    /**
     * The device's providers and other apps, stand-ins in stubs/standin/device: the storage with a
     * few files, the media store listing it, the contacts provider with two contacts and the
     * contacts app's import screen, the calendar with two events and two tasks and its app's
     * service; their packages marked installed; the permissions they share.
     */
    public static void installDeviceApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
        if (storage == null) {
            storage = new java.io.File(java.nio.file.Files.createTempDirectory("storage").toFile(), "0");
        }
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        for (String f : new String[]{"DCIM/Camera/a.jpg", "DCIM/b.png", "Movies/c.mp4", "Movies/d.3gp",
                "Music/e.mp3", "Music/f.ogg", "Documents/g.pdf", "Documents/h.txt"}) {
            java.io.File file = new java.io.File(storage, f);
            file.getParentFile().mkdirs();
            java.nio.file.Files.write(file.toPath(), ("data of " + f).getBytes());
        }
        Robolectric.setupContentProvider(standin.device.MediaStoreProvider.class, standin.device.MediaStoreProvider.AUTHORITY);
        Robolectric.setupContentProvider(standin.device.ContactsProvider.class, standin.device.ContactsProvider.AUTHORITY);
        for (String[] c : new String[][]{{"Ann Lee", "555-0101"}, {"Bo Kim", "555-0102"}}) {
            android.content.ContentValues v = new android.content.ContentValues();
            v.put("display_name", c[0]);
            v.put("phone", c[1]);
            app.getContentResolver().insert(standin.device.ContactsProvider.CONTACTS, v);
        }
        Robolectric.setupContentProvider(standin.device.CalendarProvider.class, standin.device.CalendarProvider.AUTHORITY);
        for (int i = 1; i <= 2; i++) {
            android.content.ContentValues v = new android.content.ContentValues();
            v.put("title", "Meeting " + i);
            v.put("dtstart", 1700000000000L + i * 86400000L);
            v.put("dtend", 1700003600000L + i * 86400000L);
            app.getContentResolver().insert(standin.device.CalendarProvider.EVENTS, v);
            v = new android.content.ContentValues();
            v.put("subject", "Task " + i);
            v.put("due", 1700000000000L + i * 86400000L);
            app.getContentResolver().insert(standin.device.CalendarProvider.TASKS, v);
        }
        ComponentName calendar = new ComponentName(standin.device.CalendarService.PACKAGE, standin.device.CalendarService.CLASS);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(calendar), calendar,
                Robolectric.setupService(standin.device.CalendarService.class).onBind(null));
        app.registerReceiver(new standin.device.CalendarService.PingReceiver(),
                new android.content.IntentFilter(standin.device.CalendarService.PingReceiver.ACTION));
        shadowOf(app).grantPermissions("com.samsung.knox.bnr.permission.ACCESS");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (String p : new String[]{"com.android.contacts", "com.android.calendar"}) {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = p;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = p;
            info.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM;
            pm.installPackage(info);
        }
        ComponentName vcardImport = new ComponentName("com.android.contacts", standin.device.ContactsImportActivity.COMPONENTS[0]);
        pm.addActivityIfNotPresent(vcardImport);
        android.content.IntentFilter vcards = new android.content.IntentFilter(Intent.ACTION_VIEW);
        vcards.addCategory(Intent.CATEGORY_DEFAULT);
        vcards.addDataType("text/x-vcard");
        pm.addIntentFilterForActivity(vcardImport, vcards);
    }

    /** Runs the activity the app started last in another app, as that app's stand-in class. */
    public static void runStartedActivity(Class<? extends android.app.Activity> standIn) {
        Intent started = nextStarted();
        Robolectric.buildActivity(standIn, new Intent(started).setClass(RuntimeEnvironment.getApplication(), standIn)).setup();
    }
}
