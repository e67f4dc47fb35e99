package com.aldabex.powerone.templates;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.aldabex.powerone.engine.Engine;
import com.aldabex.powerone.preferences.PowerOnePreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The template structure of a single calculator item. An array of TemplateRows is what
* defines the structure of every calculator that is available from within the user interface.
*/
public class TemplateRow implements Parcelable {
	
	private static final String TAG = "TemplateRow";

	// the database format of a date value
	public static final SimpleDateFormat INTERNAL_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", Locale.US);	

	// the long display format of a date value
	private static final DateFormat DISPLAY_DATE_FORMAT = DateFormat.getDateInstance(DateFormat.LONG);

    // the names of special form fields to take on a fixed type
    public static final String TRIGMODE_NAME = "trigMode";
    public static final String CALMODE_NAME = "calMode";
	
	public static final Parcelable.Creator<TemplateRow> CREATOR = new Creator<TemplateRow>() {

		@Override
		public TemplateRow createFromParcel(Parcel in) {
			return new TemplateRow(in);
		}

		@Override
		public TemplateRow[] newArray(int size) {
			return new TemplateRow[size];
		}
		
	};

	// the enumeration of column (cell) types
	public enum ColumnType {
		Unknown,
		Separator,
		Number,
		List,
        Table,
        Date,
        AmortizationTable,
        Graph,
        String,
        Equation
	}
	
	// the internal variable name for the value
	private String _variable;
	
	// the user-friendly label for the value
	private String _label;
	
	// is the value editable?
	private boolean _editable;
	
	// the type of value data
	private String _ctype;
	
	// the precision of the value (for floating point values)
	private int _precision;
	
	// the default value, if present
	private String _defaultValue;
	
	// the list items (if a "List" column type)
	private String _listItems;
	
	// the number of columns (if a "Table" column type)
	private int _numCols;
	
	// the formula for computed values
	private String _formula;
	
	// should the calculated value be shown?
	private boolean _showCalc;
	
	// the chain of dependent variables
	private String _chain;
	
	// the validation value
	private String _validate;
	
	// the value
	private String _curValue;
	
	// the auxiliary text for this row
	private String _description;
	
	// the item id
	private int _itemId;
	
	// has the value been computed?
	private boolean _computed;

	// sub-type of the value data, passed to the engine when formatting numbers and tables
	private int _subType;
	
	// is the value known?
	private boolean _known;

	// the members of the row that are dependencies of this row
	private List<String> _dependencies;

	// the set of actions to raise when this value is changed
	private List<String> _onEnter;
	
	// the list collection select options
	private List<ListValue> _listValues;
	
	// the variable identifies the cell's internal variable name
	public String getVariable() { return _variable; }
	
	// the user-friendly name of the cell
	public String getLabel() { return _label; }
	
	// is the cell editable?
	public boolean isEditable() { return _editable; }
	
	// what type of column is this?
	public ColumnType getColumnType() { 
		// Matching is exact and case-sensitive, and _ctype must be non-null. The markup name
		// "AmortTable" maps to AmortizationTable, and any unlisted name yields Unknown.
		return _ctype.equals("List") ? ColumnType.List :
			_ctype.equals("Table") ? ColumnType.Table :
			_ctype.equals("Date") ? ColumnType.Date :
            _ctype.equals("AmortTable") ? ColumnType.AmortizationTable :
            _ctype.equals("Graph") ? ColumnType.Graph :
            _ctype.equals("String") ? ColumnType.String :
            _ctype.equals("Equation") ? ColumnType.Equation :
			_ctype.equals("Number") ? ColumnType.Number :
			_ctype.equals("Separator") ? ColumnType.Separator : ColumnType.Unknown;
	}
	
	// is this a hidden dependency?
	public boolean hasHiddenDependencies() {
		// Exact, case-sensitive match against the two fixed mode variable names.
		return _variable.equals(TemplateRow.TRIGMODE_NAME) || _variable.equals(TemplateRow.CALMODE_NAME); 
	}
	
	// does this template value have an associated onEnter list of variable actions?
	public boolean hasOnEnterList() {
		// Safe on a null list. An empty list counts as having no actions.
		return _onEnter != null && _onEnter.size() > 0;
	}

	// the precision of floating point values
	public int getPrecision() { return _precision; }
	
	// the default value, if present
	public String getDefaultValue() { return _defaultValue; }
	
	// the list of items if markup is type :List
	public String getListItems() { return _listItems; }
	
	// the number of columns in a table
	public int getNumCols() { return _numCols; }
	
	// the formula for computed values
	public String getFormula() { return _formula; }
	
	// should the calculated value be shown?
	public boolean isShowCalc() { return _showCalc; }
	
	// the chain of dependent variables
	public String getChain() { return _chain; }
	
	// is there a chain for this column value?
	public boolean hasChain() { return _chain != null && _chain.length() > 0; }
	
	// the validation value
	public String getValidate() { return _validate; }
	
	// the current value
	public String getCurValue() { return _curValue; }
	void setCurValue(String val) 
	{ 
		// date values are internally set in single quotes
		if (getColumnType() == ColumnType.Date)
		{
			// Strips at most one leading and one trailing quote. This undoes the wrapping done in
			// getCurrentValueForFormula, so "'MM/dd/yyyy'" is stored as "MM/dd/yyyy". Only Date
			// rows are stripped, and val must be non-null for them.
			if (val.startsWith("'"))
				val = val.substring(1);
			if (val.endsWith("'"))
				val = val.substring(0, val.length() - 1);
		}

		_curValue = val;
	}
	
	// auxiliary text for the row
	public String getDescription() { return _description; }
	
	public int getItemId() { return _itemId; }
	
	// has this row been computed?
	public boolean isComputed() { return _computed; }
	public void setComputed(boolean computed) { _computed = computed; }

	// the sub-type of the value data
	public int getSubType() { return _subType; }
	
	// is the value of the cell known?
	public boolean isKnown() { return _known; }
	void setKnown(boolean known) { _known = known; }
	
	// if true, then the cell is not clearable
	public boolean isNoClear() { return _noClear; }
	
	// no email support for this value?
	public boolean isNoEmail() { return _noEmail; }
	
	private boolean _noClear;
	private boolean _noEmail;

	// is the cell computable?
	public boolean isComputable()
	{
		// a cell with a formula and dependencies that is not already known can be computed by the
		// calculator engine, unless it is an amortization table or a graph
		return _formula.length() > 0 && !_known && 
			_dependencies.size() > 0 && !_ctype.equals("AmortTable") && !_ctype.equals("Graph"); 
	}
	
	public List<String> getDependencies() { return _dependencies; }

	// does a given dependency exist for this template row?
	public boolean hasDependency(String varName) {
		boolean exists = false;
		if (_dependencies != null)
		{
			// Both sides are lowercased with Locale.US so the case-insensitive match does not
			// change with the device locale.
			String lcVarName = varName.toLowerCase(Locale.US);
			for (String dep : _dependencies) {
				if (dep.toLowerCase(Locale.US).equals(lcVarName))
				{
					exists = true;
					break;
				}
			}
		}

		return exists;
	}
	
	// the list of items to raise on a change
	public List<String> getOnEnter() { return _onEnter; }
	
	// values for select list
	public List<ListValue> getListValues() { return _listValues; }
	
	// specific value for a select list
	public ListValue getListValueAt(int idx) { return idx < _listValues.size() ? _listValues.get(idx) : null; }
	public int getListSelectedIndex() { 
		// An empty current value falls back to the default before the list is searched.
		String val = _curValue;
		if (val == null || val.length() == 0)
			val = _defaultValue;
		
		for (int i = 0; i < _listValues.size(); ++i) {
			if (_listValues.get(i).getValue().equals(val))
				return i;
		}
		
		// A value that matches no item selects the first item.
		return 0;
	}
	
	public void setListSelectedIndex(int idx) { 
		// An index past the end is ignored and leaves the current value unchanged.
		if (idx < _listValues.size())
			_curValue = _listValues.get(idx).getValue(); 
	}

	// returns either the user-entered value, the default value, or ZERO
	// this method should never return a blank string or null
    public String getCurrentValueForFormula() {
        String val;
        if (this.getColumnType() == ColumnType.Date) {
            // Date values reach formulas wrapped in single quotes, and setCurValue strips them
            // back off.
            val = String.format("'%s'", _curValue);
        } else {
            val = this.getCurValue();

            if (val == null || val.length() < 1) {
                // An empty List value falls back to the first list item, not to _defaultValue. At
                // least one list value must exist.
                if (this.getColumnType() == ColumnType.List)
                    val = this.getListValues().get(0).getValue();
                else if (_defaultValue.length() > 0)
                    val = _defaultValue;
                else
                    val = "0";
            }
        }

        return val;
    }

	public TemplateRow(String variable, String lbl,
			boolean editable, String ctype, int precision, String defaultValue,
			String listItems, int numCols, String formula, 
			boolean showCalc, String chain, String validate,
			String curValue, String description, int itemId, int subType, boolean known,
			boolean noClear, boolean noEmail, List<String> dependencies, List<String> onEnter) 
	{
		_variable = variable;
		_label = lbl;
		_editable = editable;
		_ctype = ctype;
		_precision = precision;
		_defaultValue = defaultValue;
		_listItems = listItems;
		_numCols = numCols;
		_formula = formula;
		_showCalc = showCalc;
		_chain = chain;
		_validate = validate;
		_curValue = curValue;
		_description = description;
		_itemId = itemId;
		_subType = subType;
		_known = known;
		_noClear = noClear;
		_noEmail = noEmail;		
		_dependencies = dependencies;
		_onEnter = onEnter;
		
		if (getColumnType() == ColumnType.List)
		{
			// Quotes are unescaped before splitting, so an escaped quote never affects the ';'
			// boundaries.
			_listItems = _listItems.replace("&quot;", "\"");
			String [] vals = _listItems.split(";");
			
			// <name1>;<value1>;<name2>;<value2>...
			_listValues = new ArrayList<ListValue>(vals.length / 2);
			// A default that matches no list value is replaced by the first item's value, so
			// "Yes;1;No;0" with default "2" ends with default "1".
			boolean defaultSet = false;
			// listItems must hold name;value pairs, so it needs an even number of entries. For
			// example "Yes;1;No;0" gives two ListValues, and a default of "0" is kept.
			for (int i = 0; i < vals.length; i += 2) {
				_listValues.add(new ListValue(vals[i], vals[i + 1]));
				if (vals[i + 1].equals(_defaultValue))
				{
					_defaultValue = vals[i + 1];
					defaultSet = true;
				}
			}
			
			if (!defaultSet && _listValues.size() > 0)
				_defaultValue = _listValues.get(0).getValue();
		}
	}// TemplateRow()
	
	public TemplateRow(Parcel in)
	{
		// Fields are read in exactly the order writeToParcel writes them. Adding, removing or
		// reordering a field on one side without the other shifts every later read.
		_variable = in.readString();
		_label = in.readString();
		_editable = in.readByte() == 1;
		_ctype = in.readString();
		_precision = in.readInt();
		_defaultValue = in.readString();
		_listItems = in.readString();
		_numCols = in.readInt();
		_formula = in.readString();
		_showCalc = in.readByte() == 1;
		_chain = in.readString();
		_validate = in.readString();
		_curValue = in.readString();
		_description = in.readString();
		_itemId = in.readInt();
		_computed = in.readByte() == 1;
		_subType = in.readInt();
		_known = in.readByte() == 1;
		_noClear = in.readByte() == 1;
		_noEmail = in.readByte() == 1;
		
		// Both lists are created here, so they are never null after unparcelling even when the
		// writer held null.
		_dependencies = new ArrayList<String>();
		in.readStringList(_dependencies);
		_onEnter = new ArrayList<String>();
		in.readStringList(_onEnter);
		
		// Any non-negative count means a ListValue array follows. -1 means none was written.
		int listValLen = in.readInt();
		if (listValLen >= 0)
		{
			Parcelable[] vals = in.readParcelableArray(ListValue.class.getClassLoader());
			_listValues = new ArrayList<ListValue>(vals.length);
			for (Parcelable p : vals)
				_listValues.add((ListValue)p);
		}
	}//TemplateRow()
	
	// is this a calculated row?
	public boolean isCalculated() { return this.isShowCalc() && this.getFormula() != null && this.getFormula().length() > 0; }
	
	// get a formatted item's value. The "engine" is the JNI engine that we use to do
	// the reprinting of tables of values.
	public String getFormattedValue(Context context, Engine engine, int precision, boolean replaceNewLines)
	{
		String val;		
		switch (getColumnType())
		{
		case List:
			val = getFormattedListValue();
			break;
		case Date:
			val = getFormattedDateValue();
			break;
		case Table:
			val = getFormattedTableValue(context, engine, precision, replaceNewLines);
			break;
		case Number:
			val = getFormattedNumberValue(context, engine, precision); 
			break;
		case String:
			val = getFormattedStringValue();
			break;
		default:
			// Types without a formatter, such as Separator, Graph or Equation, display the default
			// value.
			val = _defaultValue;
		}
		
		return val;
	}
	
	private String getFormattedListValue()
	{
		// find the list value
		for (ListValue value : _listValues)
		{
			// is this the value's target value?
			if (value.getValue().equals(_curValue))
				return value.getDisplayName();
		}
		
		// find the item that is the default for the row
		for (ListValue value : _listValues)
		{
			//is this the current default?
			if (value.getValue().equals(_defaultValue))
			{
				// the displayed default becomes the current value
				_curValue = value.getValue();
				return value.getDisplayName();
			}
		}
		
		// if we fail to find a definitive value, than just return the first value in the list
		// defaulting to yield a non-empty value to the list	
		return _listValues.get(0).getDisplayName();
	}
	
	private String getFormattedNumberValue(Context context, Engine engine, int precision)
	{
		// _curValue must be non-null here. Empty falls back to the default, then to "0", because
		// the engine is always given a number.
		String val = _curValue;
		
		// if the value isn't entered, then we assume the default and, if the default is blank,
		// then we use a "0" as the basis of our assumption. We then use the default value as the
		// starting point of our formatters.
		if (val.length() < 1)
		{
			if (_defaultValue.length() > 0)
				val = _defaultValue;
			else
				val = "0";
		}

		// format the value using the JNI engine
		String formattedValue = engine.Format(val, _subType, precision);
		
		// swap out the decimal/separator format based on the currently applied preference
		if (isEuropeanDecimalFormat(context))
			formattedValue = swapCommaDecimal(formattedValue);
		
		return formattedValue;
	}

	// should a decimal separator be swapped?
	private boolean isEuropeanDecimalFormat(Context context)
	{
		// Any non-zero separator mode counts as the European format. The fallback passed in is 0,
		// which keeps the engine's output unchanged.
		return PowerOnePreferences.getSeparatorModePreference(context, 0) != 0;
	}
	
	// swap a comma with a decimal and vice versa
	private String swapCommaDecimal(String val)
	{
		StringBuilder sb = new StringBuilder(val);
		
		// swap out decimals and commas
		for (int i = 0; i < sb.length(); ++i) {
			// The swap is one pass, character by character, so "1,234.5" becomes "1.234,5". Two
			// whole-string replaces in a row would turn every separator into the same character.
			if (sb.charAt(i) == '.')
				sb.replace(i, i + 1, ",");
			else if (sb.charAt(i) == ',')
				sb.replace(i, i + 1, ".");
		}
		
		return sb.toString();
	}
	
	private String getFormattedDateValue()
	{
		// Starts as now, so both an empty value and an unparseable one display the current date.
		Date d = new Date();
		
		// if the user hasn't specified a date within this application, then we manually apply the computed
		// date as a basis of assumption. 
		if (_curValue == null || _curValue.length() < 1)
		{
			// An empty value is written back as today's date in the internal format, so later
			// reads and formulas see that date.
			_curValue = INTERNAL_DATE_FORMAT.format(d);
		}
		else
		{
			try {
				// parse the value we're going to display in java.util.Date format
				d = INTERNAL_DATE_FORMAT.parse(_curValue);
			} catch (ParseException pex) {
				// an unparseable value falls back to displaying the current date
				Log.e(TAG, "Failed to parse date in row", pex);
			}			
		}
		
		// format the date in the display format
		return DISPLAY_DATE_FORMAT.format(d);		
	}
	
	// formatting for a table-style value
	private String getFormattedTableValue(Context context, Engine engine, int precision, boolean replaceNewLines)
	{
		// _curValue and _defaultValue must be non-null. An empty table value is passed to the
		// engine as "".
		String val = _curValue;
		
		// if the user doesn't enter anything, then we assume the default value or, if the default value
		// is non-existent, the assumption is then further broken down to nothingness
		if (val.length() < 1)
		{
			if (_defaultValue.length() > 0)
				val = _defaultValue;
			else
				val = "";
		}
		
		// we limit the width of the table display if it's one or two columns
		boolean narrow = _numCols == 1 || _numCols == 2;
		
		// format the table value using the Engine.ReprintValue function
		String formattedValue = engine.ReprintValue(val, _subType, precision, -1,-1,-1, -1,-1,-1, -1,-1,-1, narrow, false);
		
		// swap the decimal separator if need be
		if (isEuropeanDecimalFormat(context))
		{
			formattedValue = swapCommaDecimal(formattedValue);
		}
		
		// replace new lines... if we're supposed to
		if (replaceNewLines)
			formattedValue = formattedValue.replace("\n", " ");
		
		return formattedValue;
	}
	
	private String getFormattedStringValue()
	{
		return _curValue;
	}
	
	public String toString()
	{		
		StringBuilder builder = new StringBuilder(_label);
		builder.append(" ctype[").append(_ctype).append("]");
		builder.append(" subType[").append(_subType).append("]");
		builder.append(" editable[").append(_editable).append("]");
		builder.append(" variable[").append(_variable).append("]");
		builder.append(" showCalc[").append(_showCalc).append("]");
		builder.append(" formula[").append(_formula).append("]");
		builder.append(" known[").append(_known).append("]");
		builder.append(" precision[").append(_precision).append("]");
		builder.append(" defVal[").append(_defaultValue).append("]");
		builder.append(" numCols[").append(_numCols).append("]");
		builder.append(" chain[").append(_chain).append("]");
		
		builder.append(" dependencies[");
		if (_dependencies == null)
			builder.append("-none-");
		else
			for (String dep : _dependencies)
				builder.append(dep).append(",");
		builder.append("]");		
		
		return builder.toString();
	}	
	
	@Override
	public int hashCode()
	{
		// The hash is the item id alone, which keeps it consistent with equals.
		return _itemId;
	}
	
	@Override 
	public boolean equals(Object obj) 
	{
		if (obj == null || !(obj instanceof TemplateRow))
			return false;
		
		TemplateRow otherRow = (TemplateRow)obj;
		// Rows are equal when their item ids match, whatever their values or state.
		return _itemId == otherRow._itemId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) 
	{	
		// Must stay in step, field for field, with the order read by TemplateRow(Parcel).
		out.writeString(_variable);
		out.writeString(_label);
		// Booleans travel as one byte. The reader treats only 1 as true.
		out.writeByte(_editable ? (byte)1 : (byte)0);
		out.writeString(_ctype);
		out.writeInt(_precision);
		out.writeString(_defaultValue);
		out.writeString(_listItems);
		out.writeInt(_numCols);
		out.writeString(_formula);
		out.writeByte(_showCalc ? (byte) 1 : (byte)0);
		out.writeString(_chain);
		out.writeString(_validate);
		out.writeString(_curValue);
		out.writeString(_description);
		out.writeInt(_itemId);
		out.writeByte(_computed ? (byte)1 : (byte)0);
		out.writeInt(_subType);
		out.writeByte(_known ? (byte)1 : (byte)0);
		out.writeByte(_noClear ? (byte)1 : (byte)0);
		out.writeByte(_noEmail ? (byte)1 : (byte)0);
		
		out.writeStringList(_dependencies);
		out.writeStringList(_onEnter);
		// -1 marks a row without list values, and the reader leaves _listValues null for it. The
		// reader uses only the sign; the array carries its own length.
		out.writeInt(_listValues == null ? -1 : _listValues.size());
		if (_listValues != null)
			out.writeParcelableArray(_listValues.toArray(new ListValue[_listValues.size()]), 0);
	}
}
