/*
 * Binds the saved places to RecyclerView rows, each with a 1-based number, a title, coordinates, a
 * drag handle and a popup menu to show on map, copy, share, navigate, rename or delete. Requests
 * that need the host go out through FavorActionListener, and FavorTouchCallback calls onRowMoved
 * and onRowCleared while a row is dragged. items is the visible list and allItems the full one;
 * both start as the same list, and unequal sizes are taken to mean a search filter is active.
 * During filtering, originalIndexes maps each visible position to its full-list position. Each
 * change is saved as JSON under key "favor" in the "favorites" preferences.
 */
package com.zenvovio.easynavigation;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

public class FavorAdapter extends RecyclerView.Adapter implements Filterable, FavorTouchCallback.FavorTouchListener {

    /**
     * Overwritten by each createHolder call, so it refers only to the card of the most recently
     * created row.
     */
    CardView currentCard;
    private Context context;
    /**
     * Rebuilt from the current list just before every save and never read back in this class.
     */
    private String favoritesJson;

    /**
     * Built on the first getFilter call and reused after that, so it keeps the allItems and
     * originalIndexes references it was given at that time.
     */
    private FavorFilter filter;
    /**
     * Passed to FavorFilter in getFilter. While a filter is active, rename and delete read it by
     * visible position, and delete also keeps it aligned with the rows.
     */
    ArrayList<Integer> originalIndexes = new ArrayList<>();
    ArrayList<FavoriteItem> allItems;
    ArrayList<FavoriteItem> items;
    private FavorActionListener listener;

    private Gson gson = new Gson();

    /**
     * items and allItems are set to the same list object. Until items is assigned a different
     * list, a change made through either name changes both, and their sizes stay equal.
     */
    public FavorAdapter(Context context, ArrayList<FavoriteItem> items, FavorActionListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        this.allItems = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The cast holds because createHolder, the only place that makes holders, always returns a
        // FavorViewHolder.
        bindHolder((FavorViewHolder) holder, position);
    }


    public FavorViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_row, parent, false);

        currentCard = view.findViewById(R.id.cardView);
        // Every card gets the same fixed pink background, parsed from the hex string.
        currentCard.setCardBackgroundColor(Color.parseColor("#F83E71"));

        return new FavorViewHolder(view);
    }
    public void bindHolder(final FavorViewHolder holder, final int position) {

        // Row numbers are 1-based, so position 0 shows "1".
        holder.rowNumber.setText(String.valueOf(position+1));

        holder.nameText.setText(items.get(position).getTitle());
        holder.latlonText.setText(items.get(position).getCoordinates());

        // Dragging starts from this handle through the listener, because FavorTouchCallback turns
        // long-press drag off.
        holder.moveHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() ==
                        MotionEvent.ACTION_DOWN) {
                    listener.onStartDrag(holder);
                }
                // Returning false leaves the touch event unconsumed after the drag has been
                // requested.
                return false;
            }
        });

        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            // MenuBuilder and MenuPopupHelper are restricted support-library APIs, used below to
            // force icons, and the annotation silences that lint check.
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View view) {

                // PopupMenu nesnesi yaratılır ve ekrandaki eleman buna atanır
                PopupMenu popupmenu = new PopupMenu(context,view);

                // Menü menu_saved.xml dosyasından okunur ve menüye şişirilir
                popupmenu.inflate(R.menu.menu_saved);

                // PopupMenu'ye içindeki menü öğelerini tıklamaya yarayan öğe atanır
                popupmenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    // PopupMenu'deki bir öğe tıklandığında bu işlev çalışır
                    public boolean onMenuItemClick(MenuItem item) {

                        // position is the one captured when this row was bound, so every branch
                        // acts on the item that held that place at bind time.
                        switch (item.getItemId()) {

                            case R.id.menu_show_on_maps:

                                String title = items.get(position).getTitle();
                                String latlon = items.get(position).getCoordinates();
                                // "saved" tells the host which tab the request came from.
                                listener.showOnMap(title,latlon,"saved");
                                break;

                            case R.id.menu_copy_coordinate:

                                String copyCoordinate = items.get(position).getCoordinates();
                                // A null or empty coordinate string cannot be copied, so the user
                                // gets a message instead.
                                if (copyCoordinate == null || copyCoordinate.equals("")) {
                                    Toast.makeText(context, context.getResources().getText(R.string.not_any_coordinates), Toast.LENGTH_LONG).show();
                                } else {
                                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                    // The clip carries the coordinates as plain text under the
                                    // label "easynavigation".
                                    ClipData clip = ClipData.newPlainText("easynavigation", copyCoordinate);
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(context, copyCoordinate + "\n" +
                                            context.getResources().getText(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
                                }
                                break;

                            case R.id.menu_share:

                                String mTitle, mCoordinate, decodeTitle;

                                try{

                                    mTitle     = items.get(position).getTitle();
                                    mCoordinate = items.get(position).getCoordinates();
                                    // Titles may be stored URL-encoded. They are decoded for the
                                    // message text and encoded again for the query parameter. A
                                    // title that does not decode, such as "100% Pure", is taken
                                    // as it is.
                                    try {
                                        decodeTitle = URLDecoder.decode(mTitle, "UTF-8");
                                    } catch (IllegalArgumentException e) {
                                        decodeTitle = mTitle;
                                    }
                                    // Built from the decoded title, a newline, the coordinates, a
                                    // blank line, a map link with the coordinates in q and the
                                    // URL-encoded title in t, and then a download line. For the
                                    // title "My Home", t becomes "My+Home", since URLEncoder turns
                                    // a space into a plus.
                                    String shareText = decodeTitle + "\n" + mCoordinate +
                                            "\n\nhttp://maps.example/map?q=" + mCoordinate + "&t="+URLEncoder.encode(decodeTitle, "UTF-8")+
                                            "\n\nDownload app : https://link.example/app";

                                    // ACTION_SEND with type text/plain lets the user pick any app
                                    // that accepts shared text.
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                    sendIntent.setType("text/plain");
                                    context.startActivity(sendIntent);
                                    break;

                                }catch (UnsupportedEncodingException e) {
                                    // Every Java platform must support UTF-8, so this handler is
                                    // not reached for the charset named above. It only logs the
                                    // exception and leaves the switch.
                                    e.printStackTrace();
                                    break;
                                }



                            case R.id.menu_start_navigation:

                                String navi_title = items.get(position).getTitle();
                                String navi_latlon = items.get(position).getCoordinates();
                                // Works like show on map, but asks the host to start navigation to
                                // the place.
                                listener.startNavigation(navi_title,navi_latlon,"saved");
                                break;


                            case R.id.menu_rename:

                                String orgTitle = items.get(position).getTitle();
                                // Read before the dialog opens. The renamed item keeps these
                                // coordinates, and only its title changes.
                                String orgLatlon = items.get(position).getCoordinates();

                                AlertDialog.Builder renameAlert = new AlertDialog.Builder(context);

                                final EditText input = new EditText(context);
                                // BEGIN OF SUB LINEAR LAYOUT FOR DIALOG PADDING
                                LinearLayout subLayout = new LinearLayout(context);

                                // The EditText sits in its own LinearLayout so that the
                                // dialog_margin20 margins can inset it from the dialog edges.
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                lp.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.dialog_margin20);
                                lp.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.dialog_margin20);
                                lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.dialog_margin20);
                                lp.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.dialog_margin20);

                                // dialog_padding5 pads the text inside the rounded background on
                                // all four sides.
                                int internalPadding = context.getResources().getDimensionPixelSize(R.dimen.dialog_padding5);
                                input.setBackgroundResource(R.drawable.rounded_searchview);
                                input.setHighlightColor(context.getResources().getColor(R.color.colorPrimary));
                                input.setPadding(internalPadding, internalPadding, internalPadding, internalPadding);
                                input.setLayoutParams(lp);
                                subLayout.addView(input);
                                // END OF SUB LINEAR LAYOUT FOR DIALOG PADDING

                                renameAlert.setView(subLayout);

                                renameAlert.setTitle(context.getResources().getText(R.string.rename));
                                renameAlert.setMessage(orgTitle);
                                // The box is prefilled with the current title and the cursor is
                                // placed after its last character, so the user can edit the title
                                // instead of retyping it.
                                input.setText(orgTitle);
                                input.setSelection(input.getText().length());

                                renameAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int id) {


                                        String newTitle = input.getText().toString();
                                        // A new FavoriteItem replaces the one at the visible
                                        // position. The title is stored exactly as typed,
                                        // including empty text.
                                        items.set(position, new FavoriteItem(newTitle, orgLatlon));

                                        // Equal sizes mean no filter narrows the list. items then
                                        // holds the full list, so saving it saves every place.
                                        if (items.size() == allItems.size()) {
                                            favoritesJson = gson.toJson(items);
                                        } else {
                                            // While filtered, the same change is made in the full
                                            // list at the index that originalIndexes gives, and
                                            // then the full list is saved. For example, visible
                                            // row 1 mapped to 4 updates allItems[4].
                                            int itemPosition = originalIndexes.get(position);
                                            allItems.set(itemPosition, new FavoriteItem(newTitle, orgLatlon));
                                            favoritesJson = gson.toJson(allItems);
                                        }
                                        // The same preference file and key that the saved list is
                                        // loaded from.
                                        AppUtils.getInstance().putPreference(context, "favorites", "favor", favoritesJson);

                                        // refresh and fill list view rows
                                        notifyDataSetChanged();
                                        // The count shown is the number of visible rows.
                                        listener.updateCount(items.size());
                                    }
                                });
                                // A null listener lets Cancel simply dismiss the dialog.
                                renameAlert.setNegativeButton(android.R.string.cancel, null);
                                renameAlert.show();

                                break;

                            case R.id.menu_delete:

                                String customTitle = items.get(position).getTitle();

                                AlertDialog.Builder deleteAlert = new AlertDialog.Builder(context);
                                deleteAlert.setTitle(context.getResources().getText(R.string.delete_are_you_sure));
                                deleteAlert.setMessage(customTitle);

                                deleteAlert.setPositiveButton(context.getResources().getString(R.string.DELETE), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int id) {
                                        // Both sizes are read before the removal. The filter test
                                        // below then compares the lists as they were when delete
                                        // was chosen, not after items has shrunk.
                                        int currentSize = items.size();
                                        int originalSize = allItems.size();
                                        items.remove(position);
                                        if (currentSize == originalSize) {
                                            favoritesJson = gson.toJson(items);
                                        } else {
                                            // While filtered, the row is removed from both lists.
                                            // originalIndexes is read by the same visible
                                            // position; its entry is then dropped and each later
                                            // one lowered by one, so it keeps matching the rows.
                                            int itemPosition = originalIndexes.get(position);
                                            allItems.remove(itemPosition);
                                            // position is an int, so remove(int) drops the entry
                                            // at that index, not an entry equal to that value.
                                            originalIndexes.remove(position);
                                            // Example: with originalIndexes [1, 3, 6] and visible
                                            // position 1, allItems[3] is removed. The index list
                                            // becomes [1, 6], and the loop lowers the entry at
                                            // index 1 to 5, giving [1, 5].
                                            for (int i = position; i < originalIndexes.size(); i++) {
                                                originalIndexes.set(i, originalIndexes.get(i) - 1);
                                            }
                                            favoritesJson = gson.toJson(allItems);
                                        }
                                        AppUtils.getInstance().putPreference(context, "favorites", "favor", favoritesJson);

                                        // refresh and fill list view rows
                                        notifyDataSetChanged();
                                        listener.updateCount(items.size());
                                    }
                                });
                                deleteAlert.setNegativeButton(android.R.string.cancel, null);
                                deleteAlert.show();

                                break;


                            default:
                                break;
                        }
                        // True marks the menu click as handled, for every item including unknown
                        // ones.
                        return true;
                    }
                });

                // PopupMenu'yu göster
                MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popupmenu.getMenu(), view);
                // Forces icons to show beside the menu entries, which PopupMenu does not do by
                // itself.
                menuHelper.setForceShowIcon(true);
                menuHelper.show();

            }
        });
    }





    @Override
    public int getItemCount() {

        // A null list counts as zero rows.
        if(items!=null){
            return items.size();
        }
        return 0;
    }



    @Override
    public Filter getFilter() {
        if(filter==null) {
            filter = new FavorFilter(allItems, this, originalIndexes, new FavorFilter.FavorFilterListener() {
                @Override
                public void onCountChanged(int count) {
                    // Reports items.size(), not the count that is passed in.
                    listener.updateCount(items.size());
                }
            });
        }
        return filter;
    }


    @Override
    public void onRowMoved(int from, int to) {

        // Moves take effect only when nothing is filtered, because only then do visible positions
        // equal full-list positions. While filtered, the list data stays as it is.
        if (items.size() == allItems.size()) {
            // Adjacent swaps shift the item one step at a time. A move from 1 to 4 swaps 1-2, then
            // 2-3, then 3-4, so the item lands at 4 and the items formerly at 2 to 4 each move up
            // one.
            if (from < to) {
                for (int i = from; i < to; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = from; i > to; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
            // Tells the RecyclerView to animate only this move. Row numbers are redrawn when the
            // drag ends, through onRowCleared.
            notifyItemMoved(from, to);
        }
    }

    @Override
    public void onRowSelected(FavorViewHolder myViewHolder) {

    }

    @Override
    public void onRowCleared(FavorViewHolder holder) {
        // Called when a drag ends. allItems is saved because, while items and allItems are one
        // list, the swaps made in onRowMoved already show in it.
        favoritesJson = gson.toJson(allItems);
        AppUtils.getInstance().putPreference(context, "favorites", "favor", favoritesJson);

        // refresh and fill list view rows
        notifyDataSetChanged();
    }


    /**
     * Holds the row's views, found once by id so that bindHolder does not look them up again.
     */
    public class FavorViewHolder extends RecyclerView.ViewHolder {
        private TextView rowNumber,nameText,latlonText;
        ImageView moveHandle,menuButton;
        View rowView;


        public FavorViewHolder(View rowView) {
            super(rowView);
            this.rowView=rowView;

            rowNumber= rowView.findViewById(R.id.txtRowno);
            moveHandle = rowView.findViewById(R.id.imgFavormove);
            nameText= rowView.findViewById(R.id.txtFavorname);
            latlonText= rowView.findViewById(R.id.txtFavorlatlon);
            menuButton=rowView.findViewById(R.id.imgFavorrowmenu);


        }
    }

}
