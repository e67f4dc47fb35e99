/*
 * Holds one parsed template: an ordered list of rows built from compiled JSON, a lookup of rows by
 * variable name, validation expressions, and format, angle and calendar overrides. The constructor
 * reads settings before rows, because onEnter lists found in settings are attached to rows as the
 * rows are parsed. restoreSavedValues later fills in saved values and known flags, then derives
 * overrides from specially named rows. calculateTemplate runs the validations, then repeatedly
 * solves rows whose dependencies are known, sending the engine an expression string that carries
 * the needed values as ::name=value pairs. Value and known-flag changes made through the
 * package-level setters are written to DatabaseHelper, keyed by item id and variable name.
 */
package com.aldabex.powerone.templates;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.aldabex.powerone.database.DatabaseHelper;
import com.aldabex.powerone.engine.Engine;
import com.aldabex.powerone.utils.GlobalVariableUtils;
import com.aldabex.powerone.utils.TemplateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateData implements Parcelable {
    private static final String TAG = "TemplateData";

    public enum ListTableMode {
        Default,
        Real,
        Fraction,
        Complex,
        Integer,
        Measurement
    }

    /**
     * Ordinals differ from the numeric codes used for subtypes; listNumModeToInt and
     * listNumModeFromInt convert between them, e.g. Complex is ordinal 4 but code 300.
     */
    public enum ListNumMode {
        Date,
        Default,
        Real,
        Fraction,
        Complex,
        Integer,
        Measurement,
        Science,
        Engineering
    }

    /**
     * Ordinals line up with the codes in listDecSettingFromInt: Default is 0, Float is 1, then
     * Setting0 through Setting10 are 2 through 12.
     */
    public enum ListDecSetting {
        Default,
        Float,
        Setting0,
        Setting1,
        Setting2,
        Setting3,
        Setting4,
        Setting5,
        Setting6,
        Setting7,
        Setting8,
        Setting9,
        Setting10
    }

    public enum ListFracMode {
        Default,
        ModeX,
        ModeXX,
        ModeXXX,
        ModeXXXX,
        Mode2,
        Mode4,
        Mode8,
        Mode16,
        Mode32,
        Mode64,
        Mode10,
        Mode100,
        Mode1000
    }

    public enum ListIntMode {
        Default,
        Decimal,
        Octal,
        Hex,
        Binary
    }

    public enum ListMeasMode {
        Default,
        F2,
        F4,
        F8,
        F16,
        F32,
        F64,
        MFloat,
        M0,
        M1,
        M2,
        M3,
        M4,
        M5,
        M6,
        M7,
        M8,
        M9,
        M10
    }

    /**
     * The ordinal, 0 for Degrees and 1 for Radians, is both the value expected in a trigMode row
     * and the mode number passed to Engine.Solve.
     */
    public enum ListTrigMode {
        Degrees,
        Radians
    }

    /**
     * As with ListTrigMode, a calMode row value from 0 through 3 selects the constant with that
     * ordinal, and the ordinal is what Engine.Solve receives.
     */
    public enum ListCalMode {
        ModeActual,
        Mode30360,
        ModeActual360,
        ModeActual365
    }

    /**
     * Variable names of rows that setFormatOverrides inspects; only the decSetting, trigMode and
     * calMode rows actually change an override there.
     */
    private static final String TABLEMODE_NAME = "tableMode";
    private static final String NUMMODE_NAME = "numMode";
    private static final String DECSETTING_NAME = "decSetting";
    private static final String FRACMODE_NAME = "fracMode";
    private static final String INTMODE_NAME = "intMode";
    private static final String MEASMODE_NAME = "measMode";
    private static final String NUMALL_NAME = "numAll";
    public static final String TRIGMODE_NAME = "trigMode";
    public static final String CALMODE_NAME = "calMode";

    /**
     * Overrides start at Default, Degrees and the actual-day calendar. They change only through
     * settings in the compiled source, special rows in setFormatOverrides, or a Parcel.
     */
    private ListTableMode _tableModeOverride = ListTableMode.Default;
    private ListNumMode _numModeOverride = ListNumMode.Default;
    private ListDecSetting _decSettingOverride = ListDecSetting.Default;
    private ListFracMode _fracModeOverride = ListFracMode.Default;
    private ListIntMode _intModeOverride = ListIntMode.Default;
    private ListMeasMode _measModeOverride = ListMeasMode.Default;
    private ListTrigMode _angleModeOverride = ListTrigMode.Degrees;
    private ListCalMode _calendarModeOverride = ListCalMode.ModeActual;
    /**
     * Set only by a useUnits setting, and passed to every Engine.Solve call.
     */
    private boolean _useUnits = false;

    /**
     * Rows in template order; the index handed to each TemplateRow is its position here.
     */
    private List<TemplateRow> _rows;
    /**
     * Built from _rows. Rows with an empty name are left out, and when two rows share a name the
     * later one wins.
     */
    private Map<String, TemplateRow> _rowMap;
    /**
     * Validation expressions from the compiled source. The list stays null when there are none,
     * which validateTemplate treats as passing.
     */
    private List<String> _validations;
    private int _index;

    public static final Parcelable.Creator<TemplateData> CREATOR = new Parcelable.Creator<TemplateData>()  {
        @Override
        public TemplateData createFromParcel(Parcel in) {
            return new TemplateData(in);
        }

        @Override
        public TemplateData[] newArray(int size) {
            return new TemplateData[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them: eight enum ordinals, a byte
     * flag, the row array, then the map size, keys and rows of _rowMap.
     */
    public TemplateData(Parcel in) {
        _tableModeOverride = ListTableMode.values()[in.readInt()];
        _numModeOverride = ListNumMode.values()[in.readInt()];
        _decSettingOverride = ListDecSetting.values()[in.readInt()];
        _fracModeOverride = ListFracMode.values()[in.readInt()];
        _intModeOverride = ListIntMode.values()[in.readInt()];
        _measModeOverride = ListMeasMode.values()[in.readInt()];
        _angleModeOverride = ListTrigMode.values()[in.readInt()];
        _calendarModeOverride = ListCalMode.values()[in.readInt()];
        _useUnits = in.readByte() == 1;

        Parcelable[] rows = in.readParcelableArray(TemplateRow.class.getClassLoader());
        _rows = new ArrayList<>(rows.length);
        for (Parcelable row : rows) {
            _rows.add((TemplateRow) row);
        }

        int mapSize = in.readInt();
        String[] keys = new String[mapSize];
        in.readStringArray(keys);
        Parcelable[] vals = in.readParcelableArray(TemplateRow.class.getClassLoader());
        _rowMap = new HashMap<>(mapSize);
        for (int i=0; i<mapSize; i++)
            _rowMap.put(keys[i], (TemplateRow)vals[i]);
    }

    /**
     * Parses the compiler output, a JSON array whose element 0 holds row objects, element 1
     * validation strings and element 2 setting strings.
     */
    public TemplateData(String compiledSource) {
        try {
            List<String> onEnterList = new ArrayList<>();
            JSONArray compiled = new JSONArray(compiledSource);

            // Settings are read first because the onEnter lists they collect must exist before
            // parseRows attaches them to rows.
            JSONArray settings = compiled.getJSONArray(2);
            getSettings(settings, onEnterList);

            JSONArray items = compiled.getJSONArray(0);
            _rows = parseRows(items, onEnterList);
            _rowMap = buildRowMap(_rows);

            JSONArray values = compiled.getJSONArray(1);
            getValues(values);
        } catch (JSONException jex) {
            // A parse failure is only logged. Fields set before the failing step keep their
            // values, later ones stay unset, and getRows falls back to an empty list if _rows was
            // never assigned.
            Log.e(TAG, "Failed to parse the template compiler result", jex);
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            for (TemplateRow row : _rows)
                Log.d(TAG, row.toString());
        }
    }

    /**
     * Derives overrides from the current values of specially named rows, so it must run after
     * saved values are restored; restoreSavedValues calls it last for that reason.
     */
    public void setFormatOverrides() {
        // With fewer than two rows, no override is touched.
        if (_rows == null || _rows.size() < 2)
            return;

        for (TemplateRow row : _rows) {
            if (row.getVariable().equals(NUMMODE_NAME)) {
            } else if (row.getVariable().equals(TABLEMODE_NAME)) {
            } else if (row.getVariable().equals(DECSETTING_NAME)) {
                // An empty value falls back to the row default and then to "0", so an unset
                // decSetting row yields Default.
                String curValue = getValueOrDefault(row);
                _decSettingOverride = listDecSettingFromString(curValue);

                Log.v(TAG, "Overriding decimal setting: " + _decSettingOverride + " (" + row.getCurValue() + ")");
            } else if (row.getVariable().equals(FRACMODE_NAME)) {
            } else if (row.getVariable().equals(INTMODE_NAME)) {
            } else if (row.getVariable().equals(MEASMODE_NAME)) {
            } else if (row.getVariable().equals(NUMALL_NAME)) {
            } else if (row.getVariable().equals(TRIGMODE_NAME)) {
                String curValue = getValueOrDefault(row);
                // A value of "1" selects Radians; anything else, including text that does not
                // parse, selects Degrees.
                _angleModeOverride = getTrigMode(curValue);
            } else if (row.getVariable().equals(CALMODE_NAME)) {
                String curValue = getValueOrDefault(row);
                // Values 1, 2 and 3 select 30/360, actual/360 and actual/365; any other value
                // selects actual.
                _calendarModeOverride = getCalendarMode(curValue);
            }
        }
    }

    /**
     * Gives the row's current value, else its default, else "0". For example, a current value of
     * "" with a default of "2" gives "2".
     */
    private String getValueOrDefault(TemplateRow row) {
        String value = row.getCurValue();

        if (value == null || value.length() == 0) {
            value = row.getDefaultValue();
        }

        // Still nothing?
        if (value == null || value.length() == 0) {
            value = "0";
        }

        return value;
    }

    /**
     * A parse failure leaves modeValue at 0, the Degrees ordinal, so bad text yields Degrees
     * rather than an exception.
     */
    private ListTrigMode getTrigMode(String curValue) {
        int modeValue = 0;

        try {
            modeValue = Integer.parseInt(curValue);
        } catch (NumberFormatException nfex) {
            Log.e(TAG, "Error getting calendar mode", nfex);
        }

        return
            modeValue == ListTrigMode.Degrees.ordinal() ? ListTrigMode.Degrees :
            modeValue == ListTrigMode.Radians.ordinal() ? ListTrigMode.Radians : ListTrigMode.Degrees;

    }

    /**
     * As in getTrigMode, unparsable text counts as 0 and yields ModeActual; e.g. "2" matches the
     * ordinal of ModeActual360.
     */
    private ListCalMode getCalendarMode(String curValue) {
        int modeValue = 0;

        try {
            modeValue = Integer.parseInt(curValue);
        } catch (NumberFormatException nfex) {
            Log.e(TAG, "Error getting calendar mode", nfex);
        }

        Log.v(TAG, "Change calendar mode: " + modeValue);
        return
            modeValue == ListCalMode.ModeActual.ordinal() ? ListCalMode.ModeActual :
            modeValue == ListCalMode.Mode30360.ordinal() ? ListCalMode.Mode30360 :
            modeValue == ListCalMode.ModeActual360.ordinal() ? ListCalMode.ModeActual360 :
            modeValue == ListCalMode.ModeActual365.ordinal() ? ListCalMode.ModeActual365 : ListCalMode.ModeActual;
    }

    public int getIndex() {
        return _index;
    }

    public ListTableMode getTableModeOverride() {
        return _tableModeOverride;
    }

    public ListNumMode getNumModeOverride() {
        return _numModeOverride;
    }

    public ListDecSetting getDecSettingOverride() {
        return _decSettingOverride;
    }

    public ListFracMode getFracModeOverride() {
        return _fracModeOverride;
    }

    public ListIntMode getIntModeOverride() {
        return _intModeOverride;
    }

    public ListMeasMode getMeasModeOverride() {
        return _measModeOverride;
    }

    public ListTrigMode getAngleModeOverride() {
        return _angleModeOverride;
    }

    public ListCalMode getCalendarModeOverride() {
        return _calendarModeOverride;
    }

    public boolean useUnits() {
        return _useUnits;
    }

    /**
     * Looks the name up in _rowMap, so for duplicate names it returns the last such row, and an
     * empty name gives null.
     */
    public TemplateRow getRowByVariableName(String variableName) {
        return _rowMap.get(variableName);
    }

    /**
     * Never returns null. When rows were never built, the caller gets a new empty list that is not
     * kept.
     */
    public List<TemplateRow> getRows() {
        return _rows == null ? new ArrayList<TemplateRow>() : _rows;
    }

    private Map<String, TemplateRow> buildRowMap(List<TemplateRow> rows) {
        Map<String, TemplateRow> rowMap = new HashMap<>(rows.size());

        for (TemplateRow row : rows) {
            String variable = row.getVariable();
            if (variable != null && variable.length() > 0)
                rowMap.put(variable, row);
        }

        return rowMap;
    }

    /**
     * Builds one TemplateRow per JSON object from short keys, and missing keys take the defaults
     * shown. Label and list text go through both restoreUnsafeJsonChars and
     * replaceSourceCharacters, while the default value and formula get only the first.
     */
    private List<TemplateRow> parseRows(JSONArray items, List<String> onEnterList) throws JSONException {
        Log.v(TAG, "Getting items: " + items.length());
        List<TemplateRow> rows = new ArrayList<>(items.length());

        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            String variable = getStringValue(item, "va", "", false, false);
            String label = getStringValue(item, "la", "", true, true);
            boolean editable = getBooleanValue(item, "ed", true);
            String contentType = getStringValue(item, "ct", "", false, false);
            // A missing "st" defaults to 99, which the step below turns into 101, so an explicit
            // 99 behaves the same as a missing key.
            int subType = getIntValue(item, "st", 99);
            String defaultValue = getStringValue(item, "dv", "", true, false);
            String listString = getStringValue(item, "li", "", true, true);
            int numColumns = getIntValue(item, "nc", 0);
            String formula = getStringValue(item, "fo", "", true, false);
            boolean showCalc = getBooleanValue(item, "sc", true);
            String chain = getStringValue(item, "ch", "", false, false);
            boolean noClear = getBooleanValue(item, "noc", false);
            boolean noEmail = getBooleanValue(item, "noe", false);

            // A missing "st" becomes 101. The hundreds then give the subtype and the remainder
            // gives the precision, so 101 gives subtype 100 with precision 1, and 204 gives
            // subtype 200 with precision 4.
            if (subType == 99)
                subType = 101;

            int precision = subType % 100;
            subType = subType - precision;

            // Dependencies come from the formula as reported by the engine, minus the row's own
            // variable.
            List<String> dependencies = getDependencies(formula, variable);
            Log.v(TAG, "onEnterList: " + onEnterList.size());
            List<String> onEnter = new ArrayList<>();
            // A row picks up an onEnter list only when its name follows a comma in that list and
            // is followed by a comma or the end. In "x,y,z" the row y matches, but yy does not
            // match ",y", and in "a,bc,b" the row b matches. The first name carries no leading
            // comma, so it is not matched here. Only the first matching element is used.
            if (variable.length() > 0) {
                for (String elem : onEnterList) {
                    // Builds the ",name" pattern that is searched for in each list.
                    String varStr = String.format(",%s", variable);

                    if ((elem + ",").contains(varStr + ",")) {
                        // The whole list is kept, first name included, so get(0) later names the
                        // row that updateTemplateRowsAfterUserInput recomputes.
                        String[] vars = elem.split(",");

                        for (String var : vars) {
                            onEnter.add(var.trim());
                        }

                        break;
                    }
                }
            }

            // The three empty strings and the false fill TemplateRow constructor slots that
            // parsing does not supply; precision and subType are the split values from above.
            TemplateRow row = new TemplateRow(variable, label, editable, contentType, precision, defaultValue,
                    listString, numColumns, formula, showCalc, chain, "", "", "", index, subType, false, noClear,
                    noEmail, dependencies, onEnter);
            rows.add(row);
        }

        return rows;
    }

    /**
     * Asks the Engine singleton for the names used in the formula, returned as one "::"-separated
     * string; e.g. "a::b::c" for row c gives [a, b]. An empty formula gives an empty list without
     * calling the engine.
     */
    private List<String> getDependencies(String formula, String variableNameToRemove) {
        List<String> dependencies = new ArrayList<>();
        if (formula.length() > 0) {
            Engine engine = Engine.getInstance();
            String[] deps = engine.GetVars(formula).split("::");
            for (String dep : deps) {
                if (!dep.equals(variableNameToRemove))
                    dependencies.add(dep);
            }
        }

        return dependencies;
    }

    /**
     * Returns defaultValue when the key is absent. Otherwise it restores escaped characters first
     * and then, if asked, replaces source characters, so the two steps always run in that order.
     */
    private String getStringValue(JSONObject jobject, String key, String defaultValue, boolean restoreUnsafe, boolean replaceCharacters) throws JSONException {
        String value = defaultValue;

        if (jobject.has(key)) {
            String jvalue = jobject.getString(key);

            if (restoreUnsafe)
                jvalue = Template.restoreUnsafeJsonChars(jvalue);

            if (replaceCharacters)
                jvalue = Template.replaceSourceCharacters(jvalue, true);

            value = jvalue;
        }

        return value;
    }

    /**
     * The value is read as a string and then parsed, so a value that is not an integer string
     * makes Integer.parseInt throw NumberFormatException.
     */
    private int getIntValue(JSONObject jobject, String key, int defaultValue) throws JSONException {
        int value = defaultValue;

        if (jobject.has(key)) {
            String jvalue = jobject.getString(key);

            if (jvalue != null)
                value = Integer.parseInt(jvalue);
        }

        return value;
    }

    /**
     * Any nonzero integer counts as true, and a missing key uses the default as 1 or 0; e.g. an
     * absent "sc" gives true.
     */
    private boolean getBooleanValue(JSONObject jobject, String key, boolean defaultValue) throws JSONException {
        int ival = getIntValue(jobject, key, defaultValue ? 1 : 0);

        return ival != 0;
    }

    /**
     * Each entry becomes a validation expression. An entry that cannot be read is logged and
     * skipped, and the rest are still added.
     */
    private void getValues(JSONArray values) {
        Log.v(TAG, "Getting values: " + values.length());

        for (int index=0; index<values.length(); index++) {
            try {
                String oneValue = values.getString(index);
                oneValue = Template.restoreUnsafeJsonChars(oneValue);
                addValidation(oneValue);
            } catch (JSONException jex) {
                Log.e(TAG, "Failed to get value", jex);
            }
        }
    }

    private void addValidation(String oneValue) {
        if (_validations == null)
            _validations = new ArrayList<>();
        _validations.add(oneValue);
    }

    /**
     * Each string is applied in turn, so later settings overwrite earlier ones; e.g. "degrees"
     * followed by "radians" ends in Radians.
     */
    private void getSettings(JSONArray settings, List<String> onEnterList) throws JSONException {
        Log.v(TAG, "Getting settings: " + settings.length());

        for (int index=0; index<settings.length(); index++) {
            String setting = settings.getString(index);
            Log.v(TAG, "Setting: " + setting);
            updateSetting(setting, onEnterList);
        }
    }

    private void updateSetting(String setting, List<String> onEnterList) {
        // Setting names are matched without regard to case.
        if (setting.equalsIgnoreCase("degrees")) {
            _angleModeOverride = ListTrigMode.Degrees;
        } else if (setting.equalsIgnoreCase("radians")) {
            _angleModeOverride = ListTrigMode.Radians;
        } else if (setting.equalsIgnoreCase("calActual")) {
            _calendarModeOverride = ListCalMode.ModeActual;
        } else if (setting.equalsIgnoreCase("cal30360")) {
            _calendarModeOverride = ListCalMode.Mode30360;
        } else if (setting.equalsIgnoreCase("calActual360")) {
            _calendarModeOverride = ListCalMode.ModeActual360;
        } else if (setting.equalsIgnoreCase("calActual365")) {
            _calendarModeOverride = ListCalMode.ModeActual365;
        } else if (setting.equalsIgnoreCase("useUnits")) {
            _useUnits = true;
        } else {
            // Anything else is checked for an onEnter: prefix. The trimmed length must exceed 8,
            // so at least one character follows the colon. For "onEnter: a,b,c" the list "a,b,c"
            // is added.
            if (setting.trim().length() > 8) {
                String settingName = setting.trim().substring(0, 8).toLowerCase(Locale.US);

                if (setting.length() > 8) {
                    if (settingName.equalsIgnoreCase("onenter:")) {
                        onEnterList.add(setting.substring(8).trim());
                    }
                }
            }
        }
    }

    /**
     * Returns true only when a DatabaseHelper instance exists and every gv_ dependency of every
     * row has a stored value; the labeled break stops at the first missing one. With no gv_
     * dependencies, it returns true whenever the database exists.
     */
    public boolean loadGlobalData() {
        boolean loadComplete = false;
        DatabaseHelper db = DatabaseHelper.getInstance(null);

        if (db != null) {
            loadComplete = true;

            // Search the templates for global variables
            search:
            for (TemplateRow row : _rows) {
                for (String dependency : row.getDependencies()) {
                    if (dependency.startsWith("gv_")) {
                        String value = db.getGlobalVariable(dependency);
                        if (value == null) {
                            loadComplete = false;
                            break search;
                        }
                    }
                }
            }
        }

        return loadComplete;
    }

    /**
     * With both arguments null, only the overrides are recomputed. Otherwise each row takes its
     * flag and value when its variable name is a key, and the overrides are derived afterwards
     * from the restored values.
     */
    public void restoreSavedValues(JSONObject knownFlags, JSONObject values) {
        if (knownFlags == null && values == null) {
            setFormatOverrides();
        } else {
            for (TemplateRow row : getRows()) {
                updateKnownFlag(row, knownFlags);
                updateItemVal(row, values);
            }

            setFormatOverrides();
        }
    }

    /**
     * The flag is stored as a string: "0" means unknown and any other text means known.
     */
    private void updateKnownFlag(TemplateRow row, JSONObject knownFlags) {
        try {
            if (knownFlags != null && knownFlags.has(row.getVariable())) {
                String knownIntValue = knownFlags.getString(row.getVariable());
                row.setKnown(!knownIntValue.equals("0"));
            }
        } catch (JSONException jex) {
            Log.e(TAG, "Failed to get known value", jex);
        }
    }

    /**
     * Sets the value on the row directly, so unlike setCurValue nothing is written back to the
     * database.
     */
    private void updateItemVal(TemplateRow row, JSONObject values) {
        try {
            if (values != null && values.has(row.getVariable())) {
                String curValue = values.getString(row.getVariable());
                row.setCurValue(curValue);
            }
        } catch (JSONException jex) {
            Log.e(TAG, "Failed to get item value", jex);
        }
    }

    /**
     * Runs all validations first and computes nothing if any of them fails. Otherwise it clears
     * every computed flag and sweeps the rows repeatedly, solving each computable row whose
     * dependencies are all known. Values ripple forward as newly solved rows become known. The
     * loop ends after a sweep that solves nothing, or at the first solve error.
     */
    void calculateTemplate(Context context, Engine engine, String itemId, TemplateRow selectedRow, List<String> errors) {
        if (_rows == null)
            return;

        if (validateTemplate(context, engine, errors)) {
            for (TemplateRow row : _rows)
                row.setComputed(false);

            boolean didCalc;
            do {
                didCalc = false;
                for (TemplateRow row : _rows) {
                    Log.v(TAG, "Row " + row.getVariable() + " is computable: " + row.isComputable() + "(known: " + row.isKnown() + ")");
                    if (row.isComputable()) {
                        Log.d(TAG, "Calculating row with variable name " + row.getVariable());
                        boolean dependenciesKnown = true;
                        for (String dependencyName : row.getDependencies()) {
                            // A dependency with no matching row, such as a global gv_ name, counts
                            // as known and does not block the row.
                            boolean dependencyKnown = true;
                            // Only the first row with the dependency's name is consulted.
                            for (TemplateRow rowDep : _rows) {
                                if (rowDep.getVariable().equals(dependencyName)) {
                                    dependencyKnown = rowDep.isKnown();
                                    break;
                                }
                            }

                            Log.d(TAG, "Dependency '" + dependencyName + "' known: " + dependencyKnown);
                            if (!dependencyKnown) {
                                dependenciesKnown = false;
                                break;
                            }
                        }
                        Log.v(TAG, "All dependencies known: " + dependenciesKnown);

                        // A row with an unknown dependency is left for a later sweep, by which
                        // time that dependency may have been solved.
                        if (dependenciesKnown) {
                            boolean result = calculateRow(context, engine, itemId, row, errors);
                            Log.d(TAG, "Calculate succeeded: " + true);
                            if (!result) {
                                // There was an error
                                didCalc = false;
                                // Leaving didCalc false here ends the do-while, even if earlier
                                // rows in this sweep were solved; the error text is already in
                                // errors.
                                break;
                            }

                            row.setKnown(true);
                            // Setting didCalc makes the do-while run another sweep, so rows
                            // waiting on this one get their turn.
                            didCalc = true;
                        }
                        Log.d(TAG, "didCalc: " + didCalc);
                    }
                }
            } while(didCalc);
        }
    }

    /**
     * Evaluates every validation without stopping at the first failure, so errors collects all
     * messages. Each expression is built under the name Validation with its own dependency values.
     */
    private boolean validateTemplate(Context context, Engine engine, List<String> errors) {
        boolean passed = true;

        if (_validations != null) {
            boolean foundError = false;
            for (String validation : _validations) {
                String expression = buildSolvableExpression(context, validation, "Validation", getDependencies(validation, "Validation"));
                String result = engine.Solve(expression, getTrigMode(), getCalMode(), useUnits());
                // Quotes and spaces are removed at both ends before the error check, so the stored
                // message is the bare text.
                result = stripQuotesAndWhiteSpace(result);
                if (engine.isError(expression, result)) {
                    errors.add(result);
                    foundError = true;
                }
            }

            if (foundError)
                passed = false;
        }

        return passed;
    }

    /**
     * Removes only double quotes and plain spaces, not tabs, from both ends; e.g. "Bad input" in
     * quotes followed by a space comes back as Bad input.
     */
    private String stripQuotesAndWhiteSpace(String value) {
        while (value.startsWith("\"") || value.startsWith(" "))
            value = value.substring(1);

        while (value.endsWith("\"") || value.endsWith(" "))
            value = value.substring(0, value.length()-1);

        return value;
    }

    /**
     * Writes to the row and the database only when the value changes. The row's current value must
     * not be null, because equals is called on it.
     */
    void setCurValue(String itemId, TemplateRow row, String value) {
        if (!row.getCurValue().equals(value)) {
            row.setCurValue(value);
            DatabaseHelper.getInstance(null).storeItemValue(itemId, row.getVariable(), value);
        }
    }

    /**
     * After changing the index, it stores the row's current value, keyed by item id and variable
     * name.
     */
    void setListSelectedIndex(String itemId, TemplateRow row, int selectedIndex) {
        if (row.getListSelectedIndex() != selectedIndex) {
            row.setListSelectedIndex(selectedIndex);
            DatabaseHelper.getInstance(null).storeItemValue(itemId, row.getVariable(), row.getCurValue());
        }
    }

    /**
     * Persists the flag only when it changes, so repeated calls do not touch the database.
     */
    void setKnownFlag(String itemId, TemplateRow row, boolean known) {
        if (row.isKnown() != known) {
            row.setKnown(known);
            DatabaseHelper.getInstance(null).storeItemKnown(itemId, row.getVariable(), known);
        }
    }

    /**
     * Every row whose name equals a dependency is marked known and persisted; dependencies with no
     * matching row are ignored.
     */
    void setDependenciesKnown(String itemId, TemplateRow row) {
        for (String dependency : row.getDependencies()) {
            for (TemplateRow rowDep : _rows) {
                if (rowDep.getVariable().equals(dependency))
                    setKnownFlag(itemId, rowDep, true);
            }
        }
    }

    /**
     * Solves the row with its own formula; the private overload handles storing and chaining.
     */
    public boolean calculateRow(Context context, Engine engine, String itemId, TemplateRow row, List<String> errors) {
        return calculateRow(context, engine, itemId, row, row.getFormula(), errors);
    }

    /**
     * Builds the expression and solves it with the current angle and calendar ordinals and the
     * units flag. On success it stores the value and marks the row known and computed; on failure
     * it adds the error text to errors. Returns true when this row succeeded.
     */
    private boolean calculateRow(Context context, Engine engine, String itemId, TemplateRow row, String expression, List<String> errors) {
        boolean isError;
        String expressionWithAllValues = buildSolvableExpression(context, row, expression);
        Log.d(TAG, "Solving: " + expressionWithAllValues + " for " + row.getVariable());

        String resultString = engine.Solve(expressionWithAllValues, getTrigMode(), getCalMode(), useUnits());
        isError = engine.isError(resultString);
        if (isError) {
            errors.add(resultString);
        } else {
            Log.d(TAG, "Result: " + resultString);
            setCurValue(itemId, row, resultString);
            setKnownFlag(itemId, row, true);
            row.setComputed(true);
        }

        // A chained row is solved right after this one, but only if it has not been computed in
        // this pass. Because this row is already marked computed, a chain that leads back to it
        // stops there. A failure in the chained row adds to errors but does not change this
        // method's result.
        if (!isError && row.hasChain()) {
            for (TemplateRow rowDep : _rows) {
                if (!rowDep.isComputed() && rowDep.getVariable().equals(row.getChain())) {
                    Log.d(TAG, "Chaining to " + rowDep.getVariable() + " from " + row.getVariable());
                    boolean chainError = !calculateRow(context, engine, itemId, rowDep, errors);
                    if (!chainError)
                        rowDep.setKnown(true);

                    break;
                }
            }
        }

        return !isError;
    }

    /**
     * When the expression is the row's own formula, only its dependency values are sent; for any
     * other expression, as in the onEnter case, every row's value is sent. The row's own
     * name=value pair is appended last.
     */
    private String buildSolvableExpression(Context context, TemplateRow row, String expression) {
        List<String> dependencies = row.getFormula().equals(expression) ? row.getDependencies() : null;
        String buildExpression = buildSolvableExpression(context, expression, row.getVariable(), dependencies);
        String value = getRowValueForExpression(row, null);

        return buildExpression + value;
    }

    /**
     * Builds "expression::name" followed by "::var=value" pairs. For example, formula a+b for row
     * c with dependencies [a, b] gives a+b::c::a=1::b=2 when the formula values of a and b are 1
     * and 2.
     */
    private String buildSolvableExpression(Context context, String expression, String variableName, List<String> dependencies) {
        StringBuilder sbExpression = new StringBuilder();
        sbExpression.append(expression);
        sbExpression.append("::").append(variableName);
        int headerLength = sbExpression.length();

        if (dependencies != null) {
            // For each dependency every row is scanned, so a row appears once for each dependency
            // naming it or its decplaces alias.
            for (String dependency : dependencies) {
                for (TemplateRow rowDep : _rows) {
                    sbExpression.append(getRowValueForExpression(rowDep, dependency));
                }
            }
        } else {
            // A null dependency list sends the value of every row.
            for (TemplateRow rowDep : _rows) {
                sbExpression.append("::").append(rowDep.getVariable()).append("=").append(rowDep.getCurrentValueForFormula());
            }
        }

        appendGlobalsIfNecessary(context, expression, sbExpression);

        // If nothing was appended, the assignment x=1 is added, so the expression always carries
        // at least one assignment.
        if (sbExpression.length() == headerLength)
            sbExpression.append("::x=1");

        return sbExpression.toString();
    }

    /**
     * Gives "::name=value" when dependency is null or the row's name, "::namedecplaces=n" when
     * dependency is the row's name plus decplaces, and an empty string otherwise. n is
     * getPrecision minus 2, in line with listDecSettingFromInt, where 2 is Setting0; e.g. row c
     * with precision 4 gives ::cdecplaces=2.
     */
    private String getRowValueForExpression(TemplateRow row, String dependency) {
        String decimalPlacesName = row.getVariable() + "decplaces";
        StringBuilder sb = new StringBuilder();

        if (row.getVariable().equals(dependency) || dependency == null) {
            sb.append("::").append(row.getVariable()).append("=").append(row.getCurrentValueForFormula());
        } else if (decimalPlacesName.equals(dependency)) {
            sb.append("::").append(decimalPlacesName).append("=").append(getPrecision(row) - 2);
        }

        return sb.toString();
    }

    /**
     * Globals are added only if the expression mentions gv_. An expression naming
     * gv_CurrExRatesDate gets just that date, in single quotes, and no other globals; any other
     * gv_ expression gets the full parameter string.
     */
    private void appendGlobalsIfNecessary(Context context, String expression, StringBuilder sbExpression) {
        if (expression.contains("gv_")) {
            GlobalVariableUtils globals = GlobalVariableUtils.getInstance(context);

            if (expression.contains("gv_CurrExRatesDate")) {
                sbExpression.append("::gv_CurrExRatesDate=").append("'").append(globals.getLastUpdateDate()).append("'");
            } else {
                sbExpression.append(globals.getGlobalVariablesAsParameterString());
            }
        }
    }

    /**
     * The decSetting override replaces the row's own precision only in Real, Science, Engineering
     * and Complex modes; e.g. a Fraction row with code 200 keeps its own precision.
     */
    private int getPrecision(TemplateRow row) {
        int rowPrecision = row.getPrecision();

        int curNumberMode = getNumberMode(row);
        boolean isNumberCalc = curNumberMode == listNumModeToInt(ListNumMode.Real) || curNumberMode == listNumModeToInt(ListNumMode.Science) ||
                curNumberMode == listNumModeToInt(ListNumMode.Engineering) || curNumberMode == listNumModeToInt(ListNumMode.Complex);
        if (isNumberCalc && _decSettingOverride != ListDecSetting.Default) {
            rowPrecision = TemplateUtils.listDecSettingToInt(_decSettingOverride);
        }

        return rowPrecision;
    }

    /**
     * Date columns give 0, and table columns keep their own subtype code. Other columns take the
     * numMode override's code when it is not Default. Codes are the hundreds from parseRows, e.g.
     * 100 for Real.
     */
    private int getNumberMode(TemplateRow row) {
        int curNumberMode;

        if (row.getColumnType() == TemplateRow.ColumnType.Date) {
            curNumberMode = 0;
        } else {
            curNumberMode = row.getSubType();
            if (row.getColumnType() != TemplateRow.ColumnType.Table && _numModeOverride != ListNumMode.Default)
                curNumberMode = listNumModeToInt(_numModeOverride);
        }

        return curNumberMode;
    }

    /**
     * Gives the angle ordinal that is passed to Engine.Solve as the trig mode.
     */
    private int getTrigMode() {
        Log.v(TAG, "TRIGMODE: " + _calendarModeOverride.ordinal());
        return _angleModeOverride.ordinal();
    }

    private int getCalMode() {
        Log.v(TAG, "CALMODE: " + _calendarModeOverride.ordinal());
        return _calendarModeOverride.ordinal();
    }

    /**
     * Uses the same precision rule as the decplaces value, so displayed and computed decimals
     * agree.
     */
    public String getFormattedRowValue(Context context, TemplateRow row) {
        Engine engine = Engine.getInstance();
        int precision = getPrecision(row);

        return row.getFormattedValue(context, engine, precision, true);
    }

    private void setAllCalculatedVariablesUnknown(String itemId) {
        setAllCalculatedVariablesKnown(itemId, false);
    }

    /**
     * Changes go through setKnownFlag and are persisted, unlike the computable variants below.
     */
    private void setAllCalculatedVariablesKnown(String itemId, boolean known) {
        for (TemplateRow row : _rows) {
            if (row.isCalculated())
                setKnownFlag(itemId, row, known);
        }
    }

    public void setAllComputableVariablesKnown() {
        setAllComputableVariablesKnown(true);
    }

    public void setAllComputableVariablesUnknown() {
        setAllComputableVariablesKnown(false);
    }

    /**
     * Changes the rows in memory only; nothing is stored.
     */
    private void setAllComputableVariablesKnown(boolean known) {
        for (TemplateRow row : _rows) {
            if (row.isComputable())
                row.setKnown(known);
        }
    }

    /**
     * A row with any gv_ dependency is marked unknown in memory only, so the next calculation can
     * recompute it.
     */
    public void setAllGlobalVariablesUnknown() {
        for (TemplateRow row : _rows) {
            for (String variable : row.getDependencies()) {
                if (variable.startsWith("gv_"))
                    row.setKnown(false);
            }
        }
    }

    private void setAllVariableUsersUnknown(String itemId, TemplateRow userRow) {
        setAllVariableUserKnownFlag(itemId, userRow, false);
    }

    /**
     * Targets every row whose dependency list names the given row's variable, and persists each
     * change.
     */
    private void setAllVariableUserKnownFlag(String itemId, TemplateRow userRow, boolean known) {
        String rowVariable = userRow.getVariable();

        for (TemplateRow row : _rows) {
            if (row.hasDependency(rowVariable))
                setKnownFlag(itemId, row, known);
        }
    }

    /**
     * Handles an edited row in priority order. Hidden dependencies make every calculated row
     * unknown. An onEnter list marks the edited row known and the other listed rows unknown, then
     * solves the list's first row with the edited row's formula. Otherwise, an already known row
     * makes its users unknown so they are recomputed. The edited row always ends known. E.g. for
     * list a,b,c edited at b, a and c become unknown, and a is solved from b's formula.
     */
    public void updateTemplateRowsAfterUserInput(Context context, String itemId, TemplateRow row) {
        if (row.hasHiddenDependencies()) {
            setAllCalculatedVariablesUnknown(itemId);
        } else if (row.hasOnEnterList()) {
            TemplateRow fromRow = rowFromVarName(row.getOnEnter().get(0));

            if (fromRow != null) {
                for (String variable : row.getOnEnter()) {
                    TemplateRow toRow = rowFromVarName(variable);

                    if (toRow != null) {
                        setKnownFlag(itemId, toRow, variable.equals(row.getVariable()));
                    }
                }

                // Errors from this solve are collected in a local list and then discarded.
                List<String> errors = new ArrayList<>();
                calculateRow(context, Engine.getInstance(), itemId, fromRow, row.getFormula(), errors);
            }
        } else if (row.isKnown()) {
            setAllVariableUsersUnknown(itemId, row);
        }

        setKnownFlag(itemId, row, true);
    }

    /**
     * A linear search that returns the first row with the name, or null.
     */
    private TemplateRow rowFromVarName(String varName) {
        TemplateRow result = null;

        for (TemplateRow curRow : _rows) {
            if (curRow.getVariable().equals(varName)) {
                result = curRow;
                break;
            }
        }

        return result;
    }

    /**
     * Also returns true for an empty row list.
     */
    public boolean allVarsUnknown() {
        boolean result = true;

        for (TemplateRow row : _rows) {
            if (row.isKnown()) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Unless forced, rows marked noClear keep their values. Each reset row takes its default and
     * becomes known when it is a date column or has a non-empty default; both changes are
     * persisted.
     */
    void resetToDefaults(String itemId, boolean force) {
        for (TemplateRow curRow : _rows) {
            if (!force) {
                if (curRow.isNoClear())
                    continue;
            }

            setCurValue(itemId, curRow, curRow.getDefaultValue());
            setKnownFlag(itemId, curRow, curRow.getColumnType() == TemplateRow.ColumnType.Date || curRow.getDefaultValue().length() > 0);
        }
    }

    public String getResultsForEmail(Context context) {
        StringBuilder sb = new StringBuilder();

        addHtmlResults(context, sb);

        return sb.toString();
    }

    /**
     * Builds one HTML paragraph. Separators add a line break, the listed value types add a bold
     * label and the formatted value, and rows marked noEmail or of any other type add nothing.
     */
    private void addHtmlResults(Context context, StringBuilder sb) {
        sb.append("<p>");

        for (TemplateRow row : _rows) {
            if (!row.isNoEmail()) {
                switch (row.getColumnType()) {
                    case Separator:
                        sb.append("<br/>");
                        break;
                    case Date:
                    case List:
                    case Number:
                    case Table:
                    case String:
                        sb.append(String.format("<b>%s:</b> %s<br/>", row.getLabel(), getFormattedRowValue(context, row)));
                        break;
                }
            }
        }

        sb.append("</p>");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order of the Parcel constructor, so changing one requires
     * changing the other.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_tableModeOverride.ordinal());
        dest.writeInt(_numModeOverride.ordinal());
        dest.writeInt(_decSettingOverride.ordinal());
        dest.writeInt(_fracModeOverride.ordinal());
        dest.writeInt(_intModeOverride.ordinal());
        dest.writeInt(_measModeOverride.ordinal());
        dest.writeInt(_angleModeOverride.ordinal());
        dest.writeInt(_calendarModeOverride.ordinal());
        dest.writeByte(_useUnits ? (byte)1 : (byte)0);

        dest.writeParcelableArray(_rows.toArray(new TemplateRow[_rows.size()]), 0);

        String[] keys = new String[_rowMap.size()];
        TemplateRow[] vals = new TemplateRow[_rowMap.size()];
        int index = 0;
        // Keys and rows are filled from a single keySet pass, so position i in both arrays belongs
        // to the same entry.
        for (String key : _rowMap.keySet()) {
            keys[index] = key;
            vals[index] = _rowMap.get(key);
            ++index;
        }
        // The size is written before the keys because the reader allocates the key array from it.
        dest.writeInt(_rowMap.size());
        // Must match readStringArray in the Parcel constructor
        dest.writeStringArray(keys);
        dest.writeParcelableArray(vals, 0);
    }

    /**
     * Maps subtype codes back to modes: -1 is Date, 100 through 700 in steps of 100 are Real
     * through Engineering, and anything else is Default.
     */
    public ListNumMode listNumModeFromInt(int value) {
        switch (value) {
            case -1:
                return ListNumMode.Date;
            case 100:
                return ListNumMode.Real;
            case 200:
                return ListNumMode.Fraction;
            case 300:
                return ListNumMode.Complex;
            case 400:
                return ListNumMode.Integer;
            case 500:
                return ListNumMode.Measurement;
            case 600:
                return ListNumMode.Science;
            case 700:
                return ListNumMode.Engineering;
            case 0:
            default:
                return ListNumMode.Default;
        }
    }

    /**
     * The inverse of listNumModeFromInt; e.g. Complex gives 300 and Default gives 0.
     */
    public int listNumModeToInt(ListNumMode value) {
        switch (value) {
            case Date:
                return -1;
            case Real:
                return 100;
            case Fraction:
                return 200;
            case Complex:
                return 300;
            case Integer:
                return 400;
            case Measurement:
                return 500;
            case Science:
                return 600;
            case Engineering:
                return 700;
            case Default:
            default:
                return 0;
        }
    }

    /**
     * Code n from 2 to 12 gives Setting(n-2), 1 gives Float, and any other value gives Default;
     * e.g. 5 gives Setting3.
     */
    public ListDecSetting listDecSettingFromInt(int value) {
        switch (value) {
            case 1:
                return ListDecSetting.Float;
            case 2:
                return ListDecSetting.Setting0;
            case 3:
                return ListDecSetting.Setting1;
            case 4:
                return ListDecSetting.Setting2;
            case 5:
                return ListDecSetting.Setting3;
            case 6:
                return ListDecSetting.Setting4;
            case 7:
                return ListDecSetting.Setting5;
            case 8:
                return ListDecSetting.Setting6;
            case 9:
                return ListDecSetting.Setting7;
            case 10:
                return ListDecSetting.Setting8;
            case 11:
                return ListDecSetting.Setting9;
            case 12:
                return ListDecSetting.Setting10;
            case 0:
            default:
                return ListDecSetting.Default;
        }
    }

    /**
     * Text that is not an integer is logged and treated as Default.
     */
    private ListDecSetting listDecSettingFromString(String decSetting) {
        ListDecSetting localDecSetting;
        try {
            int decSettingVal = Integer.parseInt(decSetting);
            localDecSetting = listDecSettingFromInt(decSettingVal);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Failed to convert int string: " + decSetting, nfe);
            localDecSetting = ListDecSetting.Default;
        }

        return localDecSetting;
    }

    /**
     * Joins the text of each row with newlines; with no rows it returns an empty string.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (_rows != null) {
            for (TemplateRow row : _rows) {
                if (sb.length() > 0)
                    sb.append("\n");

                sb.append(row);
            }
        }

        return sb.toString();
    }
}
