/*
 * Callback that receives each hardware KeyEvent passed on to it.
 */
package com.aldabex.powerone.controls;

import android.view.KeyEvent;

public interface IHardwareKeyboardListener {
    void inputEvent(KeyEvent event);
}
