/*
 * Stand-in for the Android Support Library's RecyclerView (not served by any reachable registry),
 * handed on to the framework ListView; its adapters are ListAdapters.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * ListView.setAdapter always removes the current child views and drops its recycled ones, so
     * removeAndRecycleExistingViews changes nothing here: both values end with no old views.
     */
    public void swapAdapter(ListAdapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }
}
