/*
 * Expression display that stacks two inputs in one frame: a text field for standard entry and a
 * list for RPN stack entry. It brings the input for the current mode to the front. Caret and
 * hardware-keyboard listeners are stored so that setMode and the lazily built RPN adapter can
 * reapply them later. The RPN adapter is created on first use with whatever list item layout is
 * set at that moment. So setStandardInputControlSizes with largeText must run before any listener
 * setter, RPN-mode setSelection or setRPN call if the large item layout is wanted.
 */
package com.aldabex.powerone.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.aldabex.powerone.R;
import com.aldabex.powerone.models.CalculatorModel;

public class ExpressionControl extends FrameLayout {

    private CalculatorModel.ExpressionMode _mode = CalculatorModel.ExpressionMode.STANDARD;
    private NoIMEEditText _standardCtrl;
    private ListView _rpnCtrl;
    private RPNListAdapter _rpnArrayAdapter = null;
    private Button _clearButton;
    private ICaretChangeListener _caretChangeListener;
    private IHardwareKeyboardListener _hardwareKeyboardListener;

    /**
     * Read only when the RPN adapter is first created; later changes do not reach an adapter that
     * already exists.
     */
    private int _rpnListItemResourceId = R.layout.rpn_list_item;

    public ExpressionControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        LayoutInflater.from(getContext()).inflate(R.layout.expression_ctrl, this, true);

        if (isInEditMode()) {
            return;
        }

        _standardCtrl = (NoIMEEditText)findViewById(R.id.standard_input);
        _rpnCtrl = (ListView)findViewById(R.id.rpn_input);
        _clearButton = (Button)findViewById(R.id.x_button);

        // A zero cache color hint keeps the list background transparent while it scrolls.
        _rpnCtrl.setCacheColorHint(0);
    }

    public void setMode(CalculatorModel.ExpressionMode mode) {
        _mode = mode;

        // The single child is the root inflated from the expression layout, which is expected to
        // hold both inputs.
        ViewGroup vg = (ViewGroup)getChildAt(0);

        switch (mode) {
            case STANDARD:
                vg.bringChildToFront(_standardCtrl);
                _standardCtrl.setCaretChangeListener(_caretChangeListener);
                _standardCtrl.setHardwareKeyboardListener(_hardwareKeyboardListener);
                break;

            case RPN:
                vg.bringChildToFront(_rpnCtrl);
                // In RPN mode the hidden text field is detached from both listeners, so it cannot
                // report caret or key events.
                _standardCtrl.setCaretChangeListener(null);
                _standardCtrl.setHardwareKeyboardListener(null);
                break;
        }

        vg.invalidate();
    }

    public void setClearButtonClickListener(View.OnClickListener listener) {
        _clearButton.setOnClickListener(listener);
    }

    public void setCaretChangeListener(ICaretChangeListener listener) {
        //Need to grab the listener for lazy init of arrayadapter
        _caretChangeListener = listener;

        _standardCtrl.setCaretChangeListener(listener);
        getRPNArrayAdapter().setCaretChangeListener(listener);
    }

    public void setHardwareKeyboardListener(IHardwareKeyboardListener listener) {
        _hardwareKeyboardListener = listener;

        _standardCtrl.setHardwareKeyboardListener(listener);
        getRPNArrayAdapter().setHardwareKeyboardListener(listener);
    }

    /**
     *  Used to manually set the size of the text control
     * @param dpHeight height in DP.
     * @param textSizeSP text size in SP
     * @param largeText True to make text larger, false to keep current size
     */
    public void setStandardInputControlSizes(int dpHeight, float textSizeSP, boolean largeText) {
        ViewGroup.LayoutParams params = getLayoutParams();

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        // The value is taken as dp. For example, 60 at density 2.0 gives 120 px.
        // Layout params must already be set by a parent.
        params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpHeight, metrics);

        if (largeText) {
            // The size is converted from sp to pixels here and applied in pixel units; for
            // example, 20 sp at a scaled density of 2.0 gives 40 px.
            _standardCtrl.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSP, metrics));

            _rpnListItemResourceId = R.layout.rpn_list_item_large;
        }
    }

    public void setText(String text) {
        _standardCtrl.setText(text);
    }

    public void setSelection(int selection) {
        if (_mode == CalculatorModel.ExpressionMode.STANDARD) {
            _standardCtrl.setSelection(selection);
        }
        else {
            getRPNArrayAdapter().setCaretPosition(selection);
        }
    }

    private RPNListAdapter getRPNArrayAdapter() {
        if (null == _rpnArrayAdapter) {
            // The field is assigned before the listener calls below, so their nested
            // getRPNArrayAdapter calls return this adapter instead of creating another.
            _rpnArrayAdapter = new RPNListAdapter(getContext(), _rpnListItemResourceId);
            _rpnCtrl.setAdapter(_rpnArrayAdapter);

            getRPNArrayAdapter().setCaretChangeListener(_caretChangeListener);
            getRPNArrayAdapter().setHardwareKeyboardListener(_hardwareKeyboardListener);
        }

        return _rpnArrayAdapter;
    }

    public void setRPN(String[] values, int selection) {
        RPNListAdapter adapter = getRPNArrayAdapter();

        adapter.setListItems(values, selection);

        // Scrolls to the last entry, for example index 2 for three values.
        _rpnCtrl.setSelection(values.length - 1);
    }
}
