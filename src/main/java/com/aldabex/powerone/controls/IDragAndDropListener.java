/*
 * Callbacks for a drag starting at one position and dropping at another.
 */
package com.aldabex.powerone.controls;

public interface IDragAndDropListener {
    void onStartDrag(int position);
    void onDrop(int from, int to);
}
