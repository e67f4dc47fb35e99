/*
 * Maps each calculator key id to a MathFunction descriptor in one shared table, which the static
 * initializer fills once and which is read through containsFunction and get. Keys are layout R.id
 * values plus the int constants declared here for functions that have no resource id. Each
 * descriptor records a name resource, the text the key inserts, a hint resource, an operand count
 * or the RPN_PUSH_TO_DISPLAY sentinel, two flags, and an engine id. The engine id is the ordinal
 * of a MathOpId or FuncId constant, or -1 when no operation backs the key. Because ordinals rather
 * than enum references are stored, the declaration order of both enums is part of what each entry
 * means.
 */
package com.aldabex.powerone.math;

import android.util.SparseArray;
import android.view.KeyEvent;

import com.aldabex.powerone.R;

/**
 * Holds only static state and static lookups. Java runs the static initializer on first use of the
 * class, so the table is complete before the first call to get or containsFunction returns.
 */
public class MathFunctions {
    /**
     * Sentinel placed in a descriptor's operand-count slot for keys that contribute text rather
     * than an operation, such as digits, separators, brackets, units, the constant pi and the base
     * markers. Being negative, it cannot be mistaken for the operand counts 0 to 4 that the other
     * entries use.
     */
    public static int RPN_PUSH_TO_DISPLAY = -2;
    /**
     * Sits one above RPN_PUSH_TO_DISPLAY, so the two negative sentinels differ from each other and
     * from every nonnegative operand count in the table.
     */
    public static int RPN_DONE = -1;

    // Keys for additional functions
    public static final int PCT2 = 2113929272;
    /**
     * These int constants key entries that have no generated R.id, and they share one SparseArray
     * with the R.id keys. Every constant here differs from the others. If one ever equalled an
     * R.id, the later put would silently replace the earlier entry, since SparseArray keeps a
     * single value per key. The numbering skips some values, and PCT2 lies above all the rest.
     */
    public static final int FLOOR = 2113929223;
    public static final int CEILING = 2113929224;
    public static final int GCD = 2113929225;
    public static final int LCM = 2113929226;
    /**
     * Registered with four operands for poly(, while the R.id.complex_quadratic_eq entry reaches
     * the same FuncPoly with three, so the operand count comes from the key and not from the
     * function.
     */
    public static final int POLYNOMIAL_ROOT = 2113929227;
    /**
     * Inserts abs( and maps to FuncAbs, exactly like R.id.absolute. Only its name and hint
     * resources differ, so both keys evaluate identically.
     */
    public static final int DISTANCE = 2113929229;
    public static final int CONJUGATE = 2113929230;
    /**
     * Backs rand(), the only entry that inserts both parentheses and takes zero operands as a
     * prefix function.
     */
    public static final int RANDOM = 2113929231;
    public static final int RANDOM_INT = 2113929232;
    public static final int RANDOM_TABLE = 2113929233;
    /**
     * Takes four operands, while RANDOM_TABLE takes two, although both build tables.
     */
    public static final int RANDOM_INT_TABLE = 2113929234;
    public static final int NORMAL_S = 2113929235;
    public static final int INVERSE_NORMAL = 2113929236;
    public static final int ROW_SWAP = 2113929237;
    public static final int FILL = 2113929238;
    public static final int AUGMENT = 2113929239;
    public static final int APPEND = 2113929240;
    public static final int SUBLIST = 2113929241;
    public static final int REDIMENSION = 2113929242;
    public static final int SORT_ASC = 2113929243;
    public static final int SORT_DESC = 2113929244;
    public static final int DIMENSION = 2113929245;
    public static final int GET_COL = 2113929246;
    public static final int GET_ROW = 2113929247;
    public static final int NUM_COLS = 2113929249;
    public static final int NUM_ROWS = 2113929250;
    public static final int COL_NORM = 2113929251;
    public static final int ROW_NORM = 2113929252;
    public static final int CUMULATIVE_SUM = 2113929253;
    public static final int ROW_ADD = 2113929254;
    public static final int ROW_MULT = 2113929255;
    public static final int ROW_MULT_ADD = 2113929256;
    public static final int SUM_SQUARED = 2113929257;
    public static final int SUM_XY = 2113929258;
    public static final int REGRESSION_A = 2113929259;
    public static final int REGRESSION_B = 2113929260;
    public static final int CORRELATION_COEFFICIENT = 2113929261;
    public static final int COEFFICIENT_OF_DETERMINATION = 2113929262;
    public static final int PREDICTED_X = 2113929263;
    public static final int PREDICTED_Y = 2113929264;
    public static final int RANGE = 2113929265;
    public static final int SUMMATION = 2113929266;
    public static final int COUNT = 2113929267;
    public static final int QUARTILE1 = 2113929268;
    public static final int QUARTILE3 = 2113929269;
    /**
     * SHIFT_LEFT and SHIFT_RIGHT are the only constant-keyed entries whose engine id is a MathOpId
     * ordinal (OpSL, OpSR). Every other constant key carries a FuncId ordinal.
     */
    public static final int SHIFT_LEFT = 2113929270;
    public static final int SHIFT_RIGHT = 2113929271;

    /**
     * Holds one descriptor per key. Five keys are mapped to null on purpose, so a null from get
     * does not by itself mean the key is unknown. The 200 is only an initial capacity, and
     * SparseArray grows if more entries are put. The only writes to this table in the file are the
     * puts in the static block.
     */
    private static SparseArray<MathFunction> _functions =
            new SparseArray<MathFunction>(200);

    static {
        // populate with default keys
        _functions.put(R.id.blank, null);
        // The null-valued entries (blank, blank2, equals, clear_history and more) mark these keys
        // as known while giving them no descriptor. containsFunction reports them as present, and
        // get returns null for them.
        _functions.put(R.id.blank2, null);
        _functions.put(R.id.equals, null);
        _functions.put(R.id.clear_history, null);
        _functions.put(R.id.more, null);
        // Text-key layout: name resource, inserted text, blank hint, RPN_PUSH_TO_DISPLAY instead
        // of an operand count, fifth argument true, sixth false, and -1 because no engine
        // operation backs the key. The -1 engine id occurs only on text keys like this one and on
        // the plain enter key.
        _functions.put(R.id.digit_0, new MathFunction (R.string.digit_0, "0", R.string.blank, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.digit_1, new MathFunction (R.string.digit_1, "1", R.string.blank, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.digit_2, new MathFunction (R.string.digit_2, "2", R.string.blank, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.digit_3, new MathFunction (R.string.digit_3, "3", R.string.blank, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.digit_4, new MathFunction (R.string.digit_4, "4", R.string.blank, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.digit_5, new MathFunction (R.string.digit_5, "5", R.string.blank, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.digit_6, new MathFunction (R.string.digit_6, "6", R.string.blank, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.digit_7, new MathFunction (R.string.digit_7, "7", R.string.blank, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.digit_8, new MathFunction (R.string.digit_8, "8", R.string.blank, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.digit_9, new MathFunction (R.string.digit_9, "9", R.string.blank, RPN_PUSH_TO_DISPLAY, true, false, -1));
        // Binary operators take 2 operands, a false fifth argument and a true sixth argument, and
        // carry a MathOpId ordinal. Across the whole table the sixth argument is true for exactly
        // the ten MathOpId entries and false for every FuncId or -1 entry, so it has to change
        // together with the choice of enum.
        _functions.put(R.id.add,
                new MathFunction (R.string.plus_name, "+", R.string.plus_hint, 2, false, true, MathOpId.OpAdd.ordinal()));
        _functions.put(R.id.subtract,
                new MathFunction (R.string.minus_name, "-", R.string.minus_hint, 2, false, true, MathOpId.OpSub.ordinal()));
        // With MathOpId ordinals, divide stores OpDiv = 6 and multiply stores OpMul = 5, counted
        // from OpNeg = 0 in the enum below.
        _functions.put(R.id.divide, new MathFunction (R.string.divide_name, "/", R.string.divide_hint, 2, false, true, MathOpId.OpDiv.ordinal()));
        _functions.put(R.id.multiply, new MathFunction (R.string.multiply_name, "*", R.string.multiply_hint, 2, false, true, MathOpId.OpMul.ordinal()));
        // Both separators are registered, "." here and "," for eurodecimal. They are plain text
        // keys with no engine id, so choosing between them affects only the inserted text.
        _functions.put(R.id.decimal, new MathFunction (R.string.decimal_name, ".", R.string.decimal_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.eurodecimal, new MathFunction (R.string.eurodecimal_name, ",", R.string.eurodecimal_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        // Inserts the same "-" as subtract, but as the one-operand OpNeg with a true fifth
        // argument. The descriptor, not the text, is what tells negation from subtraction.
        _functions.put(R.id.plus_minus, new MathFunction (R.string.plus_minus_name, "-", R.string.blank, 1, true, true, MathOpId.OpNeg.ordinal()));
        _functions.put(R.id.left_paren, new MathFunction (R.string.left_paren_name, "(", R.string.left_paren_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.right_paren, new MathFunction (R.string.right_paren_name, ")", R.string.right_paren_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        // Passes the int KeyEvent.KEYCODE_DEL where every other entry passes a string, so this
        // entry is built through a constructor overload that takes a key code in place of text.
        _functions.put(R.id.backspace, new MathFunction (R.string.backspace_name, KeyEvent.KEYCODE_DEL, R.string.blank, RPN_PUSH_TO_DISPLAY, true, false, -1));
        // Inserts "1/" ahead of the operand with a true fifth argument. R.id.inverse reaches the
        // same FuncRecip but writes "^-1" with the same flags.
        _functions.put(R.id.reciprocal,
                new MathFunction (R.string.reciprocal_name, "1/", R.string.reciprocal_hint, 1, true, false, FuncId.FuncRecip.ordinal()));
        // This is the one-operand FuncPct. PCT2 registers the two-operand FuncPct2 with the same
        // name, text and hint resources, so only the key and the operand count separate the two
        // percent forms.
        _functions.put(R.id.percent,
                new MathFunction (R.string.percent_name, "%", R.string.percent_hint, 1, false, false, FuncId.FuncPct.ordinal()));
        _functions.put(PCT2,
                new MathFunction (R.string.percent_name, "%", R.string.percent_hint, 2, false, false, FuncId.FuncPct2.ordinal()));
        // Uses the suffix "^2" with a false fifth argument, like the other entries whose text goes
        // after an operand: +, -, /, *, ^, %, << and >>.
        _functions.put(R.id.square,
                new MathFunction (R.string.square_name, "^2", R.string.square_hint, 1, false, false, FuncId.FuncSquared.ordinal()));
        _functions.put(R.id.square_root,
                new MathFunction (R.string.square_root_name, "sqrt(", R.string.square_root_hint, 1, true, false, FuncId.FuncSqrt.ordinal()));
        // Inserts "E", the same text as digit_E. The two keys differ only in their name and hint
        // resources, so the inserted text alone does not identify which key was pressed.
        _functions.put(R.id.exponent, new MathFunction (R.string.exponent_name, "E", R.string.exponent_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.power,
                new MathFunction (R.string.power_name, "^", R.string.power_hint, 2, false, true, MathOpId.OpPow.ordinal()));
        // Takes two operands through the prefix root(, unlike square_root, which takes one through
        // sqrt(.
        _functions.put(R.id.root,
                new MathFunction (R.string.root_name, "root(", R.string.root_hint, 2, true, false, FuncId.FuncRoot.ordinal()));
        _functions.put(R.id.natural_log,
                new MathFunction (R.string.natural_log_name, "ln(", R.string.natural_log_hint, 1, true, false, FuncId.FuncLog.ordinal()));
        _functions.put(R.id.exponential_function,
                new MathFunction (R.string.exponential_function_name, "exp(", R.string.exponential_function_hint, 1, true, false, FuncId.FuncExp.ordinal()));
        // logarithm maps to FuncLog10, while natural_log above maps to FuncLog. antilogarithm on
        // the next line maps to FuncALog10.
        _functions.put(R.id.logarithm, new MathFunction (R.string.logarithm_name, "log(", R.string.logarithm_hint, 1, true, false, FuncId.FuncLog10.ordinal()));
        _functions.put(R.id.antilogarithm, new MathFunction (R.string.antilogarithm_name, "alog(", R.string.antilogarithm_hint, 1, true, false, FuncId.FuncALog10.ordinal()));
        _functions.put(R.id.semi_colon, new MathFunction (R.string.semi_colon_name, ";", R.string.semi_colon_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        // ampersand and slash are text keys with a false fifth argument, unlike most text keys.
        // slash inserts U+2044, the fraction slash, rather than "/", so it never matches the
        // divide key's text.
        _functions.put(R.id.ampersand, new MathFunction (R.string.ampersand_name, "&", R.string.ampersand_hint, RPN_PUSH_TO_DISPLAY, false, false, -1));
        _functions.put(R.id.slash, new MathFunction (R.string.slash_name, "\u2044", R.string.slash_hint, RPN_PUSH_TO_DISPLAY, false, false, -1));
        // The trigonometric entries all follow the prefix-function layout: one operand, a true
        // fifth argument, a false sixth argument and a FuncId ordinal.
        _functions.put(R.id.sine, new MathFunction (R.string.sine_name, "sin(", R.string.sine_hint, 1, true, false, FuncId.FuncSin.ordinal()));
        _functions.put(R.id.cosine, new MathFunction (R.string.cosine_name, "cos(", R.string.cosine_hint, 1, true, false, FuncId.FuncCos.ordinal()));
        _functions.put(R.id.tangent, new MathFunction (R.string.tangent_name, "tan(", R.string.tangent_hint, 1, true, false, FuncId.FuncTan.ordinal()));
        _functions.put(R.id.arcsine, new MathFunction (R.string.arcsine_name, "asin(", R.string.arcsine_hint, 1, true, false, FuncId.FuncAsin.ordinal()));
        _functions.put(R.id.arccosine, new MathFunction (R.string.arccosine_name, "acos(", R.string.arccosine_hint, 1, true, false, FuncId.FuncAcos.ordinal()));
        _functions.put(R.id.arctangent, new MathFunction (R.string.arctangent_name, "atan(", R.string.arctangent_hint, 1, true, false, FuncId.FuncAtan.ordinal()));
        // Enters pi as the text "pi" with no engine id, the same way the digits are entered.
        _functions.put(R.id.pi, new MathFunction (R.string.pi_name, "pi", R.string.pi_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.secant, new MathFunction (R.string.secant_name, "sec(", R.string.secant_hint, 1, true, false, FuncId.FuncSecant.ordinal()));
        _functions.put(R.id.cosecant, new MathFunction (R.string.cosecant_name, "csc(", R.string.cosecant_hint, 1, true, false, FuncId.FuncCosec.ordinal()));
        _functions.put(R.id.cotangent, new MathFunction (R.string.cotangent_name, "cot(", R.string.cotangent_hint, 1, true, false, FuncId.FuncCotan.ordinal()));
        _functions.put(R.id.radians, new MathFunction (R.string.radians_name, "radians(", R.string.radians_hint, 1, true, false, FuncId.FuncRadians.ordinal()));
        _functions.put(R.id.degrees, new MathFunction (R.string.degrees_name, "degrees(", R.string.degrees_hint, 1, true, false, FuncId.FuncDegrees.ordinal()));
        // Unit keys insert symbols as text. inches inserts the same double-quote character as the
        // double_quote key further down, and the area and volume units use the superscript
        // characters U+00B2 and U+00B3.
        _functions.put(R.id.feet, new MathFunction (R.string.feet_name, "'", R.string.feet_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.inches, new MathFunction (R.string.inches_name, "\"", R.string.inches_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.square_feet,
                new MathFunction (R.string.square_feet_name, "ft\u00B2", R.string.square_feet_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.square_inches,
                new MathFunction (R.string.square_inches_name, "in\u00B2", R.string.square_inches_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.cubic_feet,
                new MathFunction (R.string.cubic_feet_name, "ft\u00B3", R.string.cubic_feet_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.cubic_inches,
                new MathFunction (R.string.cubic_inches_name, "in\u00B3", R.string.cubic_inches_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.hyperbolic_sine,
                new MathFunction (R.string.hyperbolic_sine_name, "sinh(", R.string.hyperbolic_sine_hint, 1, true, false, FuncId.FuncSinh.ordinal()));
        _functions.put(R.id.hyperbolic_cosine,
                new MathFunction (R.string.hyperbolic_cosine_name, "cosh(", R.string.hyperbolic_cosine_hint, 1, true, false, FuncId.FuncCosh.ordinal()));
        _functions.put(R.id.hyperbolic_tangent,
                new MathFunction (R.string.hyperbolic_tangent_name, "tanh(", R.string.hyperbolic_tangent_hint, 1, true, false, FuncId.FuncTanh.ordinal()));
        _functions.put(R.id.hyperbolic_arcsine,
                new MathFunction (R.string.hyperbolic_arcsine_name, "asinh(", R.string.hyperbolic_arcsine_hint, 1, true, false, FuncId.FuncAsinh.ordinal()));
        _functions.put(R.id.hyperbolic_arccosine,
                new MathFunction (R.string.hyperbolic_arccosine_name, "acosh(", R.string.hyperbolic_arccosine_hint, 1, true, false, FuncId.FuncAcosh.ordinal()));
        _functions.put(R.id.hyperbolic_arctangent,
                new MathFunction (R.string.hyperbolic_arctangent_name, "atanh(", R.string.hyperbolic_arctangent_hint, 1, true, false, FuncId.FuncAtanh.ordinal()));
        // absolute is one of two keys on FuncAbs. The DISTANCE entry further down inserts the same
        // abs( text.
        _functions.put(R.id.absolute, new MathFunction (R.string.absolute_name, "abs(", R.string.absolute_hint, 1, true, false, FuncId.FuncAbs.ordinal()));
        _functions.put(R.id.ipart, new MathFunction (R.string.ipart_name, "ipart(", R.string.ipart_hint, 1, true, false, FuncId.FuncIPart.ordinal()));
        _functions.put(R.id.fpart, new MathFunction (R.string.fpart_name, "fpart(", R.string.fpart_hint, 1, true, false, FuncId.FuncFPart.ordinal()));
        // Takes two operands here. R.id.iround reuses FuncRound with one operand.
        _functions.put(R.id.round, new MathFunction (R.string.round_name, "round(", R.string.round_hint, 2, true, false, FuncId.FuncRound.ordinal()));
        _functions.put(R.id.angle, new MathFunction (R.string.angle_name, "theta(", R.string.angle_hint, 1, true, false, FuncId.FuncTheta.ordinal()));
        _functions.put(R.id.imag, new MathFunction (R.string.imag_name, "imag(", R.string.imag_hint, 1, true, false, FuncId.FuncImag.ordinal()));
        _functions.put(R.id.real, new MathFunction (R.string.real_name, "real(", R.string.real_hint, 1, true, false, FuncId.FuncReal.ordinal()));
        _functions.put(R.id.rect, new MathFunction (R.string.rect_name, "rect(", R.string.rect_hint, 1, true, false, FuncId.FuncToRect.ordinal()));
        // mod( takes two operands and uses the prefix layout, unlike the infix binary operators
        // above.
        _functions.put(R.id.mod, new MathFunction (R.string.mod_name, "mod(", R.string.mod_hint, 2, true, false, FuncId.FuncMod.ordinal()));
        _functions.put(R.id.dms, new MathFunction (R.string.dms_name, "dms(", R.string.dms_hint, 1, true, false, FuncId.FuncDMS.ordinal()));
        _functions.put(R.id.degs, new MathFunction (R.string.degs_name, "degs(", R.string.degs_hint, 1, true, false, FuncId.FuncDegs.ordinal()));
        _functions.put(R.id.polar, new MathFunction (R.string.polar_name, "polar(", R.string.polar_hint, 1, true, false, FuncId.FuncToPolar.ordinal()));
        // The hex digits A to F are text keys like 0 to 9. digit_E shares its text "E" with the
        // exponent key.
        _functions.put(R.id.digit_A, new MathFunction (R.string.digit_A_name, "A", R.string.digit_A_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.digit_B, new MathFunction (R.string.digit_B_name, "B", R.string.digit_B_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.digit_C, new MathFunction (R.string.digit_C_name, "C", R.string.digit_C_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.digit_D, new MathFunction (R.string.digit_D_name, "D", R.string.digit_D_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.digit_E, new MathFunction (R.string.digit_E_name, "E", R.string.digit_E_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.digit_F, new MathFunction (R.string.digit_F_name, "F", R.string.digit_F_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        // and, or and xor are two-operand prefix functions with FuncId ordinals. The bitwise not
        // below is instead the unary operator OpNot written as "~".
        _functions.put(R.id.and, new MathFunction (R.string.and_name, "and(", R.string.and_hint, 2, true, false, FuncId.FuncAnd.ordinal()));
        _functions.put(R.id.or, new MathFunction (R.string.or_name, "or(", R.string.or_hint, 2, true, false, FuncId.FuncOr.ordinal()));
        _functions.put(R.id.xor, new MathFunction (R.string.xor_name, "xor(", R.string.xor_hint, 2, true, false, FuncId.FuncXOr.ordinal()));
        // The shifts follow the infix-operator layout (2 operands, false fifth argument, true
        // sixth argument). They are keyed by constants rather than by R.id.
        _functions.put(SHIFT_LEFT, new MathFunction (R.string.shift_left_name, "<<", R.string.shift_left_hint, 2, false, true, MathOpId.OpSL.ordinal()));
        _functions.put(SHIFT_RIGHT, new MathFunction (R.string.shift_right_name, ">>", R.string.shift_right_hint, 2, false, true, MathOpId.OpSR.ordinal()));
        // Apart from plus_minus, this is the only entry with both the fifth and the sixth argument
        // true, which makes these two the unary MathOpId entries.
        _functions.put(R.id.not, new MathFunction (R.string.not_name, "~", R.string.not_hint, 1, true, true, MathOpId.OpNot.ordinal()));
        // The base markers "_b", "_d", "_o" and "_h" are text keys with a false fifth argument,
        // like the other texts placed after a number.
        _functions.put(R.id.bin, new MathFunction (R.string.bin_name, "_b", R.string.bin_hint, RPN_PUSH_TO_DISPLAY, false, false, -1));
        _functions.put(R.id.dec, new MathFunction (R.string.dec_name, "_d", R.string.dec_hint, RPN_PUSH_TO_DISPLAY, false, false, -1));
        _functions.put(R.id.oct, new MathFunction (R.string.oct_name, "_o", R.string.oct_hint, RPN_PUSH_TO_DISPLAY, false, false, -1));
        _functions.put(R.id.hex, new MathFunction (R.string.hex_name, "_h", R.string.hex_hint, RPN_PUSH_TO_DISPLAY, false, false, -1));
        _functions.put(R.id.left_bracket, new MathFunction (R.string.left_bracket_name, "[", R.string.left_bracket_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.right_bracket, new MathFunction (R.string.right_bracket_name, "]", R.string.right_bracket_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.cross_product, new MathFunction (R.string.cross_product_name, "cross(", R.string.cross_product_hint, 2, true, false, FuncId.FuncCross.ordinal()));
        _functions.put(R.id.dot_product, new MathFunction (R.string.dot_product_name, "dot(", R.string.dot_product_hint, 2, true, false, FuncId.FuncDot.ordinal()));
        // Shares FuncRecip with reciprocal but writes the suffix "^-1". The fifth argument stays
        // true, as it does for reciprocal.
        _functions.put(R.id.inverse, new MathFunction (R.string.inverse_name, "^-1", R.string.inverse_hint, 1, true, false, FuncId.FuncRecip.ordinal()));
        _functions.put(R.id.determinant, new MathFunction (R.string.determinant_name, "det(", R.string.determinant_hint, 1, true, false, FuncId.FuncDet.ordinal()));
        _functions.put(R.id.row_echelon, new MathFunction (R.string.row_echelon_name, "ref(", R.string.row_echelon_hint, 1, true, false, FuncId.FuncRef.ordinal()));
        _functions.put(R.id.reduced_row_echelon,
                new MathFunction (R.string.reduced_row_echelon_name, "rref(", R.string.reduced_row_echelon_hint, 1, true, false, FuncId.FuncRRef.ordinal()));
        _functions.put(R.id.transpose, new MathFunction (R.string.transpose_name, "trans(", R.string.transpose_hint, 1, true, false, FuncId.FuncTrans.ordinal()));
        _functions.put(R.id.identity, new MathFunction (R.string.identity_name, "identity(", R.string.identity_hint, 1, true, false, FuncId.FuncIdentity.ordinal()));
        _functions.put(R.id.condition, new MathFunction (R.string.condition_name, "cond(", R.string.condition_hint, 1, true, false, FuncId.FuncCond.ordinal()));
        _functions.put(R.id.frobenius_norm, new MathFunction (R.string.frobenius_norm_name, "norm(", R.string.frobenius_norm_hint, 1, true, false, FuncId.FuncNorm.ordinal()));
        _functions.put(R.id.product, new MathFunction (R.string.product_name, "prod(", R.string.product_hint, 1, true, false, FuncId.FuncProd.ordinal()));
        _functions.put(R.id.left_brace, new MathFunction (R.string.left_brace_name, "{", R.string.left_brace_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.right_brace, new MathFunction (R.string.right_brace_name, "}", R.string.right_brace_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        // maxCol( and minCol( take three operands here. R.id.max_data and R.id.min_data reach the
        // same FuncMaxX and FuncMinX with one operand.
        _functions.put(R.id.maximum, new MathFunction (R.string.maximum_name, "maxCol(", R.string.maximum_hint, 3, true, false, FuncId.FuncMaxX.ordinal()));
        _functions.put(R.id.minimum, new MathFunction (R.string.minimum_name, "minCol(", R.string.minimum_hint, 3, true, false, FuncId.FuncMinX.ordinal()));
        _functions.put(R.id.factorial, new MathFunction (R.string.factorial_name, "fact(", R.string.factorial_hint, 1, true, false, FuncId.FuncFact.ordinal()));
        // The statistics entries from here on take three operands. Their one-operand *_data
        // counterparts near the end of the table reuse the same FuncId ordinals.
        _functions.put(R.id.mean, new MathFunction (R.string.mean_name, "mean(", R.string.mean_hint, 3, true, false, FuncId.FuncMean.ordinal()));
        _functions.put(R.id.std_deviation, new MathFunction (R.string.std_deviation_name, "stdDev(", R.string.std_deviation_hint, 3, true, false, FuncId.FuncStdDev.ordinal()));
        _functions.put(R.id.std_deviation_pop, new MathFunction (R.string.std_deviation_pop_name, "stdDevP(", R.string.std_deviation_pop_hint, 3, true, false, FuncId.FuncStdDevP.ordinal()));
        _functions.put(R.id.permutations, new MathFunction (R.string.permutations_name, "perm(", R.string.permutations_hint, 2, true, false, FuncId.FuncPerm.ordinal()));
        _functions.put(R.id.combinations, new MathFunction (R.string.combinations_name, "comb(", R.string.combinations_hint, 2, true, false, FuncId.FuncComb.ordinal()));
        _functions.put(R.id.variance, new MathFunction (R.string.variance_name, "var(", R.string.variance_hint, 3, true, false, FuncId.FuncVar.ordinal()));
        _functions.put(R.id.variance_pop, new MathFunction (R.string.variance_pop_name, "varP(", R.string.variance_pop_hint, 3, true, false, FuncId.FuncVarP.ordinal()));
        _functions.put(COUNT, new MathFunction (R.string.count_name, "count(", R.string.count_hint, 3, true, false, FuncId.FuncCountX.ordinal()));
        _functions.put(QUARTILE1, new MathFunction (R.string.first_qrt_name, "quartile1(", R.string.first_qrt_hint, 3, true, false, FuncId.FuncQuart1.ordinal()));
        _functions.put(R.id.median, new MathFunction (R.string.median_name, "median(", R.string.median_hint, 3, true, false, FuncId.FuncMedian.ordinal()));
        _functions.put(QUARTILE3, new MathFunction (R.string.third_qrt_name, "quartile3(", R.string.third_qrt_hint, 3, true, false, FuncId.FuncQuart3.ordinal()));
        // getItem( takes three operands.
        _functions.put(R.id.item, new MathFunction (R.string.item_name, "getItem(", R.string.item_hint, 3, true, false, FuncId.FuncGetItem.ordinal()));
        _functions.put(RANGE, new MathFunction (R.string.range_name, "range(", R.string.range_hint, 3, true, false, FuncId.FuncRangeX.ordinal()));
        _functions.put(SUMMATION, new MathFunction (R.string.summation_name, "sumCol(", R.string.summation_hint, 3, true, false, FuncId.FuncSumX.ordinal()));
        // The numeric derivatives take three operands. fnInt(, fMax( and fMin( take four.
        _functions.put(R.id.derivative, new MathFunction (R.string.derivative_name, "nDeriv(", R.string.derivative_hint, 3, true, false, FuncId.FuncNDeriv.ordinal()));
        _functions.put(R.id.derivative2, new MathFunction (R.string.derivative2_name, "nDeriv2(", R.string.derivative2_hint, 3, true, false, FuncId.FuncNDeriv2.ordinal()));
        _functions.put(R.id.integral, new MathFunction (R.string.integral_name, "fnInt(", R.string.integral_hint, 4, true, false, FuncId.FuncFnInt.ordinal()));
        _functions.put(R.id.double_quote, new MathFunction (R.string.double_quote_name, "\"", R.string.double_quote_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(R.id.max_func, new MathFunction (R.string.max_func_name, "fMax(", R.string.max_func_hint, 4, true, false, FuncId.FuncFMax.ordinal()));
        _functions.put(R.id.min_func, new MathFunction (R.string.min_func_name, "fMin(", R.string.min_func_hint, 4, true, false, FuncId.FuncFMin.ordinal()));
        // Enters the variable x as text with no engine id.
        _functions.put(R.id.varx, new MathFunction (R.string.varx_name, "x", R.string.varx_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        _functions.put(FLOOR, new MathFunction (R.string.floor_name, "floor(", R.string.floor_hint, 1, true, false, FuncId.FuncFloor.ordinal()));
        _functions.put(CEILING, new MathFunction (R.string.ceiling_name, "ceil(", R.string.ceiling_hint, 1, true, false, FuncId.FuncCeil.ordinal()));
        _functions.put(GCD, new MathFunction (R.string.gcd_name, "gcd(", R.string.gcd_hint, 2, true, false, FuncId.FuncGCD.ordinal()));
        _functions.put(LCM, new MathFunction (R.string.lcm_name, "lcm(", R.string.lcm_hint, 2, true, false, FuncId.FuncLCM.ordinal()));
        // This is the four-operand form of FuncPoly; complex_quadratic_eq is the three-operand
        // form.
        _functions.put(POLYNOMIAL_ROOT, new MathFunction (R.string.polynomial_roots_name, "poly(", R.string.polynomial_roots_hint, 4, true, false, FuncId.FuncPoly.ordinal()));
        // The polar angle marker "@" is a text key.
        _functions.put(R.id.polar_angle, new MathFunction (R.string.polar_angle_name, "@", R.string.polar_angle_hint, RPN_PUSH_TO_DISPLAY, true, false, -1));
        // Duplicates the absolute entry's text and engine id under a constant key.
        _functions.put(DISTANCE, new MathFunction (R.string.distance_name, "abs(", R.string.distance_hint, 1, true, false, FuncId.FuncAbs.ordinal()));
        _functions.put(CONJUGATE, new MathFunction (R.string.conjugate_name, "conj(", R.string.conjugate_hint, 1, true, false, FuncId.FuncConj.ordinal()));
        // Zero operands: rand() is complete as inserted.
        _functions.put(RANDOM, new MathFunction (R.string.random_name, "rand()", R.string.random_hint, 0, true, false, FuncId.FuncRand.ordinal()));
        _functions.put(RANDOM_INT, new MathFunction (R.string.random_int_name, "randInt(", R.string.random_int_hint, 2, true, false, FuncId.FuncRandInt.ordinal()));
        _functions.put(RANDOM_TABLE, new MathFunction (R.string.random_table_name, "randT(", R.string.random_table_hint, 2, true, false, FuncId.FuncRandT.ordinal()));
        // Takes four operands, twice the count of RANDOM_TABLE.
        _functions.put(RANDOM_INT_TABLE, new MathFunction (R.string.random_int_table_name, "randTInt(", R.string.random_int_table_hint, 4, true, false, FuncId.FuncRandTInt.ordinal()));
        _functions.put(NORMAL_S, new MathFunction (R.string.normal_s_name, "normSDist(", R.string.normal_s_hint, 1, true, false, FuncId.FuncNormSDist.ordinal()));
        // INVERSE_NORMAL takes three operands, while NORMAL_S above takes one.
        _functions.put(INVERSE_NORMAL, new MathFunction (R.string.inverse_normal_name, "invNorm(", R.string.inverse_normal_hint, 3, true, false, FuncId.FuncInvNorm.ordinal()));
        _functions.put(ROW_SWAP, new MathFunction (R.string.row_swap_name, "rowSwap(", R.string.row_swap_hint, 3, true, false, FuncId.FuncRowSwap.ordinal()));
        _functions.put(FILL, new MathFunction (R.string.fill_name, "fill(", R.string.fill_hint, 2, true, false, FuncId.FuncFill.ordinal()));
        _functions.put(AUGMENT, new MathFunction (R.string.augment_name, "augment(", R.string.augment_hint, 2, true, false, FuncId.FuncAugment.ordinal()));
        _functions.put(APPEND, new MathFunction (R.string.append_name, "append(", R.string.append_hint, 2, true, false, FuncId.FuncAppend.ordinal()));
        _functions.put(SUBLIST, new MathFunction (R.string.sublist_name, "sublist(", R.string.sublist_hint, 3, true, false, FuncId.FuncSubList.ordinal()));
        _functions.put(REDIMENSION, new MathFunction (R.string.redimension_name, "redim(", R.string.redimension_hint, 3, true, false, FuncId.FuncReDim.ordinal()));
        _functions.put(SORT_ASC, new MathFunction (R.string.sort_asc_name, "sortA(", R.string.sort_asc_hint, 1, true, false, FuncId.FuncSortA.ordinal()));
        _functions.put(SORT_DESC, new MathFunction (R.string.sort_desc_name, "sortD(", R.string.sort_desc_hint, 1, true, false, FuncId.FuncSortD.ordinal()));
        _functions.put(DIMENSION, new MathFunction (R.string.dimension_name, "dim(", R.string.dimension_hint, 1, true, false, FuncId.FuncDim.ordinal()));
        _functions.put(GET_COL, new MathFunction (R.string.get_col_name, "getCol(", R.string.get_col_hint, 3, true, false, FuncId.FuncGetCol.ordinal()));
        _functions.put(GET_ROW, new MathFunction (R.string.get_row_name, "getRow(", R.string.get_row_hint, 3, true, false, FuncId.FuncGetRow.ordinal()));
        _functions.put(NUM_COLS, new MathFunction (R.string.num_cols_name, "numCols(", R.string.num_cols_hint, 1, true, false, FuncId.FuncNumCols.ordinal()));
        _functions.put(NUM_ROWS, new MathFunction (R.string.num_rows_name, "numRows(", R.string.num_rows_hint, 1, true, false, FuncId.FuncNumRows.ordinal()));
        _functions.put(COL_NORM, new MathFunction (R.string.col_norm_name, "cNorm(", R.string.col_norm_hint, 1, true, false, FuncId.FuncCNorm.ordinal()));
        _functions.put(ROW_NORM, new MathFunction (R.string.row_norm_name, "rNorm(", R.string.row_norm_hint, 1, true, false, FuncId.FuncRNorm.ordinal()));
        _functions.put(CUMULATIVE_SUM, new MathFunction (R.string.cumulative_sum_name, "cumSum(", R.string.cumulative_sum_hint, 1, true, false, FuncId.FuncCumSum.ordinal()));
        _functions.put(ROW_ADD, new MathFunction (R.string.row_add_name, "rowA(", R.string.row_add_hint, 3, true, false, FuncId.FuncRowA.ordinal()));
        _functions.put(ROW_MULT, new MathFunction (R.string.row_mult_name, "rowM(", R.string.row_mult_hint, 3, true, false, FuncId.FuncRowM.ordinal()));
        // rowMA( takes four operands, while rowA( and rowM( take three.
        _functions.put(ROW_MULT_ADD, new MathFunction (R.string.row_mult_add_name, "rowMA(", R.string.row_mult_add_hint, 4, true, false, FuncId.FuncRowMA.ordinal()));
        _functions.put(SUM_SQUARED, new MathFunction (R.string.sum_squared_name, "sumCol2(", R.string.sum_squared_hint, 3, true, false, FuncId.FuncSumX2.ordinal()));
        _functions.put(SUM_XY, new MathFunction (R.string.sum_xy_name, "sumXY(", R.string.sum_xy_hint, 2, true, false, FuncId.FuncSumXY.ordinal()));
        _functions.put(REGRESSION_A, new MathFunction (R.string.regression_a_name, "regA(", R.string.regression_a_hint, 3, true, false, FuncId.FuncRegA.ordinal()));
        _functions.put(REGRESSION_B, new MathFunction (R.string.regression_b_name, "regB(", R.string.regression_b_hint, 3, true, false, FuncId.FuncRegB.ordinal()));
        _functions.put(CORRELATION_COEFFICIENT,
                new MathFunction (R.string.correlation_coefficient_name, "regCoef(", R.string.correlation_coefficient_hint, 3, true, false, FuncId.FuncRegCoef.ordinal()));
        _functions.put(COEFFICIENT_OF_DETERMINATION,
                new MathFunction (R.string.coefficient_of_determination_name, "regDet(", R.string.coefficient_of_determination_hint, 3, true, false, FuncId.FuncRegDet.ordinal()));
        // The predictions take four operands, while the regression coefficients above take three.
        _functions.put(PREDICTED_X, new MathFunction (R.string.predicted_x_name, "predX(", R.string.predicted_x_hint, 4, true, false, FuncId.FuncPredX.ordinal()));
        _functions.put(PREDICTED_Y, new MathFunction (R.string.predicted_y_name, "predY(", R.string.predicted_y_hint, 4, true, false, FuncId.FuncPredY.ordinal()));
        // The More screen's operators (MoreOperatorsView). Several share an engine function with
        // another entry and differ in name, hint and operand count: iround is round( with one
        // operand, the *_data statistics take a single list, complex_quadratic_eq is poly( with
        // three coefficients, expected_value_tbl and list_data take one table.
        _functions.put(R.id.iround,
                new MathFunction (R.string.iround_name, "round(", R.string.iround_hint, 1, true, false, FuncId.FuncRound.ordinal()));
        _functions.put(R.id.fround,
                new MathFunction (R.string.fround_name, "fround(", R.string.fround_hint, 2, true, false, FuncId.FuncFRound.ordinal()));
        _functions.put(R.id.prime_factors,
                new MathFunction (R.string.prime_factors_name, "factor(", R.string.prime_factors_hint, 1, true, false, FuncId.FuncFactor.ordinal()));
        _functions.put(R.id.ones_complement,
                new MathFunction (R.string.ones_complement_name, "ones(", R.string.ones_complement_hint, 2, true, false, FuncId.FuncOnes.ordinal()));
        _functions.put(R.id.twos_complement,
                new MathFunction (R.string.twos_complement_name, "twos(", R.string.twos_complement_hint, 2, true, false, FuncId.FuncTwos.ordinal()));
        _functions.put(R.id.complex_quadratic_eq,
                new MathFunction (R.string.complex_quadratic_eq_name, "poly(", R.string.complex_quadratic_eq_hint, 3, true, false, FuncId.FuncPoly.ordinal()));
        _functions.put(R.id.expected_value,
                new MathFunction (R.string.expected_value_name, "expVal(", R.string.expected_value_hint, 2, true, false, FuncId.FuncExpVal.ordinal()));
        _functions.put(R.id.expected_value_tbl,
                new MathFunction (R.string.expected_value_tbl_name, "expVal(", R.string.expected_value_tbl_hint, 1, true, false, FuncId.FuncExpVal.ordinal()));
        _functions.put(R.id.variance_series,
                new MathFunction (R.string.variance_series_name, "varS(", R.string.variance_series_hint, 2, true, false, FuncId.FuncVarS.ordinal()));
        _functions.put(R.id.standard_deviation_series,
                new MathFunction (R.string.standard_deviation_series_name, "stdDevS(", R.string.standard_deviation_series_hint, 2, true, false, FuncId.FuncStdDevS.ordinal()));
        _functions.put(R.id.random_int_set,
                new MathFunction (R.string.random_int_set_name, "randSet(", R.string.random_int_set_hint, 3, true, false, FuncId.FuncRandSet.ordinal()));
        // make_complex and make_complex_list both map to FuncMakeRect with two operands. Only
        // their name and hint resources tell them apart.
        _functions.put(R.id.make_complex,
                new MathFunction (R.string.make_complex_name, "complex(", R.string.make_complex_hint, 2, true, false, FuncId.FuncMakeRect.ordinal()));
        _functions.put(R.id.make_matrix,
                new MathFunction (R.string.make_matrix_name, "matrix(", R.string.make_matrix_hint, 2, true, false, FuncId.FuncMakeMatrix.ordinal()));
        _functions.put(R.id.make_span,
                new MathFunction (R.string.make_span_name, "span(", R.string.make_span_hint, 3, true, false, FuncId.FuncSpan.ordinal()));
        _functions.put(R.id.make_list,
                new MathFunction (R.string.make_list_name, "list(", R.string.make_list_hint, 2, true, false, FuncId.FuncMakeList.ordinal()));
        // make_series_list and make_complex_series_list both map to FuncSeq with four operands.
        _functions.put(R.id.make_series_list,
                new MathFunction (R.string.make_series_list_name, "seq(", R.string.make_series_list_hint, 4, true, false, FuncId.FuncSeq.ordinal()));
        _functions.put(R.id.make_name_series_list,
                new MathFunction (R.string.make_name_series_list_name, "table(", R.string.make_name_series_list_hint, 2, true, false, FuncId.FuncMakeTable.ordinal()));
        _functions.put(R.id.make_complex_list,
                new MathFunction (R.string.make_complex_list_name, "complex(", R.string.make_complex_list_hint, 2, true, false, FuncId.FuncMakeRect.ordinal()));
        _functions.put(R.id.make_complex_series_list,
                new MathFunction (R.string.make_complex_series_list_name, "seq(", R.string.make_complex_series_list_hint, 4, true, false, FuncId.FuncSeq.ordinal()));
        _functions.put(R.id.list_labels,
                new MathFunction (R.string.list_labels_name, "labels(", R.string.list_labels_hint, 1, true, false, FuncId.FuncLabels.ordinal()));
        // values( appears twice: with one operand for list_data and with two for list_data_series.
        _functions.put(R.id.list_data,
                new MathFunction (R.string.list_data_name, "values(", R.string.list_data_hint, 1, true, false, FuncId.FuncValues.ordinal()));
        _functions.put(R.id.list_data_series,
                new MathFunction (R.string.list_data_series_name, "values(", R.string.list_data_series_hint, 2, true, false, FuncId.FuncValues.ordinal()));
        _functions.put(R.id.normalize,
                new MathFunction (R.string.normalize_name, "unitV(", R.string.normalize_hint, 1, true, false, FuncId.FuncUnitV.ordinal()));
        _functions.put(R.id.path_list,
                new MathFunction (R.string.path_list_name, "pathLen(", R.string.path_list_hint, 1, true, false, FuncId.FuncPathLen.ordinal()));
        _functions.put(R.id.delete_list,
                new MathFunction (R.string.delete_list_name, "delete(", R.string.delete_list_hint, 2, true, false, FuncId.FuncDelete.ordinal()));
        _functions.put(R.id.insert_items,
                new MathFunction (R.string.insert_items_name, "insert(", R.string.insert_items_hint, 3, true, false, FuncId.FuncInsert.ordinal()));
        _functions.put(R.id.contains,
                new MathFunction (R.string.contains_name, "contains(", R.string.contains_hint, 2, true, false, FuncId.FuncContains.ordinal()));
        // These single-list statistics reuse the FuncIds of the three-operand entries above with
        // only one operand.
        _functions.put(R.id.mean_data,
                new MathFunction (R.string.mean_data_name, "mean(", R.string.mean_data_hint, 1, true, false, FuncId.FuncMean.ordinal()));
        _functions.put(R.id.min_data,
                new MathFunction (R.string.min_data_name, "minCol(", R.string.min_data_hint, 1, true, false, FuncId.FuncMinX.ordinal()));
        _functions.put(R.id.median_data,
                new MathFunction (R.string.median_data_name, "median(", R.string.median_data_hint, 1, true, false, FuncId.FuncMedian.ordinal()));
        _functions.put(R.id.max_data,
                new MathFunction (R.string.max_data_name, "maxCol(", R.string.max_data_hint, 1, true, false, FuncId.FuncMaxX.ordinal()));
        _functions.put(R.id.scatterplot,
                new MathFunction (R.string.scatterplot_name, "scatter(", R.string.scatterplot_hint, 2, true, false, FuncId.FuncScatter.ordinal()));
        _functions.put(R.id.regression_power,
                new MathFunction (R.string.regression_power_name, "pwrReg(", R.string.regression_power_hint, 1, true, false, FuncId.FuncPwrReg.ordinal()));
        _functions.put(R.id.regression_exponential,
                new MathFunction (R.string.regression_exponential_name, "expReg(", R.string.regression_exponential_hint, 1, true, false, FuncId.FuncExpReg.ordinal()));
        _functions.put(R.id.regression_linear,
                new MathFunction (R.string.regression_linear_name, "linReg(", R.string.regression_linear_hint, 1, true, false, FuncId.FuncLinReg.ordinal()));
        _functions.put(R.id.regression_logarithmic,
                new MathFunction (R.string.regression_logarithmic_name, "lnReg(", R.string.regression_logarithmic_hint, 1, true, false, FuncId.FuncLnReg.ordinal()));
        _functions.put(R.id.regression_quadratic,
                new MathFunction (R.string.regression_quadratic_name, "quadReg(", R.string.regression_quadratic_hint, 1, true, false, FuncId.FuncQuadReg.ordinal()));
        _functions.put(R.id.regression_sine,
                new MathFunction (R.string.regression_sine_name, "sinReg(", R.string.regression_sine_hint, 1, true, false, FuncId.FuncSinReg.ordinal()));
        // randNorm( takes two operands.
        _functions.put(R.id.random_normal,
                new MathFunction (R.string.random_normal_name, "randNorm(", R.string.random_normal_hint, 2, true, false, FuncId.FuncRandNorm.ordinal()));
        // swap and drop take zero operands, have a false fifth argument and carry FuncId ordinals
        // (FuncSwap, FuncDrop).
        _functions.put(R.id.rpn_swap, new MathFunction (R.string.rpn_swap_name, "swap", R.string.rpn_swap_hint, 0, false, false, FuncId.FuncSwap.ordinal()));
        _functions.put(R.id.rpn_drop, new MathFunction (R.string.rpn_drop_name, "drop", R.string.rpn_drop_hint, 0, false, false, FuncId.FuncDrop.ordinal()));
        // RPN enter is the one-operand OpDone, the only MathOpId entry that is not an arithmetic
        // or bitwise operator.
        _functions.put(R.id.rpn_enter, new MathFunction (R.string.rpn_enter_name, "ent", R.string.rpn_enter_hint, 1, false, true, MathOpId.OpDone.ordinal()));
        // Inserts a newline with zero operands and -1. It is the only entry with -1 that does not
        // also use RPN_PUSH_TO_DISPLAY.
        _functions.put(R.id.enter, new MathFunction (R.string.enter_name, "\n", R.string.enter_hint, 0, false, false, -1));
    }

    /**
     * The table stores ordinal() values of this enum, so declaration position is the stored
     * number. OpNeg is 0, OpAdd is 8, OpSL is 10 and OpDone is 26. Inserting or reordering a
     * constant shifts every later ordinal and changes which operation an existing entry names.
     */
    public enum MathOpId {
        OpNeg,
        OpPos,
        OpNot,
        OpLNot,
        OpPow,
        OpMul,
        OpDiv,
        OpPct,
        OpAdd,
        OpSub,
        OpSL,
        OpSR,
        OpEq,
        OpNEq,
        OpLE,
        OpLt,
        OpGE,
        OpGt,
        OpLAnd,
        OpLOr,
        OpLXOr,

        /**
         * After the blank line come the parentheses, argument separator, equate, fraction and
         * done. Of these, only OpDone is stored in the table, through rpn_enter.
         */
        OpLP,
        OpRP,
        OpArgSep,
        OpEquate,
        OpFrac,
        /**
         * The comma after the last constant is legal Java and adds no constant.
         */
        OpDone,
    }

    /**
     * indexOfKey finds a key even when its value is null, so this returns true for the five
     * null-valued keys. Use it rather than get(id) != null to ask whether a key is registered at
     * all.
     */
    public static boolean containsFunction(int id){
        return _functions.indexOfKey(id) >= 0;
    }

    /**
     * Returns null both for ids never put and for the null-valued keys, because SparseArray.get
     * gives null when a key is absent. Otherwise it returns the stored instance itself, which all
     * callers share.
     */
    public static MathFunction get(int id){
        return _functions.get(id);
    }

    /**
     * Stored through ordinal() just like MathOpId: FuncReal is 0, FuncImag 1, FuncAbs 2 and
     * FuncTheta 3. Blank lines group related functions. Any insertion or reordering before an
     * existing constant changes the number every later entry stores.
     */
    public enum FuncId {
        FuncReal,
        FuncImag,
        /**
         * Used by two keys: absolute and the DISTANCE constant.
         */
        FuncAbs,
        FuncTheta,

        /**
         * FuncSqrt follows the blank line at ordinal 4.
         */
        FuncSqrt,
        FuncRadians,
        FuncDegrees,
        FuncAcos,
        FuncAsin,
        FuncAtan,
        FuncCos,
        FuncSin,
        FuncTan,
        FuncCosh,
        FuncSinh,
        FuncTanh,
        FuncAcosh,
        FuncAsinh,
        FuncAtanh,
        FuncExp,
        FuncLog,
        FuncLog10,
        FuncCbrt,
        FuncCeil,
        FuncFloor,
        /**
         * Used with two operands by round and with one by iround.
         */
        FuncRound,
        FuncSign,
        /**
         * Backs the two-operand mod( entry.
         */
        FuncMod,
        FuncRoot,

        FuncIf,
        FuncChoose,
        FuncToBool,
        FuncToInt,
        FuncToFloat,
        FuncToStr,

        FuncIPart,
        FuncFPart,
        FuncMin,
        FuncMax,
        FuncGCD,
        FuncLCM,
        FuncFact,
        FuncComb,
        FuncPerm,
        /**
         * FuncRand takes zero operands in the table. FuncRandInt, on the next line, takes two.
         */
        FuncRand,
        FuncRandInt,

        FuncLength,
        FuncInStr,
        FuncSubStr,

        FuncMakeDate,
        FuncToday,
        FuncDDays,
        FuncAdjDate,
        FuncAdjTime,
        FuncGetDate,
        FuncGetTime,
        FuncHrs,
        FuncDegs,
        FuncHMS,
        FuncDMS,
        FuncWkDay,

        FuncSetBond,
        FuncBondPX,
        /**
         * NORMAL_S stores this ordinal with one operand, and INVERSE_NORMAL stores the next one
         * with three.
         */
        FuncNormSDist,
        FuncInvNorm,
        FuncError,

        FuncSquared,
        /**
         * Shared by reciprocal ("1/") and inverse ("^-1").
         */
        FuncRecip,
        FuncALog10,
        /**
         * FuncPct is the one-operand percent. FuncPct2, two lines down, is the two-operand percent
         * under the PCT2 key.
         */
        FuncPct,
        FuncPct2,

        FuncSolving,

        FuncCotan,
        FuncSecant,
        FuncCosec,

        /**
         * Bitwise and, or and xor as functions. The bitwise not is MathOpId.OpNot instead.
         */
        FuncAnd,
        FuncOr,
        FuncXOr,

        /**
         * Shared by make_complex and make_complex_list, both with two operands.
         */
        FuncMakeRect,
        FuncMakePolar,
        FuncToRect,
        FuncToPolar,
        FuncConj,

        FuncMakeList,
        FuncMakeTable,
        FuncMakeVector,
        /**
         * Backs matrix( with two operands.
         */
        FuncMakeMatrix,
        FuncToTable,
        FuncToMatrix,

        FuncProd,
        FuncSum,
        FuncCumSum,
        FuncAugment,
        FuncAppend,
        FuncDim,
        FuncReDim,
        FuncFill,
        FuncNumCols,
        FuncNumRows,
        FuncGetCol,
        FuncGetRow,
        FuncGetItem,
        FuncSetItem,
        FuncLookup,
        FuncSubList,

        FuncDet,
        FuncIdentity,
        FuncRef,
        FuncRRef,
        FuncTrans,
        FuncRowM,
        FuncRowA,
        FuncRowMA,
        FuncRowSwap,

        FuncCountX,
        /**
         * Shared by mean with three operands and mean_data with one.
         */
        FuncMean,
        FuncStdDev,
        FuncStdDevP,
        FuncVar,
        FuncVarP,
        /**
         * Shared by median with three operands and median_data with one.
         */
        FuncMedian,
        FuncQuart1,
        FuncQuart3,
        FuncSumX,
        FuncSumX2,
        FuncMeanX,
        /**
         * FuncMinX and FuncMaxX are each shared by a three-operand key and a one-operand *_data
         * key.
         */
        FuncMinX,
        FuncMaxX,
        FuncRangeX,
        FuncVarX,
        FuncVarPX,
        FuncStdDevX,
        FuncStdDevPX,

        FuncSumY,
        FuncSumY2,
        FuncMeanY,
        FuncMinY,
        FuncMaxY,
        FuncRangeY,
        FuncVarY,
        FuncVarPY,
        FuncStdDevY,
        FuncStdDevPY,

        FuncSumXY,

        /**
         * regCoef( and regDet( store these ordinals. The regression coefficient entries regA( and
         * regB( follow with three operands each.
         */
        FuncRegCoef,
        FuncRegDet,
        FuncRegA,
        FuncRegB,
        FuncRegC,
        FuncRegD,
        FuncRegE,
        FuncRegEq,

        /**
         * Both predictions take four operands in the table.
         */
        FuncPredX,
        FuncPredY,

        FuncOneVarStats,
        FuncTwoVarStats,

        FuncExpReg,
        FuncLinReg,
        FuncLnReg,
        FuncLogReg,
        FuncPwrReg,
        FuncLogistic,
        FuncCubicReg,
        FuncMedMed,
        /**
         * quadReg( and the other regressions in this group take one operand.
         */
        FuncQuadReg,
        FuncQuartReg,
        FuncSinReg,

        FuncSortA,
        FuncSortD,

        FuncRandT,
        FuncRandTInt,

        FuncNorm,
        FuncRNorm,
        FuncCNorm,
        FuncCond,

        FuncCross,
        FuncDot,
        FuncEigVl,
        FuncEigVc,

        /**
         * Shared by POLYNOMIAL_ROOT with four operands and complex_quadratic_eq with three.
         */
        FuncPoly,
        FuncRakeWall,
        FuncGraph,
        FuncSigma,
        /**
         * Shared by make_series_list and make_complex_series_list, both with four operands.
         */
        FuncSeq,
        FuncSolve,

        FuncSetSheetVar,
        FuncResetSheetVars,
        FuncPopupSheet,
        FuncGotoSheet,
        FuncSheetTableName,
        FuncSheetTableCol,

        /**
         * fnInt( stores this ordinal with four operands. The derivatives on the next two lines
         * take three.
         */
        FuncFnInt,
        FuncNDeriv,
        FuncNDeriv2,

        /**
         * fMin( and fMax( both take four operands.
         */
        FuncFMin,
        FuncFMax,

        /**
         * FuncSwap and FuncDrop back the RPN swap and drop keys, both with zero operands.
         */
        FuncSwap,
        FuncDrop,
        FuncDup,
        FuncRollUp,
        FuncRollDown,

        /**
         * The constants from here through FuncLastFinanceLibFunc form one contiguous ordinal
         * range, so comparing an ordinal with these two bounds selects the whole block. Adding a
         * constant inside the block keeps it contiguous but shifts every ordinal after it,
         * including those of the group after FuncLastFinanceLibFunc.
         */
        FuncFirstFinanceLibFunc,
        FuncIntEff,
        FuncIntNom,
        FuncSPFV,
        FuncSPPV,
        FuncUSFV,
        FuncUSPV,
        FuncCFIRR,
        FuncCFNFV,
        FuncCFNPV,
        FuncCFNUS,
        FuncTVMFV,
        FuncTVMI,
        FuncTVMN,
        FuncTVMPMT,
        FuncTVMPV,
        FuncBondP,
        FuncBondY,
        FuncBondA,

        FuncAmPopUp,
        FuncAmTable,
        FuncAmBal,
        FuncAmSumInt,
        FuncAmSumPrn,

        FuncDepSLDA,
        FuncDepSLBV,
        FuncDepSLDV,
        FuncDepDBDA,
        FuncDepDBBV,
        FuncDepDBDV,
        FuncDepDBSLDA,
        FuncDepDBSLBV,
        FuncDepDBSLDV,
        FuncDepSOYDDA,
        FuncDepSOYDBV,
        FuncDepSOYDDV,

        FuncCFoNPV,
        FuncCFoIRR,
        FuncCFoNFV,
        FuncCFoMIRR,
        FuncCFoNUS,
        FuncCFoPbk,
        FuncCFoProf,
        FuncCFoTot,
        FuncCFoCount,

        FuncArmPopUp,
        FuncArmBal,
        FuncArmSumInt,
        FuncArmSumPrn,

        /**
         * Upper bound of the block that starts at FuncFirstFinanceLibFunc. Anything declared after
         * it lies outside that range.
         */
        FuncLastFinanceLibFunc,

        /**
         * Functions of the More screen (MoreOperatorsView). They sit after the finance block so no
         * earlier ordinal moves; the engine uses the same numbers (251 onwards).
         */
        FuncFRound,
        FuncFactor,
        FuncOnes,
        FuncTwos,
        /**
         * Shared by expected_value with two operands and expected_value_tbl with one.
         */
        FuncExpVal,
        /**
         * FuncVarS and FuncStdDevS each take two operands in the table.
         */
        FuncVarS,
        FuncStdDevS,
        FuncRandSet,
        FuncRandNorm,
        FuncSpan,
        FuncLabels,
        /**
         * Shared by list_data with one operand and list_data_series with two.
         */
        FuncValues,
        FuncUnitV,
        FuncPathLen,
        FuncDelete,
        FuncInsert,
        FuncContains,
        /**
         * Backs scatter( with two operands, the last FuncId the table stores.
         */
        FuncScatter,
        /**
         * No entry in the table stores this ordinal. It sits just before NUMFUNCS.
         */
        FuncNotFound,
        /**
         * Its ordinal equals the number of constants declared before it, so it can size an array
         * indexed by FuncId ordinal. That holds only while it stays last.
         */
        NUMFUNCS,
    }
}
