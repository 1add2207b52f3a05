/*
 * Stand-in for the support library's RecyclerView: a small working vertical list that scrolls.
 * Its layout manager creates and binds one row view per adapter item, again on every change that
 * the adapter notifies.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Unlike the support library's RecyclerView, which is a ViewGroup that recycles row views, this
 * one extends ScrollView. It keeps one bound view per item inside a single vertical LinearLayout.
 */
public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    final LinearLayout rows;
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        layoutManager.recyclerView = this;
        layoutManager.layoutRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        if (layoutManager != null) {
            layoutManager.layoutRows();
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        /** Replaces the list's rows with a freshly bound row view for each item of the adapter. */
        @SuppressWarnings("unchecked")
        void layoutRows() {
            if (recyclerView == null) {
                return;
            }
            recyclerView.rows.removeAllViews();
            Adapter adapter = recyclerView.adapter;
            for (int position = 0; adapter != null && position < adapter.getItemCount(); position++) {
                // The view type is always 0 here, while the support library asks the adapter's
                // getItemViewType for each position.
                ViewHolder holder = adapter.onCreateViewHolder(recyclerView.rows, 0);
                holder.position = position;
                adapter.onBindViewHolder(holder, position);
                recyclerView.rows.addView(holder.itemView);
            }
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null && recyclerView.layoutManager != null) {
                recyclerView.layoutManager.layoutRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }
}
