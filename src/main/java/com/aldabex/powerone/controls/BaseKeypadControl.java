/*
 * Base for keypad views: a TableLayout that inflates the layout chosen by a subclass into itself.
 * Once addButtonListeners is called, it walks every descendant button and registers itself as the
 * click listener for each one whose view id maps to a math function. A click looks the function up
 * again by id and forwards it to the controller as a MATH_FUNCTION message. setController must run
 * before the first click, because onClick uses the controller without a null check.
 */
package com.aldabex.powerone.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TableLayout;

import com.aldabex.powerone.R;
import com.aldabex.powerone.controllers.CalculatorController;
import com.aldabex.powerone.math.MathFunction;
import com.aldabex.powerone.math.MathFunctions;

public abstract class BaseKeypadControl extends TableLayout implements View.OnClickListener {

    private static final String TAG = "BaseKeypadControl";

    protected CalculatorController _calculatorController;

    public BaseKeypadControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);

        if (isInEditMode()) {
            return;
        }
    }

    public void setController(CalculatorController controller) {
        _calculatorController = controller;
    }

    public void addButtonListeners() {
        addButtonListeners(this);
    }

    /**
     * Recurses into nested groups, so buttons at any depth inside table rows are reached.
     */
    public void addButtonListeners(ViewGroup view) {
        int viewCount = view.getChildCount();
        for (int i=0; i<viewCount; i++) {
            View v = view.getChildAt(i);

            if (v instanceof ViewGroup) {
                addButtonListeners((ViewGroup)v);
            }
            else if (v instanceof Button || v instanceof ImageButton) {
                // RadioButton extends Button; radio toggles are skipped here and never get this
                // listener.
                if (!(v instanceof RadioButton)) {
                    if (MathFunctions.containsFunction(v.getId())) {
                        MathFunction func = MathFunctions.get(v.getId());
                        if (func != null) {
                            v.setOnClickListener(this);
                        }
                    }
                    else {
                        // Buttons with no mapped function get no listener and are only logged.
                        Log.e(TAG, "Missing action function for button '" + (v instanceof Button ? ((Button)v).getText() : "") + "' [" + v.getId() + "]");
                    }
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        Log.d(TAG, "OnClick: " + id);

        MathFunction func = MathFunctions.get(id);

        Log.d(TAG, "OnClick got math function: " + _calculatorController);

        _calculatorController.handleMessage(CalculatorController.CalculatorMessage.MATH_FUNCTION, func);
    }

    public View getMoreButton() {
        return findViewById(R.id.more);
    }

    /**
     * Called during onFinishInflate, so each subclass returns a constant layout resource.
     */
    protected abstract int getLayoutId();
}
