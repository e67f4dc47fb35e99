/*
 * Builds and runs the template list screen for a TemplateListController: it loads the layout,
 * wires the buttons, the filter field and item clicks, and fills the list from the controller's
 * model. The instance makes itself the model's sole change listener and, acting as a Handler,
 * reloads the list when a LIST_UPDATE message arrives. The filter text is kept in the model, so
 * typing writes it there and each adapter rebuild applies it again. The constructor's order
 * matters because setupFiltering must find _filterText before updateClearFilterButton reads it,
 * and onDestroy detaches the watcher that setupFiltering adds.
 */
package com.aldabex.powerone.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.aldabex.powerone.R;
import com.aldabex.powerone.controllers.TemplateEditorController;
import com.aldabex.powerone.controllers.TemplateLibraryController;
import com.aldabex.powerone.controllers.TemplateListController;
import com.aldabex.powerone.controls.TemplateListAdapter;
import com.aldabex.powerone.controls.TemplateListViewControl;
import com.aldabex.powerone.database.DatabaseHelper;
import com.aldabex.powerone.models.TemplateListModel;
import com.aldabex.powerone.templates.Template;
import com.aldabex.powerone.utils.DialogUtils;
import com.aldabex.powerone.utils.TemplateUtils;

import java.util.List;

public class TemplateListView extends Handler
{
    private TemplateListController _controller;
    private EditText _filterText;
    private TextWatcher _filterTextWatcher;
    private TemplateListAdapter _adapter;
    private View _clearFilterButton;

    public TemplateListView(final TemplateListController controller)
    {
        // Removing every listener first means a newly built view replaces any earlier one, so only
        // this instance receives model messages.
        controller.getModel().removeAllChangeListeners();
        controller.getModel().addChangeListener(this);

        _controller = controller;
        controller.setContentView(R.layout.template_list_view);
        
        // Setup UI handlers
        setupUIHandlers();

        // Load list items and show
        loadTemplateItems();

        // Setup filtering
        setupFiltering();
        // This runs after setupFiltering because it reads _filterText, so a restored filter makes
        // the clear button visible from the start.
        updateClearFilterButton();

        // Setup keyboard
        _controller.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING |
                                                 WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    public void onDestroy()
    {
        // Detaching the watcher stops later text changes from writing to the model or refiltering
        // the adapter.
        _filterText.removeTextChangedListener(_filterTextWatcher);
    }

    private void setupUIHandlers()
    {
        // Library button
        View libraryButton = _controller.findViewById(R.id.goto_library);
        // Any non-empty library_access string shows the button and gives it a click handler that
        // opens the library.
        if (allowLibraryAccess())
        {
            libraryButton.setVisibility(View.VISIBLE);
            libraryButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(_controller, TemplateLibraryController.class);
                    intent.putExtra ("from-template-list", true);
                    _controller.startActivity(intent);            	
                }
            });
        }
        else
 
        	(libraryButton).setVisibility(View.INVISIBLE);
        
        // Add button - must appear on pro or lite
        View addTemplateButton = _controller.findViewById(R.id.add_template_button);
        // When creation is not allowed, the button is set to INVISIBLE, so it keeps its place in
        // the layout.
        if (allowTemplateCreation())
        {
            addTemplateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	startTemplateEditor();
                }
            });
        }
        else
        	addTemplateButton.setVisibility(View.INVISIBLE);
        
        // Clear filter button
        _clearFilterButton = _controller.findViewById(R.id.clear_filter_button);
        _clearFilterButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Setting empty text fires onTextChanged, which clears the model filter, refilters
                // the list and hides this button.
                _filterText.setText("");
            }
        });
        
        // Show the template settings when template item is selected
        _controller.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    		{
    			// The template comes from the current adapter, which loadTemplateItems replaces on
    			// each reload.
    			Template template = _adapter.getItem(position);
    			_controller.handleMessage(TemplateListController.TemplateListMessage.TEMPLATE_SELECTED, template);
    		}
        });
    }

    private boolean allowTemplateCreation()
    {
    	// Creation is turned off only when template_product is exactly "Pack"; any other value,
    	// "Lite" included, allows it.
    	return !_controller.getText(R.string.template_product).toString().equals("Pack");
    }

    private boolean needsUpgrade()
    {
        // The count comes from the database, so templates made in earlier sessions also count.
        // With product "Lite" and a count of 0 this returns false and the editor opens; with a
        // count of 1 it returns true and the upgrade dialog appears instead.
        int userTemplateCount = DatabaseHelper.getInstance(_controller).getCreatedTemplateCount();
        return (_controller.getText(R.string.template_product).toString().equals("Lite") &&
                userTemplateCount > 0);
    }

    private void startTemplateEditor()
    {
        // The Lite product prompts the user to upgrade once a template has been created
        if (needsUpgrade())
        	offerUpgrade();
        else
        {
        	Intent intent = new Intent (_controller, TemplateEditorController.class);
        	_controller.startActivity(intent);
        }
    }

    private void offerUpgrade()
    {
    	AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(_controller, true);
        // Because the dialog cannot be cancelled, the user has to pick either the upgrade button
        // or the not-now button.
        builder.setCancelable(false);
        builder.setTitle(R.string.upgrade_title).setMessage(R.string.upgrade_msg);
        builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() 
    	{
            public void onClick(DialogInterface dialog, int id) 
            {
                dialog.dismiss();
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                // The upgrade URL is opened by whatever app handles ACTION_VIEW for it.
                intent.setData(Uri.parse(TemplateUtils.getUpgradeUrl(_controller)));
                _controller.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private boolean allowLibraryAccess()
    {
    	String val = _controller.getResources().getString(R.string.library_access);
    	return val != null && val.length() > 0;
    }

    private void setupFiltering()
    {
        _filterText = (EditText) _controller.findViewById(R.id.template_list_filter);        
        // The saved filter is restored before the watcher is attached, so this setText does not
        // call filterList or write back to the model.
        _filterText.setText(_controller.getModel().getFilterText());

        _filterTextWatcher = new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                // not used
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // not used
            }
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The model is updated first because filterList reads the filter from the model,
                // not from s.
                _controller.getModel().setFilterText(s.toString());

                filterList();
                updateClearFilterButton();
            }
        };
        _filterText.addTextChangedListener(_filterTextWatcher);
    }


    public void filterList()
    {
        _adapter.getFilter().filter(_controller.getModel().getFilterText());
    }

    private void updateClearFilterButton()
    {
        // The button shows only while the field holds text; an empty field hides it but keeps its
        // space.
        _clearFilterButton.setVisibility(_filterText.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public void handleMessage(Message msg)
    {
        // Messages are matched against the ordinal of LIST_UPDATE, and any other what value is
        // ignored.
        if (msg.what == TemplateListController.TemplateListModelEvent.LIST_UPDATE.ordinal())
            loadTemplateItems();
    }

    public void loadTemplateItems()
    {
        final List<Template> templates = _controller.getModel().getTemplateItems();
        // On a null list the adapter, list and scroll position are left as they were.
        if (templates != null)
        {
            TemplateListViewControl lv = (TemplateListViewControl) _controller.findViewById(android.R.id.list);
            int currentScroll = lv.getFirstVisiblePosition();

            _adapter = new TemplateListAdapter(_controller, R.layout.template_list_row,
                                               templates);
            _controller.setListAdapter(_adapter);
            // The model's filter text is applied to the new adapter so that a reload keeps the
            // current filter.
            filterList();

            // Set drag and drop handler
            lv.setDragAndDropListener(_adapter);
            lv.setSelection(currentScroll);
        }
    }

    public void updateAdapter(TemplateListModel model)
    {
        // Unlike loadTemplateItems, this keeps the same adapter and scroll position and only swaps
        // its items. It needs a load that has already set _adapter.
        _adapter.resetList(model.getTemplateItems());
    }

    public Template getTemplateAtPosition(int pos)
    {
        // pos is a position in the adapter, which is the same index the item-click handler uses.
        return _adapter.getItem(pos);
    }

    public void removeTemplate(Template template)
    {
        _adapter.remove(template);
    }
}
