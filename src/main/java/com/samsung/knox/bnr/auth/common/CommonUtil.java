/*
 * Static helpers for account sign-in, device identity and network state. The account methods look
 * up accounts of ACCOUNT_TYPE through AccountManager and, when none exists, start an external
 * sign-in activity whose result returns to the calling Activity. generateDeviceID joins the
 * phone's unique identifier with the current container type and hashes them with PBKDF2 into a
 * fixed-width hex string, passing through getClientUniqueID, getCurrentContainerType, the hash
 * method and toHex in that order. The remaining methods read connectivity, airplane-mode and
 * roaming state from system services and global settings, and keep no state between calls.
 */
package com.samsung.knox.bnr.auth.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.util.ReflectionUtil;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class CommonUtil {
    /**
     * Request code passed with both add-account Intents, so the Activity's onActivityResult can
     * recognise that result.
     */
    public final static int ADD_SAMSUNG_ACCOUNT_REQUEST_CODE = 2;
    public final static String ACCOUNT_TYPE = "com.osp.app.signin";
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    private static String TAG = CommonUtil.class.getSimpleName();
    /**
     * Provider queried by checkAccountValidation; ACCOUNT_CONTENT_URI appends the tncRequest path
     * to it.
     */
    public static final Uri ACCOUNT_AUTHORITY_URI
            = Uri.parse("content://com.solvalor.openprovider.openContentProvider");
    public static final Uri ACCOUNT_CONTENT_URI
            = Uri.withAppendedPath(ACCOUNT_AUTHORITY_URI, "tncRequest");

    private final static char[] sHexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Generates a random number of a given length
     *
     * @param length   Length of the ID number
     * @return CTID number
     */
    public static String generateCTID(int length) {
        // Appends length decimal digits, each drawn from java.util.Random in 0 to 9; length 4
        // might give "0381", keeping leading zeros, and a length of 0 or less gives an empty
        // string.
        StringBuilder sb = new StringBuilder();
        Random random = new Random();

        for (int i = 0; i < length; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }


    public static void signSamsungAccount(Activity activity, Account loginID) {
        String packageName = activity.getPackageName();
        Intent intent = new Intent("com.osp.app.signin.action.ADD_SAMSUNG_ACCOUNT");
        intent.putExtra("client_id", CLIENT_ID);
        intent.putExtra("client_secret", CLIENT_SECRET);
        intent.putExtra("mypackage", packageName);
        intent.putExtra("OSP_VER", "OSP_02");
        intent.putExtra("MODE", "ADD_ACCOUNT");
        // login_id is added only when an account is given; checkAccount may pass null here.
        if (loginID != null) {
            LOG.f(TAG, "[loginID] ? : not Null ");
            intent.putExtra("login_id", loginID.name);
        }
        // Throws ActivityNotFoundException when no activity handles the action; checkAccount
        // catches it.
        activity.startActivityForResult(intent, ADD_SAMSUNG_ACCOUNT_REQUEST_CODE);
    }

    public static void confirmPassword(Activity activity, int target_id) {
        AccountManager am = AccountManager.get(KnoxBNRApplication.getAppContext());
        Account[] list = am.getAccountsByType(ACCOUNT_TYPE);
        // Starts the password popup only when at least one account exists; otherwise nothing
        // happens, and the Activity receives nothing under target_id.
        if (list.length > 0) {
            Intent intent = new Intent("com.solvalor.action.samsungaccount.CONFIRM_PASSWORD_POPUP");
            intent.putExtra("client_id", CLIENT_ID);
            intent.putExtra("client_ secret", CLIENT_SECRET);
            intent.putExtra("theme", "light");

            activity.startActivityForResult(intent, target_id);
        }
    }


    public static void addSamsungAccount(Activity activity) {
        String packageName = activity.getPackageName();
        // Same Intent as signSamsungAccount, except that it never carries login_id; checkAccount
        // uses it as its fallback.
        Intent intent = new Intent("com.osp.app.signin.action.ADD_SAMSUNG_ACCOUNT");
        intent.putExtra("client_id", CLIENT_ID);
        intent.putExtra("client_secret", CLIENT_SECRET);
        intent.putExtra("mypackage", packageName);
        intent.putExtra("OSP_VER", "OSP_02");
        intent.putExtra("MODE", "ADD_ACCOUNT");
        activity.startActivityForResult(intent, ADD_SAMSUNG_ACCOUNT_REQUEST_CODE);
    }


    /**
     * Checks for a Samsung account and starts the sign-in flow if none is present
     *
     * @param activity
     * @return true if a Samsung account is present
     */
    public static boolean checkAccount(Activity activity) {
        boolean ret = false;

        AccountManager am = AccountManager.get(activity);
        Account[] list = am.getAccountsByType(ACCOUNT_TYPE);

        // Returns true only when an account already exists; otherwise it launches sign-in and
        // returns false at once, so the sign-in outcome arrives only later through
        // onActivityResult.
        if (list.length > 0) {
            LOG.f(TAG, "[SA present in SF]");
            ret = true;
        } else {
            try {
                LOG.i(TAG, "[SA is not present in SF]");
                Account loginID  =  ReflectionUtil.getAccountTypeAsUser();
                LOG.i(TAG, "[signSamsungAccount in SF]");
                signSamsungAccount(activity, loginID);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                try {
                    LOG.i(TAG, "[addSamsungAccount in SF]");
                    addSamsungAccount(activity);
                } catch (ActivityNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Checks whether the Samsung account has passed the terms, name and email validation checks
     *
     * @param context
     */
    public static boolean checkAccountValidation(Context context) {


        Account account = CommonUtil.getSamsungAccount(context);

        if (account != null) {
            // The query runs only when an account is present; without one the method returns false
            // and never touches the provider.
            Cursor cursor = context.getContentResolver().query(ACCOUNT_CONTENT_URI, null, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                String emailID;
                int tncState;
                int nameCheckState;
                int emailValidationState;

                // Columns are read by position: email, terms state, name-check state,
                // email-validation state. The first row whose three states sum to 0 returns true,
                // so a row of 0,0,0 passes and a row of 0,1,0 moves on to the next row.
                while (cursor.moveToNext()) {
                    emailID = cursor.getString(0);
                    tncState = cursor.getInt(1);
                    nameCheckState = cursor.getInt(2);
                    emailValidationState = cursor.getInt(3);
                    LOG.i(TAG, "emailID : " + emailID +
                            " tncState :" + tncState +
                            " nameCheckState : " + nameCheckState +
                            " emailValidationState : " + emailValidationState);
                    if ((tncState + nameCheckState + emailValidationState) == 0) {
                        // The cursor is closed before this early return and on every other path
                        // that obtained one.
                        cursor.close();
                        return true;
                    }
                }

                cursor.close();

            } else {
                if (cursor != null) {
                    cursor.close();
                }
                LOG.f(TAG, "Fail To Obtain Cursor");
            }
        } else {
            LOG.f(TAG, "Samsung Account Not Logged in");

        }
        return false;
    }


    /**
     * Fetch the current Samsung account on the device
     *
     * @param context
     * @return
     */
    public static Account getSamsungAccount(Context context) {
        Account a = null;
        AccountManager am = AccountManager.get(context);
        if (am == null) {
            return a;
        }

        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        // Only the first account of ACCOUNT_TYPE is returned; null comes back when there is no
        // AccountManager or no such account.
        if (accounts == null || accounts.length < 1) {
            return a;
        }
        a = accounts[0];
        return a;
    }

    /**
     * Generates a Device ID
     * if generation throws it returns EMPTY
     *
     * @param context
     * @return
     */
    public static String getDeviceID(Context context) {
        String deviceID = "";

        // Because deviceID starts empty, generation runs on every call. The result is "" when
        // generation throws and null when generateDeviceID returns null.
        if (TextUtils.isEmpty(deviceID) || deviceID.length() != 42) {
            try {
                deviceID = generateDeviceID(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return deviceID;
    }

    /**
     * Generates a STRONG DeviceID from the device unique ID and the container type
     *
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    public static String generateDeviceID(Context context)
            throws NoSuchAlgorithmException, InvalidKeySpecException {


        String uniqueID = getClientUniqueID(context);

        String currentPersonaType = getCurrentContainerType(context);
        String deviceID = null;

        // Both parts are required; if either is null, the method logs which one was missing and
        // returns null.
        if (uniqueID != null && currentPersonaType != null) {
            deviceID = generateStorngDeviceIDHash(uniqueID, currentPersonaType);
        } else {
            if (uniqueID == null) {
                LOG.f(TAG, "Device uniqueID is Null");
            } else {
                LOG.f(TAG, "Persona Type is Null");
            }
        }

        return deviceID;
    }

    public static boolean isSecureFolder(){
        String currentPersonaType = CommonUtil.getCurrentContainerType(KnoxBNRApplication.getAppContext());
        // equalsIgnoreCase is false for a null container type, so an unknown type counts as not a
        // secure folder.
        return "secure-folder".equalsIgnoreCase(currentPersonaType);
    }

    private static String getCurrentContainerType(Context context) {
        // API levels above 23, Android 7.0 onward, use the N variant of the lookup; API 23 and
        // below use the M variant.
        String personaType = (Build.VERSION.SDK_INT > 23) ? ReflectionUtil.getCurrentContainerTypeForN(context) : ReflectionUtil.getCurrentContainerTypeForM(context);
        return personaType;
    }


    private static String getClientUniqueID(Context context) {
        String uID;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = telephonyManager.getPhoneType();
        // Phones report their telephony device id, and devices without telephony fall back to
        // Build.SERIAL.
        if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
            uID = telephonyManager.getDeviceId();
        } else {
            uID = Build.SERIAL;
        }
        // Null, empty, "0" and the fifteen-zero string are all treated as having no identifier,
        // which makes generateDeviceID return null.
        if (uID == null || uID.isEmpty() || uID.equals("0") || uID.equals("000000000000000")) {
            uID = null;
        }
        return uID;
    }


    private static String generateStorngDeviceIDHash(String clientUniqueID, String personaType)
            throws NoSuchAlgorithmException, InvalidKeySpecException {

        // The password is uniqueID followed by personaType, so the same device gives a different
        // ID in each container type, while the same pair always reproduces the same ID.
        char[] text = (clientUniqueID + personaType).toCharArray();
        int iterations = 30;
        byte[] saltBase = ("LINDOR").getBytes();

        // 30 iterations of PBKDF2WithHmacSHA1 with a fixed salt and a 128-bit key give 16 bytes,
        // which toHex turns into 32 hex characters.
        PBEKeySpec spec = new PBEKeySpec(text, saltBase, iterations, 128);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] hash = skf.generateSecret(spec).getEncoded();

        return toHex(hash);
    }


    private static String toHex(byte[] array) throws NoSuchAlgorithmException {
        // Sign 1 keeps the value non-negative. toString(16) gives lowercase digits but drops
        // leading zeros, so padding restores the width. For example, 16 bytes starting with 0x0A
        // give 31 digits, so padding is 1 and "%01d" prepends a single "0".
        BigInteger bi = new BigInteger(1, array);
        String hex = bi.toString(16);
        int paddingLength = (array.length * 2) - hex.length();
        if (paddingLength > 0) {
            return String.format("%0" + paddingLength + "d", 0) + hex;
        } else {
            return hex;
        }
    }

    public static String capitalize(String str) {
        StringBuilder s = new StringBuilder();
        // Splits on single spaces, uppercases each word's first character and rejoins with single
        // spaces, so "secure folder" becomes "Secure Folder". An empty word, from an empty string,
        // a leading space or two adjacent spaces, makes charAt(0) throw
        // StringIndexOutOfBoundsException.
        String[] words = str.split(" ");
        for (String word : words) {
            word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
            s.append(word + " ");
        }
        return s.toString().trim();
    }

    /**
     * These functions are written to check if the device is connecting to
     * internet via WiFi
     *
     * @param context
     * @return
     */
    public static boolean isWiFiConnected(Context context) {

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Checks only the Wi-Fi network's own state, not whether it is the active network.
        return (wifiInfo != null && wifiInfo.isConnected());

    }

    /**
     * This function is used to check if the device is in a airplane mode or
     * not.
     *
     * @param context
     * @return
     */

    public static boolean isFlightMode(Context context) {
        ContentResolver cr = context.getContentResolver();
        int simulatedAirplaneMode =
                Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0);
        return (simulatedAirplaneMode != 0);

    }

    /**
     * This function is used to check if the device is connected to internet via
     * Mobile Network
     *
     * @param context
     * @return
     */

    public static boolean isMobileNetWorkConnected(Context context) {

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Checks only the mobile network's own state; a null NetworkInfo means not connected.
        return (mNetworkInfo != null && mNetworkInfo.isConnected());

    }

    /**
     * This function provides the roaming status of the device
     *
     *
     **/
    public static boolean isRoaming(final Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        boolean isTelephonyNetwork;
        boolean isConnectivityNetwork;
        // Reports roaming if either the telephony service or the active network says so; a null
        // service or a null active network counts as not roaming.
        isTelephonyNetwork = (tm == null) ? false : tm.isNetworkRoaming();
        isConnectivityNetwork = (ni == null) ? false : ni.isRoaming();
        return (isTelephonyNetwork || isConnectivityNetwork);
    }

    /**
     * This function is used to check if the device Roaming data is turned on or
     * Off
     *
     * @param context
     * @return
     */


    public static boolean isRoamingOn(Context context) {
        ContentResolver cr = context.getContentResolver();
        // Reads whether data roaming is allowed, not whether the device is roaming now; a missing
        // setting reads as off.
        int isRoamingOn = Settings.Global.getInt(cr, Settings.Global.DATA_ROAMING, 0);
        return (isRoamingOn != 0);

    }

    public static String signaturesToString(Signature[] signatures) {
        // Joins each signature's character form with commas, in array order; a null or empty array
        // gives null rather than an empty string.
        if (signatures != null && signatures.length > 0) {
            String[] sigStrins = new String[signatures.length];
            for (int i = 0; i < signatures.length; i++) {
                sigStrins[i] = (signatures[i].toCharsString());
            }
            return TextUtils.join(",", sigStrins);
        } else {
            return null;
        }
    }
}
