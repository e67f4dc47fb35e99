/*
 * Pairs a label shown to the user with the value it stands for, and can be sent through a Parcel.
 * toString returns the label, so a list widget that displays items through toString shows the
 * label.
 */
package com.aldabex.powerone.templates;

import android.os.Parcel;
import android.os.Parcelable;

public class ListValue implements Parcelable
{
    private String _displayName;
    private String _value;

    public ListValue(String displayName, String val)
    {
        _displayName = displayName;
        _value = val;
    }

    /**
     * Reads the two strings in the same order writeToParcel writes them, display name first;
     * changing either order would swap the fields.
     */
    public ListValue(Parcel in)
    {
        _displayName = in.readString();
        _value = in.readString();
    }

    public String getValue()
    {
        return _value;
    }

    public String getDisplayName()
    {
        return _displayName;
    }

    @Override
    public String toString()
    {
        return _displayName;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(_displayName);
        dest.writeString(_value);
    }

    public static final Parcelable.Creator<ListValue> CREATOR = new Parcelable.Creator<ListValue>()
    {
        @Override
        public ListValue createFromParcel(Parcel in)
        {
            return new ListValue(in);
        }

        @Override
        public ListValue[] newArray(int size)
        {
            return new ListValue[size];
        }
    };
}
