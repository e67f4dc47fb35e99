/*
 * Callback receiving a new caret position as an integer offset.
 */
package com.aldabex.powerone.controls;

public interface ICaretChangeListener {
    void caretPositionChanged(int position);
}
