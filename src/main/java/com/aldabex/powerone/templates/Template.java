/*
 * Holds one template's metadata and, once compileTemplate has run, a TemplateData built from the
 * engine's compiled form of its source. Most row, value and calculation calls are handed on to
 * that TemplateData, with this template's permalink added where the call takes it, so
 * compileTemplate must run before them. Only the metadata and the flags go into a Parcel, so a
 * template rebuilt from one must be compiled again. Saved known flags and row values are loaded
 * from DatabaseHelper by permalink during compilation.
 */
package com.aldabex.powerone.templates;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.aldabex.powerone.database.DatabaseHelper;
import com.aldabex.powerone.engine.Engine;

import java.util.List;

import org.json.JSONObject;

public class Template implements Parcelable
{
    private static final String TAG = "Template";

    /**
     * Category codes stored in _category, numbered 1 to 12.
     */
    public static final int CATEGORY_BUSINESS = 1;
    public static final int CATEGORY_FINANCE = 2;
    public static final int CATEGORY_INVESTING = 3;
    public static final int CATEGORY_REAL_ESTATE = 4;
    public static final int CATEGORY_CONSTRUCTION = 5;
    public static final int CATEGORY_MATHEMATICS = 6;
    public static final int CATEGORY_SCIENCE = 7;
    public static final int CATEGORY_FITNESS = 8;
    public static final int CATEGORY_MEDICAL = 9;
    public static final int CATEGORY_CONVERSION = 10;
    public static final int CATEGORY_ENGINEERING = 11;
    public static final int CATEGORY_OTHER = 12;

    private String _permalink;
    private String _name;
    private String _description;
    private String _examples;
    private String _source;
    private int _category;
    private int _position;
    private boolean _hasGlobals;
    private boolean _canSaveToList;
    private boolean _shareCode;
    private boolean _favorite;

    /**
     * Null until compileTemplate creates it, and it is never written to a Parcel.
     */
    private TemplateData _templateData;

    public Template(String permalink, String name, int category, String description, String examples, String source, int position,
        boolean hasGlobals, boolean canSaveToList, boolean shareCode, boolean favorite)
    {
        _permalink = permalink;
        _name = name;
        _category = category;
        _description = description;
        _examples = examples;
        _source = source;
        _position = position;
        _hasGlobals = hasGlobals;
        _canSaveToList = canSaveToList;
        _shareCode = shareCode;
        _favorite = favorite;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them and leaves _templateData
     * null.
     */
    public Template(Parcel parcel)
    {
        _permalink = parcel.readString();
        _name = parcel.readString();
        _category = parcel.readInt();
        _description = parcel.readString();
        _examples = parcel.readString();
        _source = parcel.readString();
        _position = parcel.readInt();

        // The length must be 4 to match the array that writeToParcel writes, because
        // readBooleanArray throws when the lengths differ.
        boolean bools[] = new boolean[4];
        parcel.readBooleanArray(bools);

        _hasGlobals = bools[0];
        _canSaveToList = bools[1];
        _shareCode = bools[2];
        _favorite = bools[3];
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(_permalink);
        dest.writeString(_name);
        dest.writeInt(_category);
        dest.writeString(_description);
        dest.writeString(_examples);
        dest.writeString(_source);
        dest.writeInt(_position);
        // The four flags travel as one array in this order, and the Parcel constructor unpacks
        // them by index.
        dest.writeBooleanArray(new boolean[] { _hasGlobals, _canSaveToList, _shareCode, _favorite });
    }

    public static final Parcelable.Creator<Template> CREATOR = new Parcelable.Creator<Template>()
    {
        @Override
        public Template createFromParcel(Parcel in)
        {
            return new Template(in);
        }

        @Override
        public Template[] newArray(int size)
        {
            return new Template[size];
        }
    };

    /**
     * Loads this permalink's stored state from the database: element 0 holds the known flags and
     * element 1 the row values, and both go to TemplateData. It needs _templateData set, which is
     * why compileTemplate calls it only after creating that object.
     */
    public void restoreSavedValues()
    {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(null);

        JSONObject json[] = databaseHelper.getStoredData(_permalink);

        JSONObject knownFlags = json[0];
        JSONObject itemVals = json[1];

        _templateData.restoreSavedValues(knownFlags, itemVals);
    }

    /**
     * Each of these three setters passes the row to TemplateData together with this template's
     * permalink.
     */
    public void setKnown(TemplateRow row, boolean known)
    {
        _templateData.setKnownFlag(_permalink, row, known);
    }

    public void setCurValue(TemplateRow row, String val)
    {
        _templateData.setCurValue(_permalink, row, val);
    }

    public void setListSelectedIndex(TemplateRow row, int index)
    {
        _templateData.setListSelectedIndex(_permalink, row, index);
    }

    public String getPermalink()
    {
        return _permalink;
    }

    public String getName()
    {
        return _name;
    }

    public int getCategory()
    {
        return _category;
    }

    public String getDescription()
    {
        return _description;
    }

    public String getExamples()
    {
        return _examples;
    }

    public String getSource()
    {
        return _source;
    }

    public int getPosition()
    {
        return _position;
    }

    /**
     * True only when the permalink starts with a lowercase "u": "u42" is editable and "U42" is
     * not.
     */
    public boolean isEditable()
    {
        return _permalink.startsWith("u");
    }

    public boolean hasGlobals()
    {
        return _hasGlobals;
    }

    /**
     * Returns true at once for a template without globals and does not touch _templateData;
     * otherwise the result comes from TemplateData.loadGlobalData.
     */
    public boolean loadGlobalData()
    {
        if (!_hasGlobals)
            return true;

        return _templateData.loadGlobalData();
    }

    public boolean canSaveToList()
    {
        return _canSaveToList;
    }

    public boolean shareCode()
    {
        return _shareCode;
    }

    public boolean isFavorite()
    {
        return _favorite;
    }

    public TemplateRow getRowByVariableName(String varName)
    {
        return _templateData.getRowByVariableName(varName);
    }

    public List<TemplateRow> getRows()
    {
        return _templateData.getRows();
    }

    /**
     * Order matters here. The source is unescaped, compiled by the engine and wrapped in a new
     * TemplateData, and only then are saved values restored into it; restoring earlier would reach
     * the previous or null data. Passing false leaves ^2 and ^3 as written for the engine.
     */
    public void compileTemplate(Engine mathEngine)
    {
        String fixed = replaceSourceCharacters(getSource(), false);
        String compiledSource = mathEngine.compile_template(fixed);

        Log.v(TAG, "COMPILED: " + compiledSource);

        _templateData = new TemplateData(compiledSource);
        restoreSavedValues();

        // Reset to defaults when no variable is known.
        //
        if (_templateData.allVarsUnknown())
            _templateData.resetToDefaults(_permalink, true);
    }

    /**
     * Hands the full recalculation to TemplateData with the permalink, the edited row and the
     * caller's errorList.
     */
    public void calculateTemplate(Context context, Engine mathEngine, TemplateRow editedRow, List<String> errorList)
    {
        Log.v(TAG, "Calculating template");

        _templateData.calculateTemplate(context, mathEngine, _permalink, editedRow, errorList);
    }

    /**
     * Calculates the one row first. Only when that returns true are the row's dependencies marked
     * known and the whole template recalculated with calcRow as the edited row; otherwise nothing
     * more happens here.
     */
    public void calculateTemplateRow(Context context, Engine mathEngine, TemplateRow calcRow, List<String> errorList)
    {
        if (_templateData.calculateRow(context, mathEngine, _permalink, calcRow, errorList))
        {
            _templateData.setDependenciesKnown(_permalink, calcRow);
            _templateData.calculateTemplate(context, mathEngine, _permalink, calcRow, errorList);
        }
    }

    /**
     * Turns literal backslash escapes into real characters and drops U+2028 and U+2029. For
     * example, a, backslash, n, b becomes a, newline, b. With custom set, "x^2" becomes "x&sup2;".
     */
    public static String replaceSourceCharacters(String src, boolean custom)
    {
        // Each replace works on the whole string without context, so every backslash-n pair
        // becomes a newline wherever it appears in the source.
        String s = src.replace("\\r", "\r").replace("\\n", "\n").replace("\\\"", "\"").replace("\u2028", "").replace("\u2029", "");

        // Swaps the caret forms for HTML entities. compileTemplate passes false, so the engine
        // still receives the caret forms.
        if (custom)
            s = s.replace("^2", "&sup2;").replace("^3", "&sup3;");

        return s;
    }

    /**
     * Decodes the escaped slash and literal \r and \n, then tilde-hex escapes back to their
     * characters, so a backslash decoded from ~5C is not taken as an escape. ~7E is decoded after
     * the other tilde codes so an encoded tilde cannot start another escape: "~7E22" becomes
     * "~22", not a quote.
     */
    public static String restoreUnsafeJsonChars(String str)
    {
        return str.replace("\\/", "/").replace("\\r", "\r").replace("\\n", "\n").replace("~09", "\t").replace("~0A", "\n").replace("~0D", "\r")
            .replace("~22", "\"").replace("~27", "'").replace("~2F", "/").replace("~5C", "\\").replace("~7E", "~");
    }

    public void setFormatOverrides()
    {
        _templateData.setFormatOverrides();
    }

    public TemplateData.ListDecSetting getDecSettingOverride()
    {
        return _templateData.getDecSettingOverride();
    }

    public String getFormattedRowValue(Context context, TemplateRow row)
    {
        return _templateData.getFormattedRowValue(context, row);
    }

    public void updateTemplateRowsAfterUserInput(Context context, TemplateRow userInputRow)
    {
        _templateData.updateTemplateRowsAfterUserInput(context, _permalink, userInputRow);
    }

    public void setAllComputableVariablesKnown()
    {
        _templateData.setAllComputableVariablesKnown();
    }

    public void setAllComputableVariablesUnknown()
    {
        _templateData.setAllComputableVariablesUnknown();
    }

    public void setAllGlobalVariablesUnknown()
    {
        _templateData.setAllGlobalVariablesUnknown();
    }

    /**
     * The flag is passed through unchanged; compileTemplate calls the same TemplateData method
     * with true.
     */
    public void resetToDefaults(boolean initializing)
    {
        _templateData.resetToDefaults(_permalink, initializing);
    }

    public String getResultsForEmail(Context context)
    {
        return _templateData.getResultsForEmail(context);
    }

    @Override
    public String toString()
    {
        // Starts with the name and appends the TemplateData text on a new line only after
        // compilation, so this can be called on a template just read from a Parcel.
        StringBuilder sb = new StringBuilder(_name);

        if (_templateData != null)
        {
            sb.append("\n");
            sb.append(_templateData);
        }

        return sb.toString();
    }
}
