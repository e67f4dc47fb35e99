/*
 * Describes one function that can be inserted into the formula bar. The function is identified
 * either by a text symbol or by a key code, and carries integer name, hint, vars and engine-code
 * fields plus two flags. Fields are private and set only through init, so an instance does not
 * change after construction. Instances move between Android components as Parcels, and
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.aldabex.powerone.math;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds data about a math function that can be injected into the formula bar
 */
public class MathFunction implements Parcelable
{
    /**
     * A string resource id: getName(Resources) resolves it to text, while getName() returns the
     * raw id.
     */
    private int _name;          //string resource id for the name
    private String _symbol;
    private int _keyCode;
    private int _hint;
    private int _vars;
    private boolean _overwrite;
    private boolean _isMathOp;
    private int _engineCode;

    public static final Parcelable.Creator<MathFunction> CREATOR = new Parcelable.Creator<MathFunction>()
    {
        public MathFunction createFromParcel(Parcel in)
        {
            return new MathFunction(in);
        }

        public MathFunction[] newArray(int size)
        {
            return new MathFunction[size];
        }
    };

    /**
     * Symbol form: _keyCode is set to -1, so -1 marks an entry that has no key code.
     */
    public MathFunction(int name, String symbol, int hint, int vars, boolean overwrite, boolean isMathOp, int engineCode)
    {
        init(name, symbol, -1, hint, vars, overwrite, isMathOp, engineCode);
    }

    /**
     * Key-code form: _symbol is left null, and writeString/readString carry that null through a
     * Parcel unchanged.
     */
    public MathFunction(int name, int keyCode, int hint, int vars, boolean overwrite, boolean isMathOp, int engineCode)
    {
        init(name, null, keyCode, hint, vars, overwrite, isMathOp, engineCode);
    }

    public MathFunction(Parcel in)
    {
        // Arguments are read in exactly the order writeToParcel writes them. The two booleans come
        // back as boxed Boolean values from readValue and are unboxed on the way into init, so a
        // reordered or mismatched write would misread every later field.
        init(in.readInt(),
             in.readString(),
             in.readInt(),
             in.readInt(),
             in.readInt(),
             (Boolean) in.readValue(null),
             (Boolean) in.readValue(null),
             in.readInt());
    }

    private void init(int name, String symbol, int keyCode, int hint, int vars, boolean overwrite, boolean isMathOp, int engineCode)
    {
        _name = name;
        _symbol = symbol;
        _keyCode = keyCode;
        _hint = hint;
        _vars = vars;
        _overwrite = overwrite;
        _isMathOp = isMathOp;
        _engineCode = engineCode;
    }

    public int getName()
    {
        return _name;
    }

    public String getName(Resources res)
    {
        return res.getString(_name);
    }

    public String getSymbol()
    {
        return _symbol;
    }

    public int getKeyCode()
    {
        return _keyCode;
    }

    public int getHint()
    {
        return _hint;
    }

    public int getVars()
    {
        return _vars;
    }

    public boolean getOverwrite()
    {
        return _overwrite;
    }

    public boolean isMathOp()
    {
        return _isMathOp;
    }

    public int getEngineCode()
    {
        return _engineCode;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(_name);
        dest.writeString(_symbol);
        dest.writeInt(_keyCode);
        dest.writeInt(_hint);
        dest.writeInt(_vars);
        // Booleans are written as type-tagged boxed values with writeValue, which matches the
        // readValue calls in the Parcel constructor.
        dest.writeValue(_overwrite);
        dest.writeValue(_isMathOp);
        dest.writeInt(_engineCode);
    }
}
