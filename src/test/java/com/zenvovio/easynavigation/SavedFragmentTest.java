/*
 * Robolectric tests for the saved-places tab. Each test stores a JSON list of FavoriteItem under
 * the "favorites"/"favor" preference, or leaves it unset, then launches the activity and selects
 * tab 1. It then acts through row menus, dialogs, the search box or touch drags, and checks both
 * the screen and the JSON read back from that preference. openSaved must run first, because
 * saved(), row() and search() read the live fragment. storedTitles() parses the preference on
 * every call, so it always reflects the latest save.
 */
package com.zenvovio.easynavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SavedFragmentTest extends AppTestBase {

    /**
     * A null argument leaves the preference unset, which is the first-use case. The seed is
     * written before launch, so the tab sees it from the start. Idling the main looper after the
     * tab switch runs the posted page change, so saved() has a view.
     */
    private void openSaved(String storedJson) {
        if (storedJson != null) {
            AppUtils.getInstance().putPreference(RuntimeEnvironment.getApplication(), "favorites", "favor", storedJson);
        }
        launch(null);
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds titles "Place i" at "41.i,29.i"; for example, 3 gives Place 0 to Place 2 at 41.0,29.0
     * to 41.2,29.2. Gson writes it in the same format storedTitles parses.
     */
    private static String places(int count) {
        List<FavoriteItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new FavoriteItem("Place " + i, "41." + i + ",29." + i));
        }
        return new Gson().toJson(items);
    }

    private List<String> storedTitles() {
        // The TypeToken subclass carries the generic element type, so Gson builds FavoriteItem
        // objects rather than maps.
        List<FavoriteItem> stored = new Gson().fromJson(AppUtils.getInstance().getPreference(activity, "favorites", "favor"),
                new TypeToken<ArrayList<FavoriteItem>>() {}.getType());
        return stored.stream().map(FavoriteItem::getTitle).collect(Collectors.toList());
    }

    private View saved() {
        return savedPage().getView();
    }

    private FavorAdapter.FavorViewHolder row(int position) {
        RecyclerView list = saved().findViewById(R.id.recyclerView);
        // RecyclerView returns null for a position that is not laid out, so callers may only ask
        // for rows on screen.
        return (FavorAdapter.FavorViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Opens the row's overflow button, then picks the popup entry by its menu id.
     */
    private void rowMenu(int position, int item) {
        row(position).menuButton.performClick();
        choosePopup(item);
    }

    private void search(String text) throws InterruptedException {
        savedPage().searchView.setQuery(text, false);
        // Polls until the filter has been applied: every shown item contains the text ignoring
        // case, and for an empty text the shown list is the very same object as allItems. The
        // count label must also equal the shown size. For "AYAS" over the two sample places, one
        // item is shown, one matches and the label reads "1".
        waitUntil(() -> savedPage().adapter.items.size() == (int) savedPage().adapter.items.stream()
                .filter(item -> item.getTitle().toLowerCase().contains(text.toLowerCase())).count()
                && (!text.isEmpty() || savedPage().adapter.items == savedPage().adapter.allItems)
                && text(saved(), R.id.txtSavedCount).equals(String.valueOf(savedPage().adapter.items.size())));
        // Lets posted row rebinding finish before the next row() lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstUseStoresTwoSamplePlacesAndShowsThemWithTheirCount() {
        openSaved(null);
        assertEquals(List.of("Sultanahmet", "Ayasofya"), storedTitles());
        assertEquals("2", text(saved(), R.id.txtSavedCount));
        assertEquals("Sultanahmet", text(row(0).itemView, R.id.txtFavorname));
        assertEquals("41.0078078,28.9790015", text(row(1).itemView, R.id.txtFavorlatlon));
        // Row numbers are 1-based: position 1 shows "2".
        assertEquals("2", text(row(1).itemView, R.id.txtRowno));
    }

    @Test
    public void atMostTenPlacesAreKeptOnLoadAndOnSave() {
        // Twelve stored places are cut to ten when the tab loads.
        openSaved(places(12));
        assertEquals("10", text(saved(), R.id.txtSavedCount));
        assertEquals(10, savedPage().adapter.getItemCount());
        // Resets the store to exactly ten places, so the save below must both add and drop.
        AppUtils.getInstance().putPreference(activity, "favorites", "favor", places(10));
        savedPage().saveFavorite("New", "1.5,2.5");
        List<String> titles = storedTitles();
        assertEquals(10, titles.size());
        assertEquals("New", titles.get(0));
        // The new place goes first and the oldest falls off: New, Place 0 … Place 8, so index 9 is
        // Place 8.
        assertEquals("Place 8", titles.get(9));
        assertEquals("10", text(saved(), R.id.txtSavedCount));
        // a new start saves the last place no second time; a place handed in the arguments is
        // saved once, not again when the device is turned
        launch(null);
        assertEquals(titles, storedTitles());
        SavedFragment handed = new SavedFragment();
        Bundle place = new Bundle();
        place.putString("title", "Handed");
        place.putString("latlon", "3.5,4.5");
        handed.setArguments(place);
        // The fragment is added with arguments and committed synchronously, so its save has
        // happened before recreate().
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, handed).commitNow();
        recreate();
        // After the recreate, Handed appears once ahead of New and the list still holds ten, so
        // the handed place was saved once and the last entry dropped.
        assertEquals(List.of("Handed", "New"), storedTitles().subList(0, 2));
        assertEquals(10, storedTitles().size());
    }

    @Test
    public void searchBoxFiltersByTitleIgnoringCaseAndTheCountFollows() throws Exception {
        openSaved(null);
        search("AYAS");
        assertEquals("1", text(saved(), R.id.txtSavedCount));
        assertEquals("Ayasofya", text(row(0).itemView, R.id.txtFavorname));
        search("");
        assertEquals("2", text(saved(), R.id.txtSavedCount));
    }

    private void drag(int from, int to) {
        RecyclerView list = saved().findViewById(R.id.recyclerView);
        View handle = row(from).moveHandle;
        int[] origin = new int[2];
        int[] at = new int[2];
        list.getLocationInWindow(origin);
        handle.getLocationInWindow(at);
        // Aims at the handle's centre, measured relative to the list, because the list interprets
        // touch coordinates in its own frame.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        // Ten equal steps cover (to − from + 0.25) row pitches, passing the target by a quarter
        // row. With a 100 px pitch and drag(0, 1), each step is 12.5 px and the finger ends 125 px
        // lower. Rows 0 and 1 must both be laid out.
        float step = (row(1).itemView.getTop() - row(0).itemView.getTop()) * (to - from + 0.25f) / 10f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y + step * i, 0));
            // Advances the looper clock 20 ms per move, matching the event times, so time-based
            // drag handling sees a real gesture.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, x, y + step * 10, 0));
        // A full second lets the drop settle and the reordered list be stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void draggingARowByItsHandleReordersAndStoresTheList() {
        openSaved(places(3));
        drag(0, 1);
        assertEquals(List.of("Place 1", "Place 0", "Place 2"), storedTitles());
        assertEquals("Place 0", text(row(1).itemView, R.id.txtFavorname));
    }

    @Test
    public void rowMenuShowOnMapShowsThePlaceOnTheMapTab() {
        openSaved(null);
        rowMenu(1, R.id.menu_show_on_maps);
        // The map is tab 0.
        assertEquals(0, ((CustomViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("Ayasofya", text(mapPage().getView(), R.id.tvTitle));
        assertEquals("41.0078078,28.9790015", text(mapPage().getView(), R.id.tvLatlon));
        assertEquals("https://www.google.com/maps/place/41.0078078,28.9790015/@41.0078078,28.9790015,17z",
                shadowOf((WebView) mapPage().getView().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void rowMenuCopiesTheCoordinatesAndSharesThePlace() {
        // Three cases: a plain place, one with empty coordinates, and a title containing '%'.
        openSaved("[{\"title\":\"Ev Adresi\",\"coordinates\":\"41.1,29.1\"},{\"title\":\"Empty\",\"coordinates\":\"\"},"
                + "{\"title\":\"100% Pure\",\"coordinates\":\"41.2,29.2\"}]");
        rowMenu(0, R.id.menu_copy_coordinate);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("41.1,29.1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        rowMenu(0, R.id.menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the title, coordinates, a blank line and a link. In the link the space
        // in the title becomes '+'. startsWith allows more text after the link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ev Adresi\n41.1,29.1\n\nhttp://maps.example/map?q=41.1,29.1&t=Ev+Adresi"));
        rowMenu(2, R.id.menu_share);
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("100% Pure\n41.2,29.2\n\nhttp://maps.example/map?q=41.2,29.2&t=100%25+Pure"));

        rowMenu(1, R.id.menu_copy_coordinate);
        // Empty coordinates give a toast instead of a clipboard copy.
        assertEquals(string(R.string.not_any_coordinates), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuStartNavigationStartsNavigationToThatPlace() {
        openSaved(null);
        install("com.sygic.aura");
        rowMenu(0, R.id.menu_start_navigation);
        settle();
        // Before navigating, a request carrying the place's coordinates is recorded. Element 2 of
        // the last entry in requests holds its body.
        assertTrue(requests.get(requests.size() - 1)[2].contains("\"latlon\":\"41.0066534,28.9761747\""));
        // The launched link gives longitude before latitude.
        assertEquals("com.sygic.aura://coordinate|28.9761747|41.0066534|drive", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private void rename(int position, String title) {
        rowMenu(position, R.id.menu_rename);
        // The rename dialog has a single EditText, found inside its window's decor view.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(title);
        answerDialog(OK);
    }

    @Test
    public void renameShowsTheOldTitleAndStoresTheNewOne() {
        openSaved(null);
        rowMenu(1, R.id.menu_rename);
        // The dialog shows the old title both as its message and prefilled in the field. It is
        // dismissed without saving before the real rename.
        assertEquals("Ayasofya", dialogMessage());
        assertEquals("Ayasofya", find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
        dialog().dismiss();
        rename(1, "Hagia Sophia");
        assertEquals(List.of("Sultanahmet", "Hagia Sophia"), storedTitles());
        assertEquals("Hagia Sophia", text(row(1).itemView, R.id.txtFavorname));
    }

    @Test
    public void deleteAsksThenRemovesThePlaceAndStoresTheList() {
        openSaved(null);
        rowMenu(0, R.id.menu_delete);
        assertEquals("Sultanahmet", dialogMessage());
        answerDialog(OK);
        assertEquals(List.of("Ayasofya"), storedTitles());
        assertEquals("1", text(saved(), R.id.txtSavedCount));
    }

    @Test
    public void whileFilteredRenameAndDeleteReachTheRightStoredPlaceAndDragChangesNothing() throws Exception {
        // Gate and Bridge titles alternate, so each search below shows non-adjacent stored
        // entries.
        openSaved("[{\"title\":\"Gate North\",\"coordinates\":\"1.1,2.1\"},{\"title\":\"Bridge Old\",\"coordinates\":\"1.2,2.2\"},"
                + "{\"title\":\"Gate South\",\"coordinates\":\"1.3,2.3\"},{\"title\":\"Bridge New\",\"coordinates\":\"1.4,2.4\"},"
                + "{\"title\":\"Gate East\",\"coordinates\":\"1.5,2.5\"}]");
        search("gate");
        // Under an active search the drag must leave the screen order and the stored order
        // unchanged.
        drag(0, 1);
        assertEquals("Gate North", text(row(0).itemView, R.id.txtFavorname));
        assertEquals(List.of("Gate North", "Bridge Old", "Gate South", "Bridge New", "Gate East"), storedTitles());
        // A second delete under the same search, then a rename, without typing again.
        rowMenu(0, R.id.menu_delete);
        answerDialog(OK);
        // After the first delete removed Gate North, row 0 of the same filtered view must now be
        // Gate South. Shown positions have to keep mapping to stored entries across deletes.
        rowMenu(0, R.id.menu_delete);
        assertEquals("Gate South", dialogMessage());
        answerDialog(OK);
        // Row 0 is now Gate East.
        rename(0, "Gate West");
        assertEquals(List.of("Bridge Old", "Bridge New", "Gate West"), storedTitles());
        search("bridge");
        // Under "bridge", row 1 is Bridge New.
        rename(1, "Renamed");
        assertEquals(List.of("Bridge Old", "Renamed", "Gate West"), storedTitles());
        rowMenu(0, R.id.menu_delete);
        answerDialog(OK);
        assertEquals(List.of("Renamed", "Gate West"), storedTitles());
        assertEquals("1", text(saved(), R.id.txtSavedCount));
        // A search that every title matches: the delete stays deleted once the search is cleared.
        search("e");
        rowMenu(0, R.id.menu_delete);
        answerDialog(OK);
        search("");
        assertEquals(List.of("Gate West"), storedTitles());
        assertEquals("1", text(saved(), R.id.txtSavedCount));
    }
}
