/*
 * Keypad page showing either the calculation history list or the memory list, switched by two
 * radio buttons. The choice and the visibility are mirrored into the model. setController
 * registers a change handler on the model and installs both list adapters; model events then
 * arrive as messages and refresh the matching adapter. The radio buttons and switchToKeypad use
 * the controller, so setController must run first. Clearing goes through a dialog that is built
 * once and reused; its checkbox state lives in a field and so carries over between showings.
 */
package com.aldabex.powerone.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import com.aldabex.powerone.R;
import com.aldabex.powerone.controllers.CalculatorController;
import com.aldabex.powerone.models.CalculatorModel;
import com.aldabex.powerone.utils.DialogUtils;

import java.lang.ref.WeakReference;

public class HistoryKeypadControl extends BaseKeypadControl {
    private RadioButton _historyButton;
    private RadioButton _memoryButton;
    private ListView _historyList;
    private ListView _memoryList;
    /**
     * Index 0 selects clearing history and index 1 clearing memory; both start checked and are
     * overwritten as the user toggles them.
     */
    private boolean[] _clearHistoryChoices = { true, true };
    private AlertDialog _clearHistoryDlg;

    public HistoryKeypadControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        _historyList = (ListView)findViewById(R.id.history_list);
        _memoryList = (ListView)findViewById(R.id.memory_list);

        _historyButton = (RadioButton)findViewById(R.id.history_toggle);
        _memoryButton = (RadioButton)findViewById(R.id.memory_toggle);

        setupListSwitcher(_historyButton, _historyList);
        setupListSwitcher(_memoryButton, _memoryList);

        final Button clearButton = (Button)findViewById(R.id.clear_history);
        // Layouts without a clear button leave it to the long-press listeners below to open the
        // dialog.
        if (null != clearButton) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showClearHistoryDialog();
                }
            });
        }

        _historyButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //Long press opens the clear dialog only when there is no clear button
                boolean consumed = true;

                if (null == clearButton) {
                    showClearHistoryDialog();
                }
                else {
                    // With a clear button present, the long press is left unhandled.
                    consumed = false;
                }
                return consumed;
            }
        });

        _memoryButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                boolean consumed = true;

                if (null == clearButton) {
                    showClearHistoryDialog();
                }
                else {
                    consumed = false;
                }
                return consumed;
            }
        });

        // Runs before any controller is set, so it uses the visibility given in the layout.
        setButtonColors();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.history_keypad_ctrl;
    }

    @Override
    public void setController(CalculatorController controller) {
        super.setController(controller);

        CalculatorModel model = controller.getModel();
        // The handler is bound to the looper of the thread calling this, so model updates run on
        // that thread.
        model.addChangeListener(new ChangeHandler(this));

        // The adapters need the controller, so they are created here rather than at inflation.
        _historyList.setAdapter(new HistoryListAdapter(controller));
        _memoryList.setAdapter(new MemoryListAdapter(controller));
    }

    private void handleModelUpdate(Message msg) {
        // msg.what is taken as an ordinal of CalculatorModelEvent; events other than the two below
        // are ignored.
        CalculatorController.CalculatorModelEvent event = CalculatorController.CalculatorModelEvent.values()[msg.what];

        switch(event) {
            case MEMORY_UPDATE:
                // The casts rely on setController having installed these adapter types.
                MemoryListAdapter memoryAdapter = (MemoryListAdapter)_memoryList.getAdapter();
                memoryAdapter.notifyDataSetChanged();
                break;

            case HISTORY_UPDATE:
                HistoryListAdapter historyAdapter = (HistoryListAdapter)_historyList.getAdapter();
                historyAdapter.notifyDataSetChanged();
                break;
        }
    }

    private void setupListSwitcher(RadioButton button, final ListView list) {
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchToList(list);
                }
            });
        }
    }

    public void switchToKeypad(int id) {
        // The id must name a ListView in this layout; an id that is not found does nothing.
        ListView keypad = (ListView)findViewById(id);

        if (null != keypad) {
            switchToList(keypad);
        }
    }

    private void switchToList(ListView keypad) {
        // Any list other than the history list is treated as the memory list.
        if (keypad.equals(_historyList)) {
            _memoryList.setVisibility(INVISIBLE);
            _historyList.setVisibility(VISIBLE);

            _calculatorController.getModel().setMemoryViewShowing(false);
        }
        else {
            _historyList.setVisibility(INVISIBLE);
            _memoryList.setVisibility(VISIBLE);

            _calculatorController.getModel().setMemoryViewShowing(true);
        }

        _calculatorController.getModel().setSelectedHistoryMemoryKeypad(keypad.getId());

        setButtonColors();
    }

    private void setButtonColors() {
        int enabledColor = getColor(R.color.button_text_enabled);
        int disabledColor = getColor(R.color.button_text_disabled);

        // The button of the visible list gets the enabled text color and the other button the
        // disabled one.
        _memoryButton.setTextColor(_memoryList.getVisibility() == VISIBLE ? enabledColor : disabledColor);
        _historyButton.setTextColor(_historyList.getVisibility() == VISIBLE ? enabledColor : disabledColor);
    }

    private int getColor(int id) {
        return getContext().getResources().getColor(id);
    }

    private void showClearHistoryDialog() {
        // Built lazily once; later calls show the same dialog again.
        if (_clearHistoryDlg == null) {
            _clearHistoryDlg = createClearHistoryDialog();
        }

        _clearHistoryDlg.show();
    }

    private AlertDialog createClearHistoryDialog() {
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getContext(), false);

        builder.setMultiChoiceItems(R.array.clear_history_choices,
                _clearHistoryChoices,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                        // Writes straight into the shared array, so toggles persist even after
                        // Cancel. For example, unchecking memory, cancelling and later pressing OK
                        // clears history only.
                        _clearHistoryChoices[which] = isChecked;
                    }
                });
        // Back presses and outside touches do not close it; only OK or Cancel does.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                clearHistory(_clearHistoryChoices[0], _clearHistoryChoices[1]);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        return builder.create();
    }

    private void clearHistory(boolean history, boolean memory) {

        // Each flag sends its own controller message; when both are false, nothing is sent.
        if (history) {
            _calculatorController.handleMessage(CalculatorController.CalculatorMessage.CLEAR_HISTORY, null);
        }

        if (memory) {
            _calculatorController.handleMessage(CalculatorController.CalculatorMessage.CLEAR_MEMORY, null);
        }
    }

    /**
     * This handler uses weak reference so it won't cause leak
     */
    private static class ChangeHandler extends Handler {
        private final WeakReference<HistoryKeypadControl> _instance;

        public ChangeHandler(HistoryKeypadControl control) {
            _instance = new WeakReference<HistoryKeypadControl>(control);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the control has been collected, the message is dropped.
            HistoryKeypadControl control = _instance.get();
            if (control != null) {
                control.handleModelUpdate(msg);
            }
        }
    }
}
