/*
 * Holds one title and coordinates string with no setters; Gson uses the field names as JSON keys,
 * so renaming a field changes the stored form.
 */
package com.zenvovio.easynavigation;

/**
 * One saved place. Gson stores lists of it as the "favor" key of the "favorites" preferences.
 */
public class FavoriteItem {

    private String title;
    private String coordinates;

    public FavoriteItem(String title, String coordinates) {
        this.title = title;
        this.coordinates = coordinates;
    }

    public String getTitle() {
        return title;
    }

    public String getCoordinates() {
        return coordinates;
    }
}
