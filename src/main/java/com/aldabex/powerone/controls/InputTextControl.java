/*
 * Text input that places the caret where it is touched instead of using the default touch
 * handling. On newer releases it computes the offset with the platform call, and on older ones
 * with a hand-written layout lookup. Setting text moves the caret to the end, and selection
 * requests are clamped to the text length.
 */
package com.aldabex.powerone.controls;

import android.content.Context;
import android.os.Build;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class InputTextControl extends NoIMEEditText {
	
	public InputTextControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (isInEditMode()) {
            return;
        }

        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Returning false leaves every key to the normal EditText handling.
                return false;
            }
        });

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs for every motion event of the gesture, so the caret follows the finger
                // during a move, not only on the first touch.
                int offset = getOffsetForLastDownPosition(event.getX(), event.getY());

                setSelection(offset);

                //Consume the event
                return true;
            }
        });
    }

    @SuppressWarnings("deprecation")
    private int getOffsetForLastDownPosition(float x, float y) {
        // getOffsetForPosition exists from API 14; at API 13 and below the legacy path is used.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 ? getOffsetForPosition(x, y) : getOffsetForPositionLegacy(x, y);
    }

    private int getOffsetForPositionLegacy(float x, float y) {
        if (getLayout() == null) {
            // Before the first layout pass there is no text layout, so offset 0 is returned.
            return 0;
        }

        final int line = getLineAtCoordinateLegacy(y);
        final int offset = getOffsetAtCoordinateLegacy(line, x);

        return offset;
    }

    private int getLineAtCoordinateLegacy(float y) {
        y -= getTotalPaddingTop();
        // Clamps y into the content area and then adds scroll to reach content coordinates; for
        // example, a touch at 5 px with 10 px top padding becomes 0.
        y = Math.max(0.0f, y);
        y = Math.min(getHeight() - getTotalPaddingBottom() - 1, y);
        y += getScrollY();
        return getLayout().getLineForVertical((int) y);
    }

    private int getOffsetAtCoordinateLegacy(int line, float x) {
        x = convertToLocalHorizontalCoordinateLegacy(x);
        return getLayout().getOffsetForHorizontal(line, x);
    }

    private float convertToLocalHorizontalCoordinateLegacy(float x) {
        x -= getTotalPaddingLeft();
        // Clamp the position to inside of the view.
        x = Math.max(0.0f, x);
        x = Math.min(getWidth() - getTotalPaddingRight() - 1, x);
        x += getScrollX();
        return x;
    }

	public void setText(String val) {
		super.setText(val);
		
		int end = getText().length();
		
		// The caret goes after the last character; for example, text "12+3" leaves it at 4.
		Selection.setSelection(getText(), end);
	}

    @Override
    public void setSelection(int sel) {
        // Negative positions are ignored and larger ones are clamped; for example, 9 on four
        // characters becomes 4.
        if (sel >= 0) {
            super.setSelection(Math.min(sel, getText().length()));
        }
    }

    public void setRightJustified(boolean rightJustified) {
        setGravity(rightJustified ? Gravity.RIGHT : Gravity.LEFT);
    }
}
