// Stand-in for the account app's sign-in service: hands out access tokens for the device's account.
package standin.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.solvalor.sa.aidl.ISACallback;
import com.solvalor.sa.aidl.ISAService;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Answers requestAccessToken at once for the first account of the sign-in type in AccountManager:
 * its access token (kept as the account's auth token, replaced when the request names it expired),
 * and the account's user data "user_id" and "cc" (country code), or values derived from the
 * account when it has none. Without an account it answers error ERROR_NO_ACCOUNT.
 */
public class AccountService extends Service {
    /** The package and action the app binds by. */
    public static final String PACKAGE = "com.osp.app.signin";
    public static final String ACTION = "com.osp.app.signin.action.REQUEST_ACCESS_TOKEN";
    public static final String ACCOUNT_TYPE = "com.osp.app.signin";
    /** User data keys of the account. */
    public static final String USER_ID = "user_id";
    public static final String COUNTRY_CODE = "cc";
    /** The app reads the code after the first four characters: 1, its failed-token code. */
    public static final String ERROR_NO_ACCOUNT = "ERR_0001";

    private static final String TOKEN_TYPE = "access_token";

    private final ISAService.Stub mBinder = new ISAService.Stub() {
        @Override
        public void requestAccessToken(int requestId, Bundle options, ISACallback callback) throws RemoteException {
            AccountManager am = AccountManager.get(AccountService.this);
            Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
            Bundle result = new Bundle();
            if (accounts.length == 0) {
                result.putString("error_code", ERROR_NO_ACCOUNT);
                callback.onReceiveAccessToken(requestId, false, result);
                return;
            }

            Account account = accounts[0];
            String token = am.peekAuthToken(account, TOKEN_TYPE);
            if (token == null || token.equals(options.getString("expired_access_token"))) {
                token = UUID.randomUUID().toString().replace("-", "");
                am.setAuthToken(account, TOKEN_TYPE, token);
            }
            String userId = am.getUserData(account, USER_ID);
            if (userId == null) {
                userId = UUID.nameUUIDFromBytes(account.name.getBytes(StandardCharsets.UTF_8)).toString()
                        .replace("-", "").substring(0, 10);
            }
            String countryCode = am.getUserData(account, COUNTRY_CODE);
            if (countryCode == null) {
                countryCode = Locale.getDefault().getISO3Country();
            }

            result.putString("access_token", token);
            result.putString("user_id", userId);
            result.putString("cc", countryCode);
            callback.onReceiveAccessToken(requestId, true, result);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
