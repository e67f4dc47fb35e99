/*
 * List adapter that shows the model's history entries, one row view per entry, reusing recycled
 * rows. Each row shows its value and offers a last-value button only on the first row outside RPN
 * input. Tapping a row sends its own text back to the controller as a history value. Row alignment
 * follows the stored input-mode preference, while the last button follows the controller's current
 * input mode.
 */
package com.aldabex.powerone.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldabex.powerone.R;
import com.aldabex.powerone.controllers.CalculatorController;
import com.aldabex.powerone.models.CalculatorModel;
import com.aldabex.powerone.preferences.PowerOnePreferences;

class HistoryListAdapter extends BaseAdapter {

    private final CalculatorController _controller;

    HistoryListAdapter(CalculatorController controller) {
        _controller = controller;
    }

    @Override
    public int getCount() {
        return _controller.getModel().getHistorySize();
    }

    @Override
    public Object getItem(int position) {
        // Items are identified only by position; the returned string is the index, for example "3"
        // for row 3.
        return "" + position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HistoryListItem view;

        if (convertView == null) {
            view = new HistoryListItem(parent.getContext(), null);
        }
        else {
            // Recycled views all come from this adapter, so the cast holds.
            view = (HistoryListItem)convertView;
        }

        // Any stored input mode other than standard counts as RPN for alignment.
        boolean rpnMode = PowerOnePreferences.getInputModePreference(_controller, CalculatorModel.INPUT_MODE_STANDARD) != CalculatorModel.INPUT_MODE_STANDARD;

        String val = _controller.getModel().getHistoryElement(position);
        view.setValue(position, val, rpnMode);

        return view;
    }

    private class HistoryListItem extends RelativeLayout {
        private TextView _valueView;
        private Button _lastButton;

        public HistoryListItem(Context context, AttributeSet attrs) {
            super(context, attrs);

            LayoutInflater.from(getContext()).inflate(R.layout.history_list_item, this, true);

            _valueView = (TextView)findViewById(R.id.history_list_value);
            _lastButton = (Button)findViewById(R.id.last_button);

            _lastButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    useLastValue();
                }
            });

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    useHistoryValue();
                }
            });
        }

        private void setValue(int row, String val, boolean rpnMode) {
            boolean isRPN = _controller.getInputMode() == CalculatorModel.ExpressionMode.RPN;

            _lastButton.setVisibility(getLastButtonVisibility(row, val, isRPN));
            // A null entry is shown as an empty row.
            _valueView.setText(val == null ? "" : val);

            int gravity = Gravity.CENTER_VERTICAL;
            if (rpnMode) {
                gravity |= Gravity.LEFT;
            }
            else {
                //Even rows: left justify, odd rows: right justify
                gravity |= (row % 2 == 0) ? Gravity.LEFT : Gravity.RIGHT;
            }

            // For example, row 3 in standard mode gives 3 % 2 = 1, so it is right justified.
            _valueView.setGravity(gravity);
        }

        private int getLastButtonVisibility(int row, String val, boolean isRPN) {
            // Visible only for row 0 with a non-empty value outside RPN input, such as row 0
            // holding "42" in standard mode; otherwise it is INVISIBLE and still keeps its space
            // in the row.
            return  (!isRPN && row == 0 &&
                     val != null &&
                     val.length() > 0) ? VISIBLE : INVISIBLE;
        }

        private void useLastValue() {
            _controller.handleMessage(CalculatorController.CalculatorMessage.USE_LAST_HISTORY_VALUE, null);
        }

        private void useHistoryValue() {
            String val = _valueView.getText().toString();

            // Empty rows send nothing, since a null entry is shown as empty text.
            if (null != val && val.length() > 0) {
                _controller.handleMessage(CalculatorController.CalculatorMessage.USE_HISTORY_VALUE, val);
            }
        }
    }
}
