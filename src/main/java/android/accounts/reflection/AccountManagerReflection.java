/*
 * Fetches the accounts of one type for a given user by looking up getAccountsByTypeAsUser on the
 * manager's runtime class and invoking it.
 */
package android.accounts.reflection;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.UserHandle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AccountManagerReflection {

	public static Account[] getAccountsByTypeAsUser(AccountManager mManager,
			String type, UserHandle userHandle)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		Account[] result;

		Class<?> cAMgr = mManager.getClass();

		// getMethod searches public methods, inherited ones included, and throws
		// NoSuchMethodException when none takes exactly (String, UserHandle).
		Method methodgetAccountsByTypeAsUser = cAMgr.getMethod(
				"getAccountsByTypeAsUser", String.class, UserHandle.class);
		result = (Account[]) methodgetAccountsByTypeAsUser.invoke(mManager,
				type, userHandle);

		return result;
	}
}
