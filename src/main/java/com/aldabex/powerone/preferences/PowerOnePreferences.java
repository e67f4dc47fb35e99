/*
 * Stores and reads app settings and saved calculator state in one private SharedPreferences file
 * named by PREFS_NAME. Each key name comes from a string resource, so a resource id maps to one
 * stored entry. Every setter goes through setPreferenceString, so ints, longs and booleans are all
 * kept as text. The typed getters ask for that text, passing the caller's default rendered as
 * text, and then parse it, so a missing key yields the default. Each call opens the preferences
 * and looks up the key again, and the class itself holds no state between calls.
 */
package com.aldabex.powerone.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.aldabex.powerone.R;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Holds only static helpers and constants and is never instantiated for its state.
 */
public final class PowerOnePreferences
{
    /**
     * Public so other code can open the same file; a different name here would make
     * getSharedPreferences open another file and none of the existing values would be read.
     */
    public static final String PREFS_NAME = "powerone_prefs";
    private static final String TAG = "PowerOnePreferences";

    /**
     * Returns the stored permalink text, or defValue when the key has never been written.
     */
    public static String getLastTemplatePermalink(Context context, String defValue)
    {
        return getPreferenceString(context, R.string.pref_last_template, defValue);
    }

    public static void setLastTemplatePermalink(Context context, String val)
    {
        setPreferenceString(context, R.string.pref_last_template, val);
    }

    /**
     * Like each int getter below, returns defValue both when the key is absent and when the stored
     * text does not parse as a decimal int.
     */
    public static int getStylePreference(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_style, defValue);
    }

    public static int getDecimalPreference(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_decimal, defValue);
    }

    public static int getRealPreference(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_real, defValue);
    }

    public static int getFractionPreference(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_fraction, defValue);
    }

    public static int getFeetInchPreference(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_feet_inch, defValue);
    }

    public static int getKeyboardPreference(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_keyboard, defValue);
    }

    /**
     * Stores the int as its decimal text, for example 3 becomes "3", which getKeyboardPreference
     * parses back to 3.
     */
    public static void setKeyboardPreference(Context context, int val)
    {
        setPreferenceString(context, R.string.pref_keyboard, "" + val);
    }

    public static int getAreaPreference(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_area, defValue);
    }

    public static int getVolumePreference(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_volume, defValue);
    }

    public static int getIntegerPreference(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_integer, defValue);
    }

    public static int getComplexPreference(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_complex, defValue);
    }

    public static int getLengthPreference(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_length, defValue);
    }

    public static int getTrigModePreference(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_trig_mode, defValue);
    }

    public static int getSeparatorModePreference(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_separator_mode, defValue);
    }

    public static int getInputModePreference(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_input_mode, defValue);
    }

    public static void setHistoryPreference(Context context, String history)
    {
        setPreferenceString(context, R.string.pref_history, history);
    }

    public static String getHistoryPreference(Context context, String defValue)
    {
        return getPreferenceString(context, R.string.pref_history, defValue);
    }

    public static void setMemoryPreference(Context context, String memory)
    {
        setPreferenceString(context, R.string.pref_memory, memory);
    }

    public static String getMemoryPreference(Context context, String defValue)
    {
        return getPreferenceString(context, R.string.pref_memory, defValue);
    }

    public static void setExpressionPreference(Context context, String expression)
    {
        setPreferenceString(context, R.string.pref_expression, expression);
    }

    public static String getExpressionPreference(Context context, String defValue)
    {
        return getPreferenceString(context, R.string.pref_expression, defValue);
    }

    public static void setLastValuePreference(Context context, String value)
    {
        setPreferenceString(context, R.string.pref_last_value, value);
    }

    public static String getLastValuePreference(Context context, String defValue)
    {
        return getPreferenceString(context, R.string.pref_last_value, defValue);
    }

    /**
     * The caret position is saved as text, and getCaretPositionPreference falls back to its
     * default if that text cannot be parsed.
     */
    public static void setCaretPositionPreference(Context context, int pos)
    {
        setPreferenceString(context, R.string.pref_caret_position, "" + pos);
    }

    public static int getCaretPositionPreference(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_caret_position, defValue);
    }

    public static void setRPNStackPreference(Context context, String value)
    {
        setPreferenceString(context, R.string.pref_rpn_stack, value);
    }

    public static String getRPNStackPreference(Context context, String defValue)
    {
        return getPreferenceString(context, R.string.pref_rpn_stack, defValue);
    }

    public static void setRPNFullResultPreference(Context context, String value)
    {
        setPreferenceString(context, R.string.pref_rpn_full_result, value);
    }

    public static String getRPNFullResultPreference(Context context, String defValue)
    {
        return getPreferenceString(context, R.string.pref_rpn_full_result, defValue);
    }

    /**
     * Stored as "true" or "false"; getMemoryShowingPreference reads it back with
     * Boolean.parseBoolean.
     */
    public static void setMemoryShowingPreference(Context context, boolean memShowing)
    {
        setPreferenceString(context, R.string.pref_memory_showing, Boolean.toString(memShowing));
    }

    public static boolean getMemoryShowingPreference(Context context, boolean defValue)
    {
        return getPreferenceBoolean(context, R.string.pref_memory_showing, defValue);
    }

    public static void setAlternateKeypadIdPreference(Context context, int id)
    {
        setPreferenceString(context, R.string.pref_alt_keypad_id, "" + id);
    }

    public static int getAlternateKeypadIdPreference(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_alt_keypad_id, defValue);
    }

    public static void setMultiKeypadPortraitIdPreference(Context context, int id)
    {
        setPreferenceString(context, R.string.pref_multi_keypad_portrait_id, "" + id);
    }

    public static int getMultiKeypadPortraitIdPreference(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_multi_keypad_portrait_id, defValue);
    }

    public static void setMultiKeypadLandscapeIdPreference(Context context, int id)
    {
        setPreferenceString(context, R.string.pref_multi_keypad_landscape_id, "" + id);
    }

    public static int getMultiKeypadLandscapeIdPreference(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_multi_keypad_landscape_id, defValue);
    }

    public static void setHistoryMemoryIdPreference(Context context, int id)
    {
        setPreferenceString(context, R.string.pref_history_memory_id, "" + id);
    }

    public static int getHistoryMemoryIdPreference(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_history_memory_id, defValue);
    }

    public static void setMathAdvancedIdPreference(Context context, int id)
    {
        setPreferenceString(context, R.string.pref_math_advanced_id, "" + id);
    }

    public static int getMathAdvancedIdPreference(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_math_advanced_id, defValue);
    }

    public static void setMoreOperatorsScrollPosition(Context context, int pos)
    {
        setPreferenceString(context, R.string.pref_more_operators_scroll_pos, "" + pos);
    }

    public static int getMoreOperatorsScrollPosition(Context context, int defValue)
    {
        return getPreferenceInt(context, R.string.pref_more_operators_scroll_pos, defValue);
    }

    /**
     * Returns a per-install random id. The first call finds no stored value, generates a random
     * UUID and stores it, so later calls return the same text.
     */
    public static String getAppUUID(Context context)
    {
        // Null is the default here so that an absent key can be told apart from any stored id.
        String uuid = getPreferenceString(context, R.string.pref_app_uuid, null);

        if (uuid == null)
        {
            uuid = UUID.randomUUID().toString();
            setPreferenceString(context, R.string.pref_app_uuid, uuid);
        }

        return uuid;
    }

    /**
     * Stores the long as decimal text, which getLastTemplateUpdateTime reads back through
     * Long.parseLong.
     */
    public static void setLastTemplateUpdateTime(Context context, long val)
    {
        setPreferenceString(context, R.string.pref_last_template_update_time, "" + val);
    }

    public static long getLastTemplateUpdateTime(Context context, long defValue)
    {
        return getPreferenceLong(context, R.string.pref_last_template_update_time, defValue);
    }

    public static void setCrashFlag(Context context, boolean crashed)
    {
        setPreferenceString(context, R.string.pref_crash_flag, Boolean.toString(crashed));
    }

    public static boolean getCrashFlag(Context context, boolean defValue)
    {
        return getPreferenceBoolean(context, R.string.pref_crash_flag, defValue);
    }

    public static String getFilterText(Context context, String defValue)
    {
        return getPreferenceString(context, R.string.pref_filter_text, defValue);
    }

    public static void setFilterText(Context context, String value)
    {
        setPreferenceString(context, R.string.pref_filter_text, value);
    }

    public static long getLastBlogCheck(Context context, long defValue)
    {
        return getPreferenceLong(context, R.string.pref_last_blog_check, defValue);
    }

    public static void setLastBlogCheck(Context context, long val)
    {
        setPreferenceString(context, R.string.pref_last_blog_check, "" + val);
    }

    /**
     * Reads true until setFirstLaunchFalse has stored "false", because the default passed in is
     * true.
     */
    public static boolean isFirstLaunch(Context context)
    {
        return getPreferenceBoolean(context, R.string.pref_first_launch, true);
    }

    public static void setFirstLaunchFalse(Context context)
    {
        setPreferenceString(context, R.string.pref_first_launch, Boolean.FALSE.toString());
    }

    /**
     * The read that every getter goes through. SharedPreferences.getString returns defValue for an
     * absent key and would throw ClassCastException for a non-string value, which cannot occur for
     * keys written through this class.
     */
    private static String getPreferenceString(Context context, int resourceId, String defValue)
    {
        SharedPreferences prefs = context.getSharedPreferences(PowerOnePreferences.PREFS_NAME, Activity.MODE_PRIVATE);
        // Key names are resolved from resources, so changing that resource's text changes which
        // stored entry is read or written.
        String name = context.getResources().getString(resourceId);
        return prefs.getString(name, defValue);
    }

    private static int getPreferenceInt(Context context, int resourceId, int defValue)
    {
        int val;

        // The default is passed as text so that an absent key goes through the same parse:
        // defValue 2 becomes "2" and parses back to 2.
        String s = getPreferenceString(context, resourceId, "" + defValue);

        try
        {
            // A stored "12" gives 12, while "12.5" or "abc" throws NumberFormatException and falls
            // through to the catch.
            val = Integer.parseInt(s);
        }
        catch (NumberFormatException nex)
        {
            Log.d(TAG, "Failed to parse integer preference " + resourceId + "=" + s, nex);

            // Unparseable text never reaches the caller, but the stored entry is left as it is, so
            // each later read takes this path again.
            val = defValue;
        }

        return val;
    }

    private static long getPreferenceLong(Context context, int resourceId, long defValue)
    {
        long val;

        // Same scheme as getPreferenceInt but uses Long.parseLong, so values beyond int range,
        // such as 5000000000, parse correctly.
        String s = getPreferenceString(context, resourceId, "" + defValue);

        try
        {
            val = Long.parseLong(s);
        }
        catch (NumberFormatException nex)
        {
            Log.d(TAG, "Failed to parse integer preference " + resourceId + "=" + s, nex);

            val = defValue;
        }

        return val;
    }

    private static boolean getPreferenceBoolean(Context context, int resourceId, boolean defValue)
    {
        String s = getPreferenceString(context, resourceId, Boolean.toString(defValue));
        // parseBoolean returns true only for "true", ignoring case, so any other stored text such
        // as "yes" gives false even when defValue is true. A missing key yields
        // Boolean.toString(defValue), which keeps the default.
        return Boolean.parseBoolean(s);
    }

    private static void setPreferenceString(Context context, int resourceId, String val)
    {
        SharedPreferences prefs = context.getSharedPreferences(PowerOnePreferences.PREFS_NAME, Activity.MODE_PRIVATE);
        String name = context.getResources().getString(resourceId);

        // commit writes synchronously and returns only after the value is saved, so a read made
        // right after this call sees the new value.
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(name, val);
        prefsEditor.commit();
    }

    /**
     * Logs every stored key and value at debug level under the tag PREFERENCE; it only reads and
     * changes nothing.
     */
    public static void test(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PowerOnePreferences.PREFS_NAME, Activity.MODE_PRIVATE);

        Map<String, ?> all = prefs.getAll();
        Set<String> keys = all.keySet();

        for (String key : keys)
            Log.d("PREFERENCE", key + "=" + all.get(key));
    }
}
