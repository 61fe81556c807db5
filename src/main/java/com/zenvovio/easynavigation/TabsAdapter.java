/*
 * Supplies the two pages of a FragmentPagerAdapter, a MapFragment at position 0 and a
 * SavedFragment at 1, together with page titles from string resources and inflated tab views that
 * carry an icon. getPageTitle fills titles each time it runs, so getTabView shows a title only
 * after getPageTitle has been called for that position.
 */
package com.zenvovio.easynavigation;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class TabsAdapter extends FragmentPagerAdapter {


    private Context context;
    final int tabCount=2;

    private String[] titles={"",""};
    private int[] icons={R.drawable.ic_map_white,R.drawable.ic_star_border_white};

    public TabsAdapter(FragmentManager fm, Context con) {

        super(fm);
        this.context=con;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                return new MapFragment();
            case 1:
                return new SavedFragment();
        }
        // Only positions 0 and 1 exist, since getCount returns tabCount 2. Any other position
        // gives null.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        titles[0]=context.getString(R.string.tab_map_view);
        titles[1]=context.getString(R.string.tab_saved);

        return titles[position];
    }


    public View getTabView(int position) {

        // Inflated with no parent, so the caller attaches the view where it is needed.
        View v= LayoutInflater.from(context).inflate(R.layout.custom_tab,null);
        TextView tvTab=v.findViewById(R.id.tvTab);
        tvTab.setText(titles[position]);

        ImageView imIcon = v.findViewById(R.id.imTab);
        imIcon.setImageResource(icons[position]);

        return v;
    }






    @Override
    public int getCount() {

        return tabCount;
    }








}
