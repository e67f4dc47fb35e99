/*
 * Keeps the in-memory list of saved templates, loaded through the database helper, together with
 * the user's search-box text, and tells registered Handler listeners when the list changes. A
 * listener receives a Message whose what field is the ordinal of the controller's LIST_UPDATE
 * event, delivered synchronously through dispatchMessage. Only the template list and filter text
 * survive parcelling. After unparcelling, setDatabaseHelper must be called before any reload, and
 * listeners must be added again.
 */
package com.aldabex.powerone.models;

import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.aldabex.powerone.controllers.TemplateListController;
import com.aldabex.powerone.database.DatabaseHelper;
import com.aldabex.powerone.templates.Template;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the user's template list.
 */
public class TemplateListModel implements Parcelable
{
    private List<Template> _templates = null;
    private DatabaseHelper _dbHelper;
    private String _filterText = ""; //what user has entered into search box
    private List<Handler> _changeListeners;

    public static final Parcelable.Creator<TemplateListModel> CREATOR = new Parcelable.Creator<TemplateListModel>()
    {
        public TemplateListModel createFromParcel(Parcel in)
        {
            return new TemplateListModel(in);
        }

        public TemplateListModel[] newArray(int size)
        {
            return new TemplateListModel[size];
        }
    };
    
    public TemplateListModel(Parcel p)
    {
        // The listener list is new and empty here, so the notification at the end of this
        // constructor reaches no one.
        _changeListeners = new ArrayList<Handler>();
        
        _templates = new ArrayList<Template>();
        // The order matches writeToParcel: templates first, then the filter text.
        p.readList(_templates, Template.class.getClassLoader());
        _filterText = p.readString();
           
        notifyListUpdateChangeListeners();
    }

    public TemplateListModel(DatabaseHelper dbHelper, String filterString)
    {
        _changeListeners = new ArrayList<Handler>();

        _dbHelper = dbHelper;
        _filterText = filterString;
    
        // Loads from the database straight away; the notification sent here also reaches no
        // listener, because none can be registered yet.
        loadTemplateList();
    }
    
    public void setDatabaseHelper(DatabaseHelper dbHelper)
    {
        _dbHelper = dbHelper;
    }
    
    private void loadTemplateList()
    {
        _templates = _dbHelper.getTemplates();
        
        notifyListUpdateChangeListeners();
    }
    
    /**
     * Removes only the first template whose permalink matches, then notifies. If nothing matches,
     * the list stays unchanged and no event is sent. Only the in-memory list is changed; the
     * database is not called.
     */
    public void deleteTemplate(String permalink)
    {
        int itemToRemove = -1;
        
        for (int i = 0; i < _templates.size(); i++)
        {
            Template tpl = _templates.get(i);
            if (tpl.getPermalink().equals(permalink))
            {
                itemToRemove = i;
                break;
            }
        }
        
        if (itemToRemove >= 0)
        {
            _templates.remove(itemToRemove);
            notifyListUpdateChangeListeners();
        }
    }
    
    public List<Template> getTemplateItems()
    {
        return getTemplateItems(false);
    }

    /**
     * With reload true, the cached list is replaced from the database without notifying listeners.
     * A null cache returns a new empty list that is not stored, so later calls return a different
     * list.
     */
    public List<Template> getTemplateItems(boolean reload)
    {
        if (reload)
            _templates = _dbHelper.getTemplates();

        return (_templates != null) ? _templates : new ArrayList<Template>(0);
    }

    public Template getTemplateItem(int index)
    {
        return _templates.get(index);
    }

    //status/control methods
    public String getFilterText()
    {
        return _filterText;
    }

    public void setFilterText(String filterText)
    {
        // Only stores the text; the template list is neither filtered nor reloaded here.
        _filterText = filterText;
    }

    //trivial implementation of Parcelable interface
    public int describeContents()
    {
        return 0;
    }
    
    //implementation of change listeners
    public void removeAllChangeListeners() { _changeListeners.clear(); }
    public void addChangeListener(Handler listener) { _changeListeners.add(listener); }
    
    private void notifyChangeListeners(Message msg) {
        // Each Handler runs handleMessage on the calling thread in registration order, and all of
        // them share the same Message instance.
        for (Handler listener : _changeListeners) {
            listener.dispatchMessage(msg);
        }
    }
    
    private void notifyListUpdateChangeListeners()
    {
        int changeCode = TemplateListController.TemplateListModelEvent.LIST_UPDATE.ordinal();
        Message msg = new Message();
        
        msg.what = changeCode;
        
        notifyChangeListeners(msg);      
    }
    
    public void writeToParcel(Parcel p, int flags)
    {
        p.writeList(_templates);
        p.writeString(_filterText);
    }
}
