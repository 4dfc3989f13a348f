/*
 * Records use of a settings menu by handing values to a content provider. updateKnoxSettingsDb
 * puts the persona id, menu and submenu into a Bundle under the KnoxSettings key names.
 * updateSettingsUsage then sends that Bundle through ContentResolver.call with method "update" and
 * argument KNOX_SETTINGS, on URI adjusted by ReflectionUtil for USER_OWNER. There is no shared
 * mutable state, and nothing is returned to callers.
 */
package com.samsung.knox.bnr.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.knox.bnr.auth.common.LOG;

import java.lang.reflect.InvocationTargetException;

/**
 * The helper class for collecting Samsung Knox usage data (settings submenu).
 */
public class KnoxUsageStore {

    private static final String AUTHORITY = "com.samsung.knox.securefolder.switcher.knoxusage.knoxusageprovider";
    /**
     * Root URI of AUTHORITY, with a trailing slash; every call goes to this single URI.
     */
    private static final Uri URI = Uri.parse("content://" + AUTHORITY + "/");
    /**
     * User id 0, passed to ReflectionUtil.maybeAddUserId so the call targets that user's provider.
     */
    public static final int USER_OWNER = 0;

    /**
     * This class is API to update Knox usage tracker data
     *
     */
    public static class CONTAINER_USAGE_API {

        private static final String TAG = KnoxUsageStore.class.getSimpleName();
        private static final String KNOX_SETTINGS = "knox_settings_insert";


        /**
         * Key names for the Bundle; only PERSONA_ID, SETTING_MENU and SETTING_SUBMENU are filled
         * in by this class.
         */
        public static class KnoxSettings {
            public static final String _ID = "_id";
            public static final String PERSONA_ID = "persona_id";
            public static final String SETTING_MENU = "setting_menu";
            public static final String SETTING_SUBMENU = "setting_submenu";
            public static final String COUNT = "count";
            public static final String TRACK_START_TS = "track_start_ts";
        }

        /**
         * Sends the given usage values to the Knox usage provider of the owner user.
         */
        public static void updateSettingsUsage(final Context context, final Bundle bundle) {

            // A null context makes the whole update a no-op.
            if (context != null) {
                Uri contentUri = null;
                try {
                    // If the reflective call throws, contentUri stays null and the provider call
                    // below is skipped, so the update is dropped after the stack trace is printed.
                    contentUri = ReflectionUtil.maybeAddUserId(URI, USER_OWNER);
                } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
                        | IllegalArgumentException | InvocationTargetException e) {
                    e.printStackTrace();
                }

                ContentResolver resolver = context.getContentResolver();

                if (resolver != null && contentUri != null) {
                    // The Bundle returned by the provider is ignored.
                    resolver.call(contentUri, "update", KNOX_SETTINGS, bundle);
                }
            }
        }

        /**
         * Update Samsung Knox SettingsUsage tracker data
         *
         * @param mContext - Context
         * @param mPersonaId - Persona ID
         * @param mSettingsMenu - settings menu string
         * @param mSettingsSubMenu - settings submenu string
         */

        public static void updateKnoxSettingsDb(final Context mContext, final String mPersonaId,
                final String mSettingsMenu, final String mSettingsSubMenu) {


            LOG.d(TAG, "updateKnoxSettingsValues:: mPersonaId- " + mPersonaId + " ; mSettingsMenu- " + mSettingsMenu
                    + " ; mSettingsSubMenu- " + mSettingsSubMenu);

            Bundle bundle = new Bundle();
            bundle.putString(KnoxSettings.PERSONA_ID, mPersonaId);
            bundle.putString(KnoxSettings.SETTING_MENU, mSettingsMenu);
            bundle.putString(KnoxSettings.SETTING_SUBMENU, mSettingsSubMenu);
            updateSettingsUsage(mContext, bundle);

        }

    }
}
