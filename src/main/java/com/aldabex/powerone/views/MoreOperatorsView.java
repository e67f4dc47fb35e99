/*
 * Builds a picker screen that lists extra calculator operators in titled sections, plus a radio
 * group of keypads, and hands the user's choice back to the calling activity. The constructor
 * inflates the layout through the controller. It then hides keypad choices and sections depending
 * on RPN mode and on whether the product string reads "pro". Finally it fills each section that
 * stays visible from one of the static function arrays, using createSection. Tapping an operator
 * row or switching keypad ends the screen with RESULT_OK: the result Intent carries either the
 * chosen MathFunction under "function" or the checked radio id under "keypad".
 */
package com.aldabex.powerone.views;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.aldabex.powerone.R;
import com.aldabex.powerone.controllers.MoreOperatorsController;
import com.aldabex.powerone.math.MathFunction;
import com.aldabex.powerone.math.MathFunctions;

public class MoreOperatorsView {
    /**
     * A single instance shared by every operator row that createSection adds: full width, with the
     * height set by the row's own content.
     */
    private static final ViewGroup.LayoutParams ITEM_PARAMS = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * Divider rows span the full width and are exactly one pixel high.
     */
    private static final ViewGroup.LayoutParams SEPARATOR_PARAMS = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
    
    /**
     * Activity that owns the screen; every view lookup, inflation, result and finish call goes
     * through it.
     */
    MoreOperatorsController _controller;

    /**
     * Each array lists the functions for one section and is resolved once, when the class loads;
     * the array order is the on-screen order. createSection calls getName and getHint on each
     * entry, so each lookup here must yield a non-null function.
     */
    private static final MathFunction POWER[] = {
      MathFunctions.get(R.id.power),
      MathFunctions.get(R.id.square),
      MathFunctions.get(R.id.square_root),
      MathFunctions.get(R.id.root),
      MathFunctions.get(R.id.natural_log),
      MathFunctions.get(R.id.exponential_function),
      MathFunctions.get(R.id.logarithm),
      MathFunctions.get(R.id.antilogarithm)
    };
    /**
     * The ampersand and slash entries are listed again in NUMBER, so in the pro build those two
     * functions appear in both sections.
     */
    private static final MathFunction MEASUREMENT[] = {
      MathFunctions.get(R.id.feet),
      MathFunctions.get(R.id.inches),
      MathFunctions.get(R.id.ampersand),
      MathFunctions.get(R.id.slash),
      MathFunctions.get(R.id.square_feet),
      MathFunctions.get(R.id.square_inches),
      MathFunctions.get(R.id.cubic_feet),
      MathFunctions.get(R.id.cubic_inches),
    };
    private static final MathFunction TRIG[] = {
      MathFunctions.get(R.id.sine),
      MathFunctions.get(R.id.cosine),
      MathFunctions.get(R.id.tangent),
      MathFunctions.get(R.id.arcsine),
      MathFunctions.get(R.id.arccosine),
      MathFunctions.get(R.id.arctangent),
      MathFunctions.get(R.id.hyperbolic_sine),
      MathFunctions.get(R.id.hyperbolic_cosine),
      MathFunctions.get(R.id.hyperbolic_tangent),
      MathFunctions.get(R.id.hyperbolic_arcsine),
      MathFunctions.get(R.id.hyperbolic_arccosine),
      MathFunctions.get(R.id.hyperbolic_arctangent),
      MathFunctions.get(R.id.secant),
      MathFunctions.get(R.id.cosecant),
      MathFunctions.get(R.id.cotangent),
      MathFunctions.get(R.id.pi),
      MathFunctions.get(R.id.radians),
      MathFunctions.get(R.id.degrees),
    };

    /**
     * The entries mix R.id identifiers with MathFunctions constants, and both kinds are looked up
     * through the same MathFunctions.get call.
     */
    private static final MathFunction NUMBER[] = {
      MathFunctions.get(R.id.exponent),
      MathFunctions.get(R.id.semi_colon),
      MathFunctions.get(R.id.ampersand),
      MathFunctions.get(R.id.slash),
      MathFunctions.get(R.id.reciprocal),
      MathFunctions.get(R.id.percent),
      MathFunctions.get(R.id.absolute),
      MathFunctions.get(R.id.round),
      MathFunctions.get(R.id.iround),
      MathFunctions.get(R.id.fround),
      MathFunctions.get(R.id.ipart),
      MathFunctions.get(R.id.fpart),
      MathFunctions.get(R.id.mod),
      MathFunctions.get(MathFunctions.LCM),
      MathFunctions.get(MathFunctions.GCD),
      MathFunctions.get(R.id.prime_factors),
      MathFunctions.get(R.id.degs),
      MathFunctions.get(R.id.dms),
    };

    private static final MathFunction PROGRAMMER[] = {
      MathFunctions.get(R.id.digit_A),
      MathFunctions.get(R.id.digit_B),
      MathFunctions.get(R.id.digit_C),
      MathFunctions.get(R.id.digit_D),
      MathFunctions.get(R.id.digit_E),
      MathFunctions.get(R.id.digit_F),
      MathFunctions.get(R.id.bin),
      MathFunctions.get(R.id.oct),
      MathFunctions.get(R.id.dec),
      MathFunctions.get(R.id.hex),
      MathFunctions.get(R.id.and),
      MathFunctions.get(R.id.or),
      MathFunctions.get(R.id.xor),
      MathFunctions.get(R.id.not),
      MathFunctions.get(R.id.ones_complement),
      MathFunctions.get(R.id.twos_complement),
    };

    private static final MathFunction COMPLEX[] = {
      MathFunctions.get(R.id.left_paren),
      MathFunctions.get(R.id.polar_angle),
      MathFunctions.get(R.id.right_paren),
      MathFunctions.get(R.id.polar),
      MathFunctions.get(R.id.rect),
      MathFunctions.get(R.id.real),
      MathFunctions.get(R.id.imag),
      MathFunctions.get(R.id.angle),
      MathFunctions.get(R.id.complex_quadratic_eq),
      MathFunctions.get(MathFunctions.POLYNOMIAL_ROOT)
    };
    
    private static final MathFunction PROBABILITY[] = {
      MathFunctions.get(R.id.factorial),
      MathFunctions.get(R.id.permutations),
      MathFunctions.get(R.id.combinations),
      MathFunctions.get(R.id.expected_value),
      MathFunctions.get(R.id.expected_value_tbl),
      MathFunctions.get(R.id.variance_series),
      MathFunctions.get(R.id.standard_deviation_series),
      MathFunctions.get(MathFunctions.RANDOM_INT),
      MathFunctions.get(R.id.random_int_set)
    };

    private static final MathFunction STRUCT_INPUT[] = {
      MathFunctions.get(R.id.left_brace),
      MathFunctions.get(R.id.right_brace),
      MathFunctions.get(R.id.left_bracket),
      MathFunctions.get(R.id.right_bracket),
      MathFunctions.get(R.id.transpose),
      MathFunctions.get(R.id.make_complex),
      MathFunctions.get(R.id.make_matrix),
      MathFunctions.get(R.id.make_span),
      MathFunctions.get(R.id.make_list),
      MathFunctions.get(R.id.make_series_list),
      MathFunctions.get(R.id.make_name_series_list),
      MathFunctions.get(R.id.make_complex_list),
      MathFunctions.get(R.id.make_complex_series_list)
    };

    private static final MathFunction STRUCT_DATA[] = {
      MathFunctions.get(R.id.list_labels),
      MathFunctions.get(R.id.list_data),
      MathFunctions.get(R.id.list_data_series),
      MathFunctions.get(R.id.item),
      MathFunctions.get(MathFunctions.GET_ROW),
      MathFunctions.get(MathFunctions.GET_COL),
    };

    private static final MathFunction STRUCT_MATH[] = {
      MathFunctions.get(R.id.frobenius_norm),
      MathFunctions.get(R.id.normalize),
      MathFunctions.get(R.id.path_list),
      MathFunctions.get(R.id.delete_list),
      MathFunctions.get(R.id.product),
      MathFunctions.get(MathFunctions.SORT_ASC),
      MathFunctions.get(R.id.insert_items),
      MathFunctions.get(R.id.contains),
    };

    private static final MathFunction MATRICES[] = {
      MathFunctions.get(R.id.determinant),
      MathFunctions.get(R.id.row_echelon),
      MathFunctions.get(R.id.reduced_row_echelon),
      MathFunctions.get(R.id.identity),
      MathFunctions.get(R.id.condition),
      MathFunctions.get(R.id.cross_product),
      MathFunctions.get(R.id.dot_product)
    };

    private static final MathFunction STATISTICS[] = {
      MathFunctions.get(R.id.mean),
      MathFunctions.get(R.id.mean_data),
      MathFunctions.get(R.id.minimum),
      MathFunctions.get(R.id.min_data),
      MathFunctions.get(R.id.median),
      MathFunctions.get(R.id.median_data),
      MathFunctions.get(R.id.maximum),
      MathFunctions.get(R.id.max_data),
      MathFunctions.get(R.id.std_deviation_pop),
      MathFunctions.get(R.id.std_deviation),
      MathFunctions.get(R.id.variance_pop),
      MathFunctions.get(R.id.variance),
      MathFunctions.get(R.id.scatterplot),
      MathFunctions.get(R.id.regression_power),
      MathFunctions.get(R.id.regression_exponential),
      MathFunctions.get(R.id.regression_linear),
      MathFunctions.get(R.id.regression_logarithmic),
      MathFunctions.get(R.id.regression_quadratic),
      MathFunctions.get(R.id.regression_sine),
      MathFunctions.get(MathFunctions.CORRELATION_COEFFICIENT),
      MathFunctions.get(R.id.random_normal)
    };
    
    /**
     * This section is shown only in the pro build outside RPN mode; in RPN mode the constructor
     * hides both it and its keypad choice.
     */
    private static final MathFunction CALCULUS[] = {
      MathFunctions.get(R.id.derivative),
      MathFunctions.get(R.id.derivative2),
      MathFunctions.get(R.id.integral),
      MathFunctions.get(R.id.max_func),
      MathFunctions.get(R.id.min_func),
      MathFunctions.get(R.id.double_quote),
      MathFunctions.get(R.id.varx),
    };
    
    /**
     * Must run while the controller can still take a content view, because every later
     * findViewById depends on the layout set at its start.
     */
    public MoreOperatorsView(MoreOperatorsController controller, boolean rpnMode) {
        _controller = controller;
        
        _controller.setContentView(R.layout.more_operators_view);
        
        // The layout must declare keypad_choice as a RadioGroup, because it is cast to one here.
        RadioGroup radioGroup = (RadioGroup) _controller.findViewById(R.id.keypad_choice);
        // In RPN mode the calculus keypad cannot be chosen, whatever the product.
        if (rpnMode) {
          View v = radioGroup.findViewById(R.id.calculus_keypad_ctrl);
          v.setVisibility(View.GONE);
        }
        // Pro status comes from a string resource and is compared case-insensitively, so "Pro" and
        // "PRO" count as pro too.
        boolean isProVersion = _controller.getString(R.string.template_product).equalsIgnoreCase("pro");
        
        // Free build: these five keypad choices are removed, and the user can pick only among the
        // remaining buttons in the group.
        if (!isProVersion) {
          radioGroup.findViewById(R.id.numbers_keypad_ctrl).setVisibility(View.GONE);
          radioGroup.findViewById(R.id.programmer_keypad_ctrl).setVisibility(View.GONE);
          radioGroup.findViewById(R.id.matrix_keypad_ctrl).setVisibility(View.GONE);
          radioGroup.findViewById(R.id.statistics_keypad_ctrl).setVisibility(View.GONE);
          radioGroup.findViewById(R.id.calculus_keypad_ctrl).setVisibility(View.GONE);
        }
        // The caller passes the keypad currently in use. When the extra is missing, -1 goes to
        // check, which on a RadioGroup clears the selection.
        int keyboardSel = controller.getIntent().getIntExtra("current_keypad", -1);
        radioGroup.check(keyboardSel);
        // The listener is attached only after check, so pre-selecting the current keypad does not
        // fire it and close the screen at once. Each later change returns the newly checked id and
        // finishes.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
          public void onCheckedChanged(RadioGroup group, int checkedId) {
            Intent result = new Intent();
            result.putExtra("keypad", checkedId);
            _controller.setResult(android.app.Activity.RESULT_OK, result);
            _controller.finish();
          }});

        // These three sections are filled in every build and in both modes.
        createSection(R.id.powers_logs_section, POWER);
        createSection(R.id.measurement_section, MEASUREMENT);
        createSection(R.id.trigonometry_section, TRIG);
        
        if (isProVersion) {
          createSection(R.id.number_section, NUMBER);
          createSection(R.id.programmer_section, PROGRAMMER);
          createSection(R.id.complex_section, COMPLEX);
          createSection(R.id.probability_section, PROBABILITY);
          createSection(R.id.struct_input_section, STRUCT_INPUT);
          createSection(R.id.struct_data_section, STRUCT_DATA);
          createSection(R.id.struct_math_section, STRUCT_MATH);
          createSection(R.id.matrices_section, MATRICES);
          createSection(R.id.statistics_section, STATISTICS);
          // In RPN mode neither the calculus rows nor their header are shown, matching the
          // calculus keypad choice hidden above.
          if (!rpnMode) {
            createSection(R.id.calculus_section, CALCULUS);
           }
          else
          {
            View v = _controller.findViewById(R.id.calculus_section);
            v.setVisibility(View.GONE);
            _controller.findViewById(R.id.calculus_header).setVisibility(View.GONE);
          }
        }
        else {
          // Hide the pro sections
          _controller.findViewById(R.id.number_header).setVisibility(View.GONE);
          _controller.findViewById(R.id.number_section).setVisibility(View.GONE);
          _controller.findViewById(R.id.programmer_header).setVisibility(View.GONE);
          _controller.findViewById(R.id.programmer_section).setVisibility(View.GONE);
          _controller.findViewById(R.id.complex_header).setVisibility(View.GONE);
          _controller.findViewById(R.id.complex_section).setVisibility(View.GONE);
          _controller.findViewById(R.id.probability_header).setVisibility(View.GONE);
          _controller.findViewById(R.id.probability_section).setVisibility(View.GONE);
          _controller.findViewById(R.id.struct_input_header).setVisibility(View.GONE);
          _controller.findViewById(R.id.struct_input_section).setVisibility(View.GONE);
          _controller.findViewById(R.id.struct_data_header).setVisibility(View.GONE);
          _controller.findViewById(R.id.struct_data_section).setVisibility(View.GONE);
          _controller.findViewById(R.id.struct_math_header).setVisibility(View.GONE);
          _controller.findViewById(R.id.struct_math_section).setVisibility(View.GONE);
          _controller.findViewById(R.id.matrices_header).setVisibility(View.GONE);
          _controller.findViewById(R.id.matrices_section).setVisibility(View.GONE);
          _controller.findViewById(R.id.statistics_header).setVisibility(View.GONE);
          _controller.findViewById(R.id.statistics_section).setVisibility(View.GONE);
          _controller.findViewById(R.id.calculus_header).setVisibility(View.GONE);
          _controller.findViewById(R.id.calculus_section).setVisibility(View.GONE);
        }
    }

    /**
     * Appends one inflated row per function to the view with id sectionId, with dividers in
     * between; that view must be a LinearLayout or the cast fails. With n functions it adds 2n-1
     * children: POWER's 8 functions give 8 rows and 7 dividers. An empty array adds nothing.
     */
    private void createSection(int sectionId, MathFunction[] listItems) {
        LinearLayout section = (LinearLayout)_controller.findViewById(sectionId);
        
        for (int i = 0; i < listItems.length; ++i) {
            // The row is inflated without a parent, so its XML root layout params are not applied;
            // ITEM_PARAMS is set on it further down instead. A new row is inflated on each pass.
            View view = _controller.getLayoutInflater().inflate(R.layout.more_operators_item, null);
            // Final local, so the click listener below captures this pass's function rather than a
            // later one.
            final MathFunction func = listItems[i];
            
            // Add a dividing line first, if not the first item
            if (i != 0) {
              // The divider goes in before the row, so each line sits between two rows and never
              // above the first or below the last.
              section.addView(getDivider());
            }
            
            TextView name = (TextView) view.findViewById(R.id.operator_name);
            name.setText(func.getName());

            TextView desc = (TextView) view.findViewById(R.id.operator_hint);
            desc.setText(func.getHint());

            view.setLayoutParams(ITEM_PARAMS);
            // The id is the row's index inside its own section, so ids 0, 1, 2 and so on recur in
            // every section.
            view.setId(i);
            section.addView(view);
            
            //return the selection to the invoker
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent result = new Intent();
                    result.putExtra("function", func);
                    _controller.setResult(android.app.Activity.RESULT_OK, result);
                    _controller.finish();
                }
            });
        }
    }

    /**
     * A fresh divider is built on each call, because one View can be added to only one parent.
     */
    private View getDivider() {
      View divider = new View(_controller);
      divider.setLayoutParams(SEPARATOR_PARAMS);
      divider.setBackgroundColor(_controller.getResources().getColor(R.color.list_text_light));
      return divider;
    }
}
