/*
 * Wraps one Template for the template screen. Most calls are passed straight to the template,
 * while compile, calculate, clear and row-update calls also notify registered Handler listeners.
 * Each notification is a Message whose what field is the ordinal of a
 * TemplateController.TemplateModelEvent and whose obj holds the payload: the template, its row
 * list, a single row, or a list of error strings. Only the template is written to a Parcel. Most
 * methods use _template without a null check, so a template must be loaded before they are called.
 */
package com.aldabex.powerone.models;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.aldabex.powerone.controllers.TemplateController;
import com.aldabex.powerone.database.DatabaseHelper;
import com.aldabex.powerone.engine.Engine;
import com.aldabex.powerone.templates.Template;
import com.aldabex.powerone.templates.TemplateData;
import com.aldabex.powerone.templates.TemplateRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds data about a particular template, including the rows representing
 * user-entered or computed results.
 * 
 * Do not permanently add code to this class that is UI-specific.
 */
public class TemplateModel implements Parcelable
{
    /**
     * May be null; isTemplateLoaded and compileTemplate check for that, but the other delegating
     * methods do not.
     */
    private Template _template;
    private List<Handler> _changeListeners;
    
    public static final Parcelable.Creator<TemplateModel> CREATOR = new Parcelable.Creator<TemplateModel>()
    {
        public TemplateModel createFromParcel(Parcel in)
        {
            return new TemplateModel(in);
        }

        public TemplateModel[] newArray(int size)
        {
            return new TemplateModel[size];
        }
    };
    
    /**
     * Listeners are not parcelled, so they must be added again after unparcelling. The template
     * is read with the app's class loader, which knows the Template class.
     */
    public TemplateModel(Parcel p)
    {
        _changeListeners = new ArrayList<Handler>();       
        _template = p.readParcelable(Template.class.getClassLoader());            
    }

    public TemplateModel(Template template)
    {
        _changeListeners = new ArrayList<Handler>();
        
        _template = template;
    }

    public String getPermalink()
    {
        return _template.getPermalink();
    }

    public TemplateData.ListDecSetting getDecSettingOverride()
    {
        return _template.getDecSettingOverride();
    }

    public void setKnown(TemplateRow row, boolean value)
    {
        _template.setKnown(row, value);    
    }
    
    public void setCurValue(TemplateRow row, String value)
    {
        _template.setCurValue(row, value);
    }
    
    public TemplateRow getRowByVariableName(String variable)
    {
        return _template.getRowByVariableName(variable);
    }

    public List<TemplateRow> getTemplateRows()
    {
        return _template.getRows();
    }
    
    public void setAllComputableVariablesKnown()
    {
        _template.setAllComputableVariablesKnown();
    }
    
    public void setAllComputableVariablesUnknown()
    {
        _template.setAllComputableVariablesUnknown();
    }

    public String getFormattedRowValue(Context ctx, TemplateRow row)
    {
        return _template.getFormattedRowValue(ctx, row);
    }

    public void clearTemplate()
    {
        // Unlike restoreSavedValues, clearing sends TEMPLATE_UPDATED with the template's current
        // rows, so listeners can redraw from the reset values.
        _template.resetToDefaults(false);
        
        notifyTemplateUpdatedListeners(_template.getRows());
    }

    /**
     * Sends no notification; the caller has to recalculate or refresh the view itself.
     */
    public void restoreSavedValues()
    {
        _template.restoreSavedValues();
    }

    public void reloadCurrentTemplate(Context ctx)
    {
        // The permalink is read from the current template before it is replaced, so a template
        // must already be loaded. No listener is told about the replacement.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(ctx);
        _template = dbHelper.getTemplate(this.getPermalink());
    }

    public boolean isTemplateLoaded()
    {
        return _template != null;
    }
    
    public void compileTemplate()
    {
        if (_template != null)
        {
            Engine engine = Engine.getInstance();

            // Uses the shared Engine instance; TEMPLATE_COMPILED then carries the template itself
            // as msg.obj.
            _template.compileTemplate(engine);
            
            notifyTemplateCompiledListeners(_template);        
        }
    }
    
    public void calculateTemplate(Context ctx)
    {
        // Passing null as editedRow means no row is singled out as the one the user changed.
        calculateTemplate(ctx, null);
    }
    
    /**
     * editedRow may be null. Any collected error sends TEMPLATE_ERROR instead of TEMPLATE_UPDATED,
     * so listeners receive exactly one of the two.
     */
    public void calculateTemplate(Context ctx, TemplateRow editedRow)
    {
        Engine engine = Engine.getInstance();
        // The template adds any messages to this list during calculation. A non-empty list selects
        // TEMPLATE_ERROR, with the list as payload; otherwise TEMPLATE_UPDATED is sent with all
        // rows.
        List<String> errors = new ArrayList<String>();

        //tell the template to calculate itself
        _template.calculateTemplate(ctx, engine, editedRow, errors);
        if (errors.size() > 0)
            templateErrors(errors);
        else
            templateUpdated();
    }

    public void calculateTemplateRow(Context ctx, TemplateRow row)
    {
        Engine engine = Engine.getInstance();
        List<String> errors = new ArrayList<String>();

        //tell the template to calculate the given row
        _template.calculateTemplateRow(ctx, engine, row, errors);
        // Even though only one row is calculated, a success sends TEMPLATE_UPDATED with the full
        // row list, not TEMPLATE_ROW_UPDATED.
        if (errors.size() > 0)
            templateErrors(errors);
        else
            templateUpdated();
    }

    public void updateTemplateRowsAfterUserInput(Context ctx, TemplateRow row)
    {
        // Changes rows without notifying anyone, so a following calculate call is what reports the
        // result.
        _template.updateTemplateRowsAfterUserInput(ctx, row);
    }

    //remaining stuff is about notifying listeners about updates to template model
    private void templateErrors(List<String> errors)
    {
        notifyTemplateErrorListeners(errors);
    }
    
    private void templateUpdated()
    {
        notifyTemplateUpdatedListeners(_template.getRows());
    }
    
    /**
     * This overload sends TEMPLATE_ROW_UPDATED with the single row as payload, while the
     * no-argument form sends every row.
     */
    private void templateUpdated(TemplateRow row)
    {
        notifyTemplateRowUpdatedListeners(row);
    }

    //implementation of Parcelable interface
    public int describeContents()
    {
        return 0;
    }
    
    public void writeToParcel(Parcel p, int flags)
    {
        // Flags of 0 are passed through regardless of the incoming flags; the Parcel constructor
        // reads the template back with Template's class loader.
        p.writeParcelable(_template, 0);
    }

    //implementation of change listeners
    public void removeAllChangeListeners() { _changeListeners.clear(); }
    public void addChangeListener(Handler listener) { _changeListeners.add(listener); }
    
    private void notifyChangeListeners(Message msg) {
        for (Handler listener : _changeListeners) {
            // Handlers run synchronously in the order they were added, and all share one Message
            // object, so a listener should not change msg.obj.
            listener.dispatchMessage(msg);
        }
    }

    private void notifyTemplateCompiledListeners(Template updatedTemplate)
    {
        // The event code is the enum ordinal, so receivers must compare msg.what against ordinals
        // of the same TemplateModelEvent enum.
        int changeCode = TemplateController.TemplateModelEvent.TEMPLATE_COMPILED.ordinal();
        Message msg = new Message();
        
        msg.what = changeCode;
        msg.obj = updatedTemplate;
        
        notifyChangeListeners(msg);
    }
    
    private void notifyTemplateUpdatedListeners(List<TemplateRow> rows)
    {
        int changeCode = TemplateController.TemplateModelEvent.TEMPLATE_UPDATED.ordinal();
        Message msg = new Message();
        
        msg.what = changeCode;
        msg.obj = rows;
        
        notifyChangeListeners(msg);      
    }
    
    private void notifyTemplateRowUpdatedListeners(TemplateRow row)
    {
        int changeCode = TemplateController.TemplateModelEvent.TEMPLATE_ROW_UPDATED.ordinal();
        Message msg = new Message();
        
        msg.what = changeCode;
        msg.obj = row;
        
        notifyChangeListeners(msg);      
    }
    
    private void notifyTemplateErrorListeners(List<String> errors)
    {
        int changeCode = TemplateController.TemplateModelEvent.TEMPLATE_ERROR.ordinal();
        Message msg = new Message();
        
        msg.what = changeCode;
        msg.obj = errors;
        
        notifyChangeListeners(msg);      
    }
    
    public void updateListRowModel(TemplateRow row, int selectedIndex)
    {
        _template.setListSelectedIndex(row, selectedIndex);

        // Format overrides are reapplied after the selection changes and before the update, so
        // listeners receive rows that already reflect the new list choice.
        _template.setFormatOverrides();
        templateUpdated();
    }

    public void updateNumberRowModel(TemplateRow row, String curValue)
    {
        // Number, table and string edits only store the value and report that one row; no
        // recalculation takes place here.
        setCurValue(row, curValue);
        templateUpdated(row);
    }

    public void updateTableRowModel(TemplateRow row, String curValue)
    {
        setCurValue(row, curValue);
        templateUpdated(row);
    }

    public void updateStringRowModel(TemplateRow row, String curValue)
    {
        setCurValue(row, curValue);
        templateUpdated(row);
    }
}
