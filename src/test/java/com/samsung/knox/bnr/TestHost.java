package com.samsung.knox.bnr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import standin.account.AccountService;
import standin.cloud.CloudServer;
import standin.device.CalendarProvider;
import standin.device.CalendarService;
import standin.device.ContactsImportActivity;
import standin.device.ContactsProvider;
import standin.device.ContainerSettingsApp;
import standin.device.MediaStoreProvider;
import standin.device.MemoApp;
import standin.device.NotesApp;

/**
 * The host's part for the tests and the start: the cloud server stand-in on this machine with
 * the base-URL setting pointed at it, the account service stand-in, the user's grants, Wi-Fi,
 * the device id, the terms provider, shared storage; the device's other apps and their data.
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

    /**
     * Starts the stand-ins, grants the runtime permissions, puts the device on Wi-Fi; gives the
     * phone its IMEI (the device id the server knows it by), the account app's terms provider and
     * shared storage with 4 GB free.
     */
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
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        Robolectric.setupContentProvider(standin.account.TermsProvider.class, standin.account.TermsProvider.AUTHORITY);
        setStorage(4L << 30);
        // Robolectric's spinner calls its listener on every setSelection, which a device does not
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        if (withAccount) {
            addAccount();
        }
        return cloud;
    }

    public static void addAccount() {
        Bundle data = new Bundle();
        data.putString(AccountService.USER_ID, USER_ID);
        data.putString(AccountService.COUNTRY_CODE, "USA");
        AccountManager.get(RuntimeEnvironment.getApplication())
                .addAccountExplicitly(new Account(ACCOUNT_NAME, AccountService.ACCOUNT_TYPE), null, data);
    }

    /**
     * Shared storage laid out as on a device, /storage/emulated/<user>: a folder named 0 three
     * levels down (the app puts its user id in that place of a path), with this much free space.
     */
    public static void setStorage(long freeBytes) {
        Path dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("0");
        ShadowEnvironment.setExternalStorageDirectory(dir);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int blocks = (int) (freeBytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(dir.toFile(), blocks, blocks, blocks);
    }

    /** A file in the device's shared storage. */
    public static File storageFile(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** The network goes: no Wi-Fi, and the server can't be reached (a closed port). */
    public static void loseNetwork() {
        setWifi(false);
        System.setProperty("bnr.server.url", "http://127.0.0.1:9");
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

    /** A package's info as the package manager keeps it, to be marked installed. */
    public static PackageInfo packageInfo(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        return info;
    }

    /** The texts the view shows, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The next activity the given one started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The first service started for the given class since the last look, or null; those before it are dropped. */
    public static Intent nextStartedService(Class<?> service) {
        return nextFor(service, shadowOf(RuntimeEnvironment.getApplication())::getNextStartedService);
    }

    /** The first stop request for the given service class since the last look, or null. */
    public static Intent nextStoppedService(Class<?> service) {
        return nextFor(service, shadowOf(RuntimeEnvironment.getApplication())::getNextStoppedService);
    }

    private static Intent nextFor(Class<?> service, Supplier<Intent> queue) {
        Intent next;
        while ((next = queue.get()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(service.getName())) {
                return next;
            }
        }
        return null;
    }

    /**
     * The device's providers and other apps, stand-ins in stubs/standin/device, with their
     * packages marked installed and the permissions they share, holding two items each: files in
     * the storage (pictures, videos, audio, documents, S Note files) that the media store lists,
     * contacts with the contacts app's import screen, calendar events and tasks with the calendar
     * app's service, memos, notes, the container's settings; and one installed app. After setUp.
     */
    public static void installDeviceApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (String p : new String[]{"com.android.contacts", CalendarService.PACKAGE, MemoApp.PACKAGE,
                "com.samsung.android.snote", NotesApp.PACKAGE, ContainerSettingsApp.PACKAGE}) {
            PackageInfo info = packageInfo(p, ApplicationInfo.FLAG_SYSTEM); // the device's own apps
            info.applicationInfo.metaData = new Bundle();
            info.applicationInfo.metaData.putBoolean(ContainerSettingsApp.METADATA, p.equals(ContainerSettingsApp.PACKAGE));
            pm.installPackage(info);
        }
        shadowOf(app).grantPermissions("com.samsung.knox.bnr.permission.ACCESS", "com.wssnps.permission.COM_WSSNPS");
        File apk = new File(Environment.getExternalStorageDirectory().getParentFile(), "app/org.example.todo/base.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "the app's code".getBytes());
        PackageInfo todo = packageInfo("org.example.todo", 0);
        todo.versionCode = 3;
        todo.applicationInfo.sourceDir = apk.getPath();
        pm.installPackage(todo);
        for (String f : new String[]{"DCIM/Camera/a.jpg", "DCIM/b.png", "Movies/c.mp4", "Movies/d.3gp", "Music/e.mp3",
                "Music/f.ogg", "Documents/g.pdf", "Documents/h.txt", "SnoteData/n1.spd", "SnoteData/n2.spd"}) {
            File file = storageFile(f);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("data of " + f).getBytes());
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
        Robolectric.setupContentProvider(NotesApp.class, NotesApp.AUTHORITY);
        MemoApp.MEMOS.clear();
        ContainerSettingsApp.SETTINGS.clear();
        for (int i = 1; i <= 2; i++) {
            insert(ContactsProvider.CONTACTS, "display_name", "Contact " + i, "phone", "555-010" + i);
            insert(CalendarProvider.EVENTS, "title", "Meeting " + i, "dtstart", 1700000000000L + i * 86400000L,
                    "dtend", 1700003600000L + i * 86400000L);
            insert(CalendarProvider.TASKS, "subject", "Task " + i, "due", 1700000000000L + i * 86400000L);
            insert(NotesApp.NOTES, "title", "Note " + i, "text", "text of note " + i);
            MemoApp.MEMOS.add("Memo " + i);
            ContainerSettingsApp.SETTINGS.setProperty("setting" + i, "value " + i);
        }
        ComponentName calendar = new ComponentName(CalendarService.PACKAGE, CalendarService.CLASS);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(calendar), calendar,
                Robolectric.setupService(CalendarService.class).onBind(null));
        app.registerReceiver(new CalendarService.PingReceiver(), new IntentFilter(CalendarService.PingReceiver.ACTION));
        app.registerReceiver(new MemoApp(), MemoApp.requests());
        app.registerReceiver(new NotesApp.Receiver(), NotesApp.Receiver.requests());
        app.registerReceiver(new ContainerSettingsApp(), ContainerSettingsApp.requests());
        ComponentName vcardImport = new ComponentName("com.android.contacts", ContactsImportActivity.COMPONENTS[0]);
        pm.addActivityIfNotPresent(vcardImport);
        IntentFilter vcards = new IntentFilter(Intent.ACTION_VIEW);
        vcards.addCategory(Intent.CATEGORY_DEFAULT);
        vcards.addDataType("text/x-vcard");
        pm.addIntentFilterForActivity(vcardImport, vcards);
    }

    private static void insert(android.net.Uri uri, Object... columns) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columns.length; i += 2) {
            values.put((String) columns[i], String.valueOf(columns[i + 1]));
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    /** Runs the activity the app started last in another app, as that app's stand-in class. */
    public static void runStartedActivity(Class<? extends android.app.Activity> standIn) {
        Intent started = nextStarted();
        Robolectric.buildActivity(standIn, new Intent(started).setClass(RuntimeEnvironment.getApplication(), standIn)).setup();
    }
}
