/*
 * Runs a case-insensitive title search over the saved places and pushes the result into a
 * FavorAdapter. performFiltering works out the matching indexes, and publishResults, which Filter
 * calls afterwards on the main thread, replaces adapter.items. It also refills the shared
 * originalIndexes list so each shown row maps back to allItems. The caller owns allItems and
 * originalIndexes; this class changes originalIndexes in place and reports the new row count to
 * the listener.
 */
package com.zenvovio.easynavigation;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Keeps the saved places whose title contains the typed text, ignoring case. While filtered,
 * originalIndexes holds each shown row's index in allItems; an empty text, or one that every title
 * contains, shows allItems itself.
 */
public class FavorFilter extends Filter {

    public interface FavorFilterListener {
        void onCountChanged(int count);
    }

    private final ArrayList<FavoriteItem> allItems;
    private final FavorAdapter adapter;
    private final ArrayList<Integer> originalIndexes;
    private final FavorFilterListener listener;

    public FavorFilter(ArrayList<FavoriteItem> allItems, FavorAdapter adapter, ArrayList<Integer> originalIndexes, FavorFilterListener listener) {
        this.allItems = allItems;
        this.adapter = adapter;
        this.originalIndexes = originalIndexes;
        this.listener = listener;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // A null constraint becomes the empty text, which every title contains, so it matches all
        // items; lowercasing both sides with the default locale gives the case-insensitive match.
        String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
        ArrayList<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < allItems.size(); i++) {
            if (allItems.get(i).getTitle().toLowerCase(Locale.getDefault()).contains(text)) {
                indexes.add(i);
            }
        }
        FilterResults results = new FilterResults();
        // A null value means show everything. For example, with three items and two titles
        // matching, values is [0, 2]; with an empty text or all three matching, values is null and
        // publishResults reuses allItems.
        results.values = text.isEmpty() || indexes.size() == allItems.size() ? null : indexes;
        results.count = indexes.size();
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // The list is cleared in place rather than replaced because the same object was passed in
        // by the caller and is read there.
        originalIndexes.clear();
        if (results.values == null) {
            // The adapter now holds the allItems list itself, so one list object backs both.
            adapter.items = allItems;
            for (int i = 0; i < allItems.size(); i++) {
                originalIndexes.add(i);
            }
        } else {
            ArrayList<FavoriteItem> shown = new ArrayList<>();
            // values is only ever null or the ArrayList<Integer> built by performFiltering, which
            // is what the unchecked cast relies on.
            for (int index : (ArrayList<Integer>) results.values) {
                shown.add(allItems.get(index));
                originalIndexes.add(index);
            }
            adapter.items = shown;
        }
        adapter.notifyDataSetChanged();
        // The listener gets the shown row count, e.g. 2 for the [0, 2] match, or allItems.size()
        // when nothing is filtered.
        listener.onCountChanged(adapter.items.size());
    }
}
