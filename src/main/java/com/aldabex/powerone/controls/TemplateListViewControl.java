/*
 * A ListView that lets the user reorder rows by dragging. A touch-down at or right of the drag
 * icon's left edge starts a drag. A bitmap snapshot of the touched row is then shown in a separate
 * window that follows the finger vertically, the row itself is hidden, and the list scrolls
 * automatically near its top and bottom. handleDragEvent routes each event of the gesture: a down
 * calls startDragging and dragItem, a move calls dragItem and scrollList, and an up or cancel
 * records the end row and calls stopDragging. The listener hears onStartDrag when the floating
 * image appears and onDrop when it is removed; touches outside a drag fall through to normal
 * ListView handling.
 */
package com.aldabex.powerone.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.aldabex.powerone.R;

public class TemplateListViewControl extends ListView
{
    public TemplateListViewControl(Context context)
    {
        super(context);
    }

    public TemplateListViewControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TemplateListViewControl(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * The listener is optional; each callback is skipped while it is null.
     */
    public void setDragAndDropListener(IDragAndDropListener listener)
    {
        _dragAndDropListener = listener;
    }

    /**
     * Drag events are consumed here, so the ListView never also scrolls or treats them as taps.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (handleDragEvent(ev))
        {
            return true;
        }

        return super.onTouchEvent(ev);
    }

    private boolean handleDragEvent(MotionEvent ev)
    {
        boolean handled = false;
        final int action = ev.getAction();
        final int x = (int)ev.getX();
        final int y = (int)ev.getY();

        // Only a down that passes shouldStartDrag sets the flag; later moves and the final up
        // arrive with it already set, so the whole gesture is routed here until up or cancel
        // clears it.
        if (shouldStartDrag(ev))
        {
            _dragging = true;
        }

        if (_dragging)
        {
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    // pointToPosition gives an adapter position, and subtracting the first visible
                    // position turns it into a child index: row 12 with row 10 at the top is child
                    // 2. A point on no row gives no child, so no floating image is made.
                    _startDragPosition = pointToPosition(x, y);
                    _dragView = getChildAt(_startDragPosition - getFirstVisiblePosition());
                    if (_dragView != null)
                    {
                        _dragging = true;
                        // getRawY minus getY is the list's top on screen, and removing half the
                        // row height centres the image on the finger. With the list top at 200 and
                        // a row height of 80 the offset is 160, so a touch at y 300 (screen 500)
                        // puts the image top at 460.
                        _dragOffsetY = ((int) ev.getRawY()) - y;
                        _dragOffsetY = _dragOffsetY - _dragView.getHeight()/2;
                        
                        startDragging(_startDragPosition - getFirstVisiblePosition(), y);
                        dragItem(y);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (_dragging)
                    {
                        dragItem(y);
                        scrollList(y);
                    }
                    break;

                // Up and cancel both end the drag; x is fixed at 0, so the drop row is found by
                // height alone.
                default: // Up, cancel
                    _dragging = false;
                    _endDragPosition = pointToPosition(0, y);
                    stopDragging();
                    break;
            }

            // Every event seen while dragging, the starting down included, is reported as handled.
            handled = true;
        }

        return handled;
    }

    /**
     * findViewById returns the first view with the drag icon id in this list, so its left edge is
     * the threshold for every row; without such a view no drag ever starts.
     */
    private boolean shouldStartDrag(MotionEvent ev)
    {
        boolean result = false;

        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            final View dragImage = findViewById(R.id.template_drag_icon);
            if (dragImage != null)
            {
                if (ev.getX() >= dragImage.getLeft())
                {
                    result = true;
                }
            }
        }

        return result;
    }

    private void startDragging(int itemIndex, int y)
    {
        // Removes any floating image left over before a new one is added, which also reports a
        // drop for it.
        stopDragging();

        // The snapshot is taken before the row is hidden at the end of this method, so the image
        // shows the row's content.
        _dragView.setDrawingCacheEnabled(false);
        
        // Prepare the cached item view.
        _dragView.buildDrawingCache();
        final Bitmap bitmap = Bitmap.createBitmap(_dragView.getDrawingCache());
        _dragView.destroyDrawingCache();
        
        // Create view parameters.
        final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;
        windowParams.x = 0;
        windowParams.y = _dragOffsetY + y;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The floating window takes neither focus nor touches, so all events keep reaching this
        // list; the layout flags let it be placed in screen coordinates, even past the edges.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE 
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.windowAnimations = 0;
        
        final Context context = getContext();
        final ImageView v = new ImageView(context);
        v.setImageBitmap(bitmap);
        
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(v, windowParams);
        _dragImage = v;

        // The row keeps its place in the layout but is invisible, leaving a gap where it was
        // picked up.
        _dragView.setVisibility(View.INVISIBLE);
        
        // itemIndex is a child index, so the first visible position is added back to report an
        // adapter position.
        if (_dragAndDropListener != null)
            _dragAndDropListener.onStartDrag(getFirstVisiblePosition() + itemIndex);
    }
    
    /**
     * Reuses the params already attached to the floating view and moves it vertically only; x
     * stays 0.
     */
    private void dragItem(int y)
    {
        if (_dragImage != null)
        {
            WindowManager.LayoutParams windowParams = (WindowManager.LayoutParams)_dragImage.getLayoutParams();
            windowParams.x = 0;
            windowParams.y = _dragOffsetY + y;

            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.updateViewLayout(_dragImage, windowParams);
        }
    }

    private void stopDragging()
    {
        // Does nothing when no image exists, so a call from startDragging and one from up or
        // cancel report at most one drop per image.
        if (_dragImage != null)
        {
            _dragImage.setVisibility(View.GONE);
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(_dragImage);
            _dragImage.setImageDrawable(null);
            _dragImage = null;
            _dragView.setVisibility(View.VISIBLE);

            // Both positions are adapter positions. Every drop is reported, also on the start row
            // or off any row (-1), so the listener can end the drag; it moves nothing for those.
            if (_dragAndDropListener != null)
                _dragAndDropListener.onDrop(_startDragPosition, _endDragPosition);
        }
    }
    
    /**
     * Bounds move to one third and two thirds of the height only once the finger is inside them.
     * Until then they keep earlier values (at first 0 above and none below), so a drag begun near
     * an edge does not scroll at once.
     */
    private void resetScrollBounds(int y)
    {
        final int viewHeight = getHeight();

        if (y >= viewHeight / 3)
            _upperBound = viewHeight / 3;

        if (y <= viewHeight * 2 / 3)
            _lowerBound = viewHeight * 2 / 3;
    }

    /**
     * A positive speed moves the anchor row up, so later rows come into view. With a height of 900
     * the lower bound is 600: a finger at 700 is below (600 + 900) / 2 = 750 and moves 4 px per
     * event, while one at 800 moves 16 px.
     */
    private void scrollList(int y)
    {
        int speed = 0;

        resetScrollBounds(y);
        
        final int viewHeight = getHeight();
        if (y > _lowerBound)
        {
            // Scroll the list up a bit.
            if (y > (_lowerBound + viewHeight) / 2)
                speed = 16;
            else
                speed = 4;
        }
        else if (y < _upperBound)
        {
            // Scroll the list down a bit.
            speed = y < _upperBound / 2 ? -16 : -4;
        }

        if (speed != 0)
        {
            // The row at the vertical middle is the anchor, and setSelectionFromTop re-places its
            // top shifted by speed.
            int ref = pointToPosition(0, viewHeight/2);            
            if (ref == ListView.INVALID_POSITION)
            {
                //we hit a divider or an invisible view, check somewhere else
                ref = pointToPosition(0, viewHeight/2 + getDividerHeight() + 64);
            }
            
            View v = getChildAt(ref - getFirstVisiblePosition());
            if (v!= null)
            {
                int pos = v.getTop();
                setSelectionFromTop(ref, pos - speed);
            }
        }
    }

    private ImageView   _dragImage;
    private View        _dragView;
    private int         _dragOffsetY;
    private int         _startDragPosition;
    private int         _endDragPosition;
    private boolean     _dragging;

    private IDragAndDropListener _dragAndDropListener;

    private int _upperBound;
    /**
     * MAX_VALUE means there is no lower bound until resetScrollBounds sets one; the upper bound
     * starts at 0, which no y inside the list falls below.
     */
    private int _lowerBound = Integer.MAX_VALUE;
}
