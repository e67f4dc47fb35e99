/*
 * A layout that hosts the template list. After inflation it shows or hides the library, help and
 * add buttons according to string resources. setupControl then wires a model, the list adapter, a
 * text filter, a context menu and a broadcast receiver. The model is loaded with the saved filter
 * text and supplies the templates; loadTemplateItems rebuilds the adapter from them, keeps the
 * scroll position and reapplies the filter. Reloads come from two broadcasts and from the model's
 * LIST_UPDATE message. setupControl must run before the filter, list and lookup methods, which
 * rely on _model, _adapter and the views it finds, and teardownControl must follow it to
 * unregister the receiver.
 */
package com.aldabex.powerone.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.aldabex.powerone.R;
import com.aldabex.powerone.controllers.CalculatorController;
import com.aldabex.powerone.controllers.HelpController;
import com.aldabex.powerone.controllers.TemplateController;
import com.aldabex.powerone.controllers.TemplateEditorController;
import com.aldabex.powerone.controllers.TemplateLibraryController;
import com.aldabex.powerone.controllers.TemplateListController;
import com.aldabex.powerone.database.DatabaseHelper;
import com.aldabex.powerone.models.TemplateListModel;
import com.aldabex.powerone.preferences.PowerOnePreferences;
import com.aldabex.powerone.templates.Template;
import com.aldabex.powerone.utils.DialogUtils;
import com.aldabex.powerone.utils.TemplateUtils;

import java.util.List;

public class TemplateSelectionControl extends RelativeLayout
{
    public TemplateSelectionControl(Context context)
    {
        super(context);
    }

    public TemplateSelectionControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Children are inflated here rather than in the constructors, after the layout's own XML
     * children exist. In the layout editor only the inflation runs, and no buttons are wired.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        LayoutInflater.from(getContext()).inflate(R.layout.template_list_ctrl, this, true);

        if (!isInEditMode())
        {
            View gotoLibraryButton = findViewById(R.id.goto_library);
            if (allowLibraryAccess())
            {
                gotoLibraryButton.setVisibility(View.VISIBLE);
                gotoLibraryButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(getContext(), TemplateLibraryController.class);
                        getContext().startActivity(intent);
                    }
                });
            }
            else
            {
                gotoLibraryButton.setVisibility(View.INVISIBLE);
            }

            View helpButton = findViewById(R.id.template_help);
            helpButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(getContext(), HelpController.class);
                    intent.putExtra("help_type", HelpController.HELP_TYPE_TEMPLATE_LIST);
                    getContext().startActivity(intent);
                }
            });

            View templateButton = findViewById(R.id.add_template_button);
            if (allowTemplateCreation())
            {
                templateButton.setVisibility(View.VISIBLE);
                templateButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        startTemplateEditor();
                    }
                });
            }
            else
            {
                templateButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Creation is off only when the template_product string is exactly "Pack"; any other value
     * allows it.
     */
    private boolean allowTemplateCreation()
    {
        String product = getContext().getText(R.string.template_product).toString();
        return product.equals("Pack") == false;
    }

    /**
     * True only for "Lite" once at least one template was created, so the editor opens while the
     * count is 0 and the upgrade dialog shows from 1 on.
     */
    private boolean needsUpgrade()
    {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getContext());

        int userTemplateCount = databaseHelper.getCreatedTemplateCount();

        String product = getContext().getText(R.string.template_product).toString();

        return product.equals("Lite") && userTemplateCount > 0;
    }

    private void startTemplateEditor()
    {
        if (needsUpgrade())
        {
            offerUpgrade();
        }
        else
        {
            Intent intent = new Intent(getContext(), TemplateEditorController.class);
            getContext().startActivity(intent);
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through one of its two buttons; the
     * positive one opens the upgrade URL with whatever app handles ACTION_VIEW.
     */
    private void offerUpgrade()
    {
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getContext(), true);

        builder.setCancelable(false);
        builder.setTitle(R.string.upgrade_title).setMessage(R.string.upgrade_msg);

        builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(TemplateUtils.getUpgradeUrl(getContext())));
                getContext().startActivity(intent);
            }
        });

        builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Access is on whenever the library_access string is non-empty; its content is not otherwise
     * used.
     */
    private boolean allowLibraryAccess()
    {
        boolean result = true;

        Resources resources = getContext().getResources();

        String val = resources.getString(R.string.library_access);
        if (val == null || val.length() == 0)
            result = false;

        return result;
    }

    public void setupControl(DatabaseHelper databaseHelper)
    {
        // The model must exist before loadTemplateItems and setupFiltering read it.
        createModel(databaseHelper);

        loadTemplateItems(false);
        setupFiltering();
        setupContextMenu();

        _clearFilterButton = findViewById(R.id.clear_filter_button);
        _clearFilterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _filterText.setText("");
            }
        });

        updateClearFilterButton();

        // Both actions reload from the database (reload true); the _model null check ignores
        // broadcasts arriving after teardownControl.
        _broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                boolean doReload = false;

                if (intent.getAction().equals("com.aldabex.powerone.TEMPLATES_UPDATED") ||
                    intent.getAction().equals("com.aldabex.powerone.TEMPLATE_DELETED"))
                {
                    doReload = true;
                }

                if (doReload && _model != null)
                {
                    loadTemplateItems(true);
                }
            }
        };

        // One receiver is registered once for each action, and the single unregisterReceiver in
        // teardownControl removes both registrations.
        IntentFilter filter = new IntentFilter("com.aldabex.powerone.TEMPLATES_UPDATED");
        getContext().registerReceiver(_broadcastReceiver, filter);

        filter = new IntentFilter("com.aldabex.powerone.TEMPLATE_DELETED");
        getContext().registerReceiver(_broadcastReceiver, filter);
    }

    private void setupContextMenu()
    {
        // Requires the hosting context to be an Activity, which then builds the list's context
        // menu.
        Activity activity = (Activity)getContext();

        View listView = findViewById(android.R.id.list);
        activity.registerForContextMenu(listView);
    }

    public void teardownControl()
    {
        // Clearing _model first makes the receiver ignore any broadcast still in flight.
        _model = null;
        getContext().unregisterReceiver(_broadcastReceiver);
    }

    public Template getTemplateAtPosition(int pos)
    {
        // Reads from the current adapter, which is replaced on every load.
        return _adapter.getItem(pos);
    }

    /**
     * reload is passed to the model: true from broadcasts, false from setupControl and
     * LIST_UPDATE. When the model returns null, the old adapter stays and only the filter is
     * applied again.
     */
    private void loadTemplateItems(boolean reload)
    {
        TemplateListViewControl listView = (TemplateListViewControl)findViewById(android.R.id.list);

        int currentScroll = listView.getFirstVisiblePosition();

        List<Template> templates = _model.getTemplateItems(reload);
        if (templates != null)
        {
            _adapter = new TemplateListAdapter(getContext(), R.layout.template_list_row, templates);
            listView.setAdapter(_adapter);
            // The new adapter also becomes the drop listener, so drops act on the freshly loaded
            // list.
            listView.setDragAndDropListener(_adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    Template template = _adapter.getItem(position);
                    changeTemplate(template);
                }
            });

            // Restores only the first visible row, not its pixel offset.
            listView.setSelection(currentScroll);
        }

        filterList();
    }

    private void setupFiltering()
    {
        _filterText = (EditText)findViewById(R.id.template_list_filter);

        // The text is set before the watcher is added, so restoring it triggers no filter pass or
        // preference write.
        _filterText.setText(_model.getFilterText());
        _filterText.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                _model.setFilterText(s.toString());
                filterList();
                updateClearFilterButton();
            }
        });
    }

    /**
     * Saves the filter on every call, including each keystroke, then hands it to the adapter's
     * Filter, which filters asynchronously.
     */
    public void filterList()
    {
        // Save the filter text so we can re-apply it next time the templates activity is opened.
        PowerOnePreferences.setFilterText(getContext(), _model.getFilterText());

        _adapter.getFilter().filter(_model.getFilterText());
    }

    private void updateClearFilterButton()
    {
        // The clear button is visible only while the box holds text.
        _clearFilterButton.setVisibility(_filterText.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public void createModel(DatabaseHelper databaseHelper)
    {
        // The saved filter defaults to empty when none is stored.
        String filterText = PowerOnePreferences.getFilterText(getContext(), "");

        _model = new TemplateListModel(databaseHelper, filterText);

        _model.removeAllChangeListeners();
        // The handler rebuilds the list when the model posts LIST_UPDATE.
        _model.addChangeListener(new TemplateListChangeHandler(this));
    }

    private void changeTemplate(Template template)
    {
        String currentPermalink = PowerOnePreferences.getLastTemplatePermalink(getContext(), null);
        // Nothing opens when the tapped template matches the last saved permalink, which is null
        // if none is stored.
        if (!template.getPermalink().equals(currentPermalink))
        {
            Intent intent = null;
            // Two fixed permalinks open the calculator and the upgrade URL; all others open
            // TemplateController with the template attached, and every intent carries the
            // permalink.
            if (template.getPermalink().equals("5334e07b8a"))
            {
                // Special case for opening the calculator template.

                intent = new Intent(getContext(), CalculatorController.class);
            }
            else if (template.getPermalink().equals("9eb4c9b2e3"))
            {
                // Special case for opening the more templates template.

                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(TemplateUtils.getUpgradeUrl(getContext())));
            }
            else
            {
                intent = new Intent(getContext(), TemplateController.class);
                intent.putExtra("template", template);
            }

            intent.putExtra("permalink", template.getPermalink());
            getContext().startActivity(intent);
        }
    }

    /**
     * Uses the looper of the thread that called createModel. Only LIST_UPDATE, matched by its
     * ordinal, reloads the list from the model's cached data; other messages are ignored.
     */
    private static class TemplateListChangeHandler extends Handler
    {
        private TemplateListChangeHandler(TemplateSelectionControl instance)
        {
            _instance = instance;
        }

        public void handleMessage(Message msg)
        {
            if (msg.what == TemplateListController.TemplateListModelEvent.LIST_UPDATE.ordinal())
            {
                _instance.loadTemplateItems(false);
            }
        }

        private TemplateSelectionControl    _instance;
    }

    private BroadcastReceiver   _broadcastReceiver;

    private TemplateListModel _model;
    private TemplateListAdapter _adapter;

    private EditText _filterText;
    private View _clearFilterButton;
}
