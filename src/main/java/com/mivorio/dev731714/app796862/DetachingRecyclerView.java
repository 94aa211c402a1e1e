/*
 * A RecyclerView whose constructors only forward to the superclass; its one change is that leaving
 * the window drops the adapter and recycles the item views it still holds.
 */
package com.mivorio.dev731714.app796862;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        // The superclass teardown runs first, before the adapter is swapped out.
        super.onDetachedFromWindow();

        // Release the adapter so its views are not kept alive after detaching
        swapAdapter(null, true);
    }
}
