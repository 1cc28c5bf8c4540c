/*
 * A RecyclerView that lets go of its adapter when it is removed from its window, by swapping in a
 * null adapter after the normal detach work.
 */
package com.ValraDex.jebreelquraan;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true asks RecyclerView to remove and recycle the current item views while the
        // adapter is cleared.
        swapAdapter(null, true);
    }
}
