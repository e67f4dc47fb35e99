/*
 * Adapts the model's array of memory slots to a list, one row per slot. Each row shows its index
 * and stored text. Tapping the row's store button sends STORE_TO_MEMORY with the row index to the
 * controller, and tapping the row itself sends RETRIEVE_FROM_MEMORY with the displayed value. The
 * slot array is read from the model on every count and view request, so rows show the model's
 * contents at the time the list last redrew.
 */
package com.aldabex.powerone.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldabex.powerone.R;
import com.aldabex.powerone.controllers.CalculatorController;

class MemoryListAdapter extends BaseAdapter {

    private final CalculatorController _controller;

    MemoryListAdapter( CalculatorController controller )
    {
        _controller = controller;
    }

    @Override
    public int getCount()
    {
        // The count follows the current array length, so resizing the model's slots changes the
        // row count on the next refresh.
        return _controller.getModel().getMemorySlots().length;
    }

    @Override
    public Object getItem( int i )
    {
        // The item is only the position as text, for example "3" for position 3; the slot value
        // itself is read in getView.
        return "" + i;
    }

    @Override
    public long getItemId( int i )
    {
        return i;
    }

    @Override
    public View getView( int i, View view, ViewGroup viewGroup )
    {
        MemoryListItem item;
        if( view == null ) {
            item = new MemoryListItem( viewGroup.getContext(), null );
        } else {
            // Recycled views are cast back, which holds because this adapter only ever creates
            // MemoryListItem rows.
            item = (MemoryListItem) view;
        }
        item.setRowNumber( i );
        // A null slot shows as empty text through setValue, and such a row ignores taps.
        item.setValue( _controller.getModel().getMemorySlots()[ i ] );
        return item;
    }

    /**
     * One row in the memory list, with the row number, its value and a "store" button.
     */
    private class MemoryListItem extends RelativeLayout {
        private int _rowNum;
        private TextView _rowNumView;
        private TextView _valueView;

        public MemoryListItem( Context context, AttributeSet attrs )
        {
            super( context, attrs );
            LayoutInflater.from( getContext() ).inflate( R.layout.memory_list_item, this, true );
            _rowNumView = (TextView) findViewById( R.id.memory_list_row_num );
            _valueView = (TextView) findViewById( R.id.memory_list_value );
            Button storeButton = (Button) findViewById( R.id.store_button );
            storeButton.setOnClickListener( new OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    storeMemoryValue();
                }
            } );
            this.setOnClickListener( new OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    useMemoryValue();
                }
            } );
        }

        private void setRowNumber( int row )
        {
            // Kept because a recycled row moves between positions, and the store button must
            // report the slot it shows now.
            _rowNum = row;
            _rowNumView.setText( row + ":" );
        }

        private void setValue( String val )
        {
            _valueView.setText( val == null ? "" : val );
        }

        /**
         * The user clicked the "Store" button in a row, so send the row number to the controller.
         */
        private void storeMemoryValue()
        {
            _controller.handleMessage( CalculatorController.CalculatorMessage.STORE_TO_MEMORY,
                                       _rowNum );
        }

        /**
         * User clicked on this row, so send any stored value to the controller.
         */
        private void useMemoryValue()
        {
            // The value is read back from the label, not the model, so it sends what the row
            // displays; an empty row sends nothing.
            String s = _valueView.getText().toString();
            if( s.length() > 0 ) {
                _controller.handleMessage( CalculatorController.CalculatorMessage.RETRIEVE_FROM_MEMORY,
                                           s );
            }
        }
    }
}
