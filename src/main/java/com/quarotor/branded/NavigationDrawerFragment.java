/*
 * Lists the drawer titles from resources and, on a tap, closes the drawer and opens the matching
 * URL through Utility.deepLink in the host MainActivity. The title and URL arrays are matched by
 * index, so they need the same order and length. setUp links the drawer to the toolbar's toggle
 * and must run before any tap, because the click handler uses the DrawerLayout it stores.
 */
package com.quarotor.branded;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;

/**
 * The drawer menu: the titles of R.array.drawer_titles, each opening its URL of R.array.drawer_urls.
 */
public class NavigationDrawerFragment extends Fragment {
    public DrawerLayout mDrawerLayout;

    public void setUp(DrawerLayout drawerLayout, Toolbar toolbar) {
        mDrawerLayout = drawerLayout;
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        // Syncing draws the toggle icon for the drawer's current open or closed state.
        drawerToggle.syncState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        final String[] titles = getResources().getStringArray(R.array.drawer_titles);
        final String[] urls = getResources().getStringArray(R.array.drawer_urls);

        ListView listView = view.findViewById(R.id.drawerListView);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener((parent, v, position, id) -> {
            // Closes first so the drawer slides away while the chosen screen opens.
            mDrawerLayout.closeDrawer(GravityCompat.START);
            // The row's title goes along with its URL, e.g. position 2 opens urls[2] titled
            // titles[2].
            Utility.deepLink(urls[position], titles[position], (MainActivity) getActivity(), null);
        });

        return view;
    }
}
