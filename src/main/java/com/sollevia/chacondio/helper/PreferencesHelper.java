package com.sollevia.chacondio.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * This helper simplifies editing and reading the Preferences.
 */
public class PreferencesHelper {

    //--------------//
    // First Launch //
    //--------------//
    private static final String PREF_FIRST_TIME = "pref_first_time";

    /**
     * Gets the "first time launch" value
     *
     * @param context the Context used to get the SharedPreferences
     * @return the value of first time launch (true if not set yet)
     */
    public static Boolean isFirstTime(final Context context) {
        // Defaults to true, so a fresh install reads as a first launch until setFirstTime(context,
        // false) is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_FIRST_TIME, true);
    }

    /**
     * Sets the first time launch value.
     *
     * @param context       the Context used to get the SharedPreferences
     * @param isFirstTime   the value for the preference
     */
    public static void setFirstTime(final Context context, boolean isFirstTime) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_FIRST_TIME, isFirstTime);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A read right after this call already sees the new value.
        editor.apply();
    }

    //------------------//
    // First Check Ver. //
    //------------------//
    private static final String PREF_FIRST_TIME_VERSION_CHECK = "pref_first_time_version_check";

    /**
     * Gets the "Version called" value
     *
     * @param context the Context used to get the SharedPreferences
     * @return the value of Version check has been called (false if called, true if not called yet)
     */
    public static Boolean isFirstTimeVersionCheck(final Context context) {
        // Defaults to true until the flag is stored as false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_FIRST_TIME_VERSION_CHECK, true);
    }

    /**
     * Sets the is first Version check value (it is true by default)
     *
     * @param context       the Context used to get the SharedPreferences
     * @param isFirstTimeVersionCheck   the value for the preference
     */
    public static void setFirstTimeVersionCheck(final Context context, boolean isFirstTimeVersionCheck) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_FIRST_TIME_VERSION_CHECK, isFirstTimeVersionCheck);
        editor.apply();
    }

    //--------------------//
    // First Check Weather//
    //--------------------//
    private static final String PREF_FIRST_TIME_WEATHER = "pref_first_time_weather";

    /**
     * Gets the "Weather called" value
     *
     * @param context the Context used to get the SharedPreferences
     * @return the value of Weather check has been called (false if called, true if not called yet)
     */
    public static Boolean isFirstTimeWeather(final Context context) {
        // Defaults to true until the flag is stored as false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_FIRST_TIME_WEATHER, true);
    }

    /**
     * Sets the is first Weather check value (it is true by default)
     *
     * @param context              the Context used to get the SharedPreferences
     * @param isFirstTimeWeather   the value for the preference
     */
    public static void setFirstTimeWeather(final Context context, boolean isFirstTimeWeather) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_FIRST_TIME_WEATHER, isFirstTimeWeather);
        editor.apply();
    }

    //-------------------//
    // First login check //
    //-------------------//
    public static final String PREF_FIRST_LOGIN = "pref_first_login";

    /**
     * Gets the "first login" value
     *
     * @param context the Context used to get the SharedPreferences
     * @return the value of first login (true if not set yet)
     */
    public static Boolean isFirstLogin(final Context context) {
        // Defaults to true until the flag is stored as false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_FIRST_LOGIN, true);
    }

    /**
     * Sets the first login value.
     *
     * @param context       the Context used to get the SharedPreferences
     * @param isFirstTime   the value for the preference
     */
    public static void setFirstLogin(final Context context, boolean isFirstTime) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_FIRST_LOGIN, isFirstTime);
        editor.apply();
    }

    //--------------//
    // Cloud Token  //
    //--------------//
    /**
     * Returns true if we have a stored Cloud token, false otherwise.
     *
     * @param context       the Context used to get the SharedPreferences
     * @return true if cloud token exists
     */
    public static boolean hasCloudToken(final Context context) {
        // An empty stored string counts the same as no token.
        return !TextUtils.isEmpty(getCloudToken(context));
    }

    /**
     * Gets the current Cloud token.
     *
     * @param context       the Context used to get the SharedPreferences
     * @return the current token
     */
    public static String getCloudToken(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The key comes from a string resource, so changing that resource value orphans any token
        // already stored.
        return preferences.getString(context.getString(R.string.pref_key_cloud_token), null);
    }

    /**
     * Sets the cloud token to a new value.
     *
     * @param context       the Context used to get the SharedPreferences
     * @param cloudToken    the new cloud token
     */
    public static void setCloudToken(final Context context, String cloudToken) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String tokenKey = context.getString(R.string.pref_key_cloud_token);
        final SharedPreferences.Editor editor = preferences.edit();
        // Null or empty removes the key, so getCloudToken returns null rather than "".
        if (TextUtils.isEmpty(cloudToken)) {
            editor.remove(tokenKey);
        } else {
            editor.putString(tokenKey, cloudToken);
        }
        editor.apply();
    }

    //----------------//
    // Is old URL     //
    //----------------//
    public static final String PREF_IS_OLD_URL = "pref_is_old_url";

    /**
     * Gets value to use old or new URL
     *
     * @param   context      the Context used to get the SharedPreferences
     * @return  true if old URL should be used, false otherwise
     */
    public static Boolean isOldURL(Context context) {
        // Defaults to false when nothing is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_IS_OLD_URL, false);
    }

    /**
     * Set value to use old or new URL
     *
     * @param   context      the Context used to get the SharedPreferences
     * @param   isOldURL     true if old URL should be used, false otherwise
     */
    public static void setIsOldURL(Context context, boolean isOldURL) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_IS_OLD_URL, isOldURL);
        editor.apply();
    }

    //----------//
    // Sections //
    //----------//

    /**
     * Gets the order items are shown
     * @param context   The context used to get the SharedPreferences
     * @return  The list ordered, or null if none is stored
     */
    public static List<MainActivity.Section> getOrderedSections(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as comma-separated Section ordinals, e.g. "2,0,1".
        String orderedSections = preferences.getString(context.getString(R.string.pref_key_ordered_sections), null);

        // Stays null when nothing is stored or the stored string is empty. An empty list saved by
        // setOrderedSections therefore reads back as null, not as an empty list.
        List<MainActivity.Section> sectionList = null;
        if (!TextUtils.isEmpty(orderedSections)) {
            String[] ids = orderedSections.split(",");
            sectionList = new ArrayList<>();
            for (String id : ids) {
                // Ordinals depend on the declaration order of Section. Reordering the enum changes
                // the meaning of stored values, and removing a constant can throw
                // ArrayIndexOutOfBoundsException. A non-numeric entry throws
                // NumberFormatException.
                sectionList.add(MainActivity.Section.values()[Integer.parseInt(id)]);
            }
        }

        return sectionList;
    }

    /**
     * Sets the order items are shown
     * @param context           The context used to put the SharedPreferences
     * @param orderedSections   The list ordered
     */
    public static void setOrderedSections(Context context, List<MainActivity.Section> orderedSections) {
        StringBuilder ids = new StringBuilder();
        // Commas go only between entries, e.g. ordinals 2, 0 and 1 give "2,0,1", and an empty list
        // gives "".
        for (int i=0; i < orderedSections.size(); i++) {
            ids.append(orderedSections.get(i).ordinal());
            if (i < orderedSections.size()-1) {
                ids.append(',');
            }
        }

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.pref_key_ordered_sections), ids.toString()).apply();
    }

    /**
     * Gets the devices that should not be shown in dashboard.
     * @param context   The context used to get the SharedPreferences
     * @return  The string containing IDs of the devices
     */
    public static String getNotShownInDashboard(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(context.getString(R.string.pref_key_not_shown_in_dashboard), null);
    }

    /**
     * Sets the devices that should not be shown in dashboard.
     * @param context               The context used to put the SharedPreferences
     * @param notShownInDashboard   The string containing IDs of the devices
     */
    public static void setNotShownInDashboard(Context context, String notShownInDashboard) {
        // Passing null to putString removes the key, so a later read returns null.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.pref_key_not_shown_in_dashboard), notShownInDashboard).apply();
    }

    /**
     * Sets the login used, or removes it if empty
     * @param context   The context used to put the SharedPreferences
     * @param login     The login used by user
     */
    public static void setLogin(Context context, String login) {
        // Null or empty removes the key, so getLogin returns null rather than "".
        if (TextUtils.isEmpty(login)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(context.getString(R.string.pref_key_login)).apply();
        }
        else {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.pref_key_login), login).apply();
        }
    }

    /**
     * Gets the login used
     * @param context   The context used to get the SharedPreferences
     * @return  The login used by user
     */
    public static String getLogin(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(context.getString(R.string.pref_key_login), null);
    }

    //--------------//
    // Easylink id  //
    //--------------//
    public static final String PREF_EASYLINK_NAME = "pref_easylink_name";
    /**
     * Returns the saved easylink Id
     *
     * @param context       the Context used to get the SharedPreferences
     * @return  String, containing the easylink Id (null if not stored)
     */
    public static String getEasylinkId(final Context context) {
        // Unlike the token and login, this key is a fixed constant, not a string resource.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_EASYLINK_NAME, null);
    }

    /**
     * Saves the easylink Id.
     *
     * @param context       the Context used to get the SharedPreferences
     * @param easylinkName  the name used for easylink
     */
    public static void setEasylinkId(final Context context, String easylinkName) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        // No empty check here, unlike setCloudToken. An empty string is stored as-is and read back
        // as "", while null removes the key.
        editor.putString(PREF_EASYLINK_NAME, easylinkName);
        editor.apply();
    }

    //------------------//
    // Refresh token  //
    //------------------//
    public static final String PREF_REFRESH_TOKEN = "pref_refresh_token";

    public static String getRefreshToken(final Context context) {
        // Returns null when no refresh token has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_REFRESH_TOKEN, null);
    }

    public static void setRefreshToken(final Context context, String refresh_token) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        // A null refresh_token removes the key.
        editor.putString(PREF_REFRESH_TOKEN, refresh_token);
        editor.apply();
    }
}
