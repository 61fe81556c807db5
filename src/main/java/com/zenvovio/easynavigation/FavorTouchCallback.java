package com.zenvovio.easynavigation;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * An implementation of {@link ItemTouchHelper.Callback} to listen for changes from an {@link ItemTouchHelper}
 */
public class FavorTouchCallback extends ItemTouchHelper.Callback {

    /**
     * An interface to notify an item view that it is being dragged.
     */
    public interface FavorTouchListener {

        /**
         * Called when a row is being dragged
         * by an {@link ItemTouchHelper}
         */
        void onRowSelected(FavorAdapter.FavorViewHolder holder);

        /**
         * Called when a row is moved by an
         * {@link ItemTouchHelper}
         */
        void onRowMoved(int from, int to);

        /**
         * Called when an interaction with a row is complete
         * and it can be returned to its default state
         */
        void onRowCleared(FavorAdapter.FavorViewHolder holder);
    }

    /**
     * Gets row selection, moves and drag end. In this program it is the FavorAdapter being
     * dragged.
     */
    private final FavorTouchListener listener;

    public FavorTouchCallback(FavorTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Rows can only be dragged up or down. Swipe flags are 0, so onSwiped is never triggered
        // and stays empty.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {

        // notify the adapter
        listener.onRowMoved(source.getAdapterPosition(), target.getAdapterPosition());

        // Always accepts the move. The adapter decides whether the list really changes.
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any state but idle means a drag has begun; idle is sent when a row is released.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof FavorAdapter.FavorViewHolder) {

            // get the view holder
            FavorAdapter.FavorViewHolder itemViewHolder = (FavorAdapter.FavorViewHolder) viewHolder;

            // notify the adapter of the selection
            listener.onRowSelected(itemViewHolder);
        }

        // now let's call the super class
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // clearView runs when the drag ends. The adapter then persists the final order.
        super.clearView(recyclerView, viewHolder);

        if (viewHolder instanceof FavorAdapter.FavorViewHolder) {
            // get the view holder
            FavorAdapter.FavorViewHolder itemViewHolder = (FavorAdapter.FavorViewHolder) viewHolder;

            // notify the adapter that the interaction is complete
            listener.onRowCleared(itemViewHolder);
        }
    }
}
