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

    /** The phone's IMEI (the device id the server knows it by) and the account app's terms provider. */
    public static void addDeviceIdAndTerms() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("358240051111110");
        Robolectric.setupContentProvider(standin.account.TermsProvider.class, standin.account.TermsProvider.AUTHORITY);
    }
}
