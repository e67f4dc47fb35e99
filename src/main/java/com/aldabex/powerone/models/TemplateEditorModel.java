package com.aldabex.powerone.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldabex.powerone.templates.Template;

/**
 * Holds data entered by the user when using the template editor.
 *
 * TODO: this model, and the editor controller that goes with it, need to be changed to use
 * the actual Template object, rather than simply duplicating many of its properties.
 * Any changes to those properties must be kept in sync.
 */
public class TemplateEditorModel implements Parcelable {
    private String _permalink;
    private String _name;
    private int _category;
    private boolean _shareable;
    private String _equation;
    private String _description;
    private String _examples;
    private boolean _readOnly;
    private boolean _dirty; //whether data has changed since last save
    private boolean _new;

    public static final Parcelable.Creator<TemplateEditorModel> CREATOR = new Parcelable.Creator<TemplateEditorModel>() {
        public TemplateEditorModel createFromParcel(Parcel in) {
            return new TemplateEditorModel(in);
        }

        public TemplateEditorModel[] newArray(int size) {
            return new TemplateEditorModel[size];
        }
    };

    /**
     * A new template has no permalink yet, starts in category 12, is shareable, and is not dirty
     * until the user edits it.
     */
    public TemplateEditorModel() //used when creating a new template (default constructor)
    {
        _permalink = null;
        _name = "";
        _category = Template.CATEGORY_OTHER;
        _shareable = true;
        _equation = "";
        _description = "";
        _examples = "";
        _readOnly = false;
        _dirty = false;
        _new = true;
    }

    /**
     * Read-only is the inverse of the template's editable flag; a freshly loaded template is
     * neither dirty nor new.
     */
    public TemplateEditorModel(Template tpl) //used when loading a particular template
    {
        _permalink = tpl.getPermalink();
        _name = tpl.getName();
        _category = tpl.getCategory();
        _shareable = tpl.shareCode();
        _equation = tpl.getSource();
        _description = tpl.getDescription();
        _examples = tpl.getExamples();
        _readOnly = !tpl.isEditable();
        _dirty = false;
        _new = false;
    }

    /**
     * Reads must follow the exact order of writeToParcel; booleans travel as ints, and any value
     * other than 1 reads back as false.
     */
    public TemplateEditorModel(Parcel p) {
        _permalink = p.readString();
        _name = p.readString();
        _category = p.readInt();
        _shareable = p.readInt() == 1;
        _equation = p.readString();
        _description = p.readString();
        _examples = p.readString();
        _readOnly = p.readInt() == 1;
        _dirty = p.readInt() == 1;
        _new = p.readInt() == 1;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Permalink, read-only and new have no setters, so they keep the values set when the model was
     * built or unparcelled.
     */
    public String getPermalink() { return _permalink; }
    public String getName() { return _name; }
    public void setName(String name) { _name = name; }
    public int getCategory() { return _category; }
    public void setCategory(int category) { _category = category; }
    public boolean isShareable() { return _shareable; }
    public void setShareable(boolean shareable) { _shareable = shareable; }
    public String getEquation() { return _equation; }
    public void setEquation(String equation) { _equation = equation; }
    public String getDescription() { return _description; }
    public void setDescription(String description) { _description = description; }
    public String getExamples() { return _examples; }
    public void setExamples(String examples) { _examples = examples; }
    public boolean isReadOnly() { return _readOnly; }
    public boolean isDirty() { return _dirty; }
    public void setDirty(boolean dirty) { _dirty = dirty; }
    public boolean isNew() { return _new; }

    /**
     * Field order must match the Parcel constructor; writeString accepts the null permalink of a
     * new template, and readString gives it back as null.
     */
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(_permalink);
        p.writeString(_name);
        p.writeInt(_category);
        p.writeInt(_shareable ? 1 : 0);
        p.writeString(_equation);
        p.writeString(_description);
        p.writeString(_examples);
        p.writeInt(_readOnly ? 1 : 0);
        p.writeInt(_dirty ? 1 : 0);
        p.writeInt(_new ? 1 : 0);
    }
}
