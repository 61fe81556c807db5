/*
 * Callbacks from the saved-places adapter to its host: starting a row drag, map or navigation
 * requests, and row count updates.
 */
package com.zenvovio.easynavigation;

import android.support.v7.widget.RecyclerView;

public interface FavorActionListener {
   void onStartDrag(RecyclerView.ViewHolder viewHolder);

   void startNavigation(String title, String coordinates, String whichtab);

   void showOnMap(String title, String coordinates, String whichtab);

   void updateCount(int count);
}
