/*
 * Builds a list screen from the JSON page at the "url" argument. A Volley GET fills the adapter
 * with post titles and urls with their URLs at the same index, so a tap at a position deep-links
 * that post's URL, with the category URL given as its origin. The page title is kept in a field so
 * onResume can set it again when the screen returns.
 */
package com.quarotor.branded;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The category screen: the articles of a category or tag page of the site, each opening the article screen.
 */
public class CategoryFragment extends BrandedFragment {
    private String title;
    /**
     * Row i of the adapter shows the title of the post whose URL is at index i here, which is what
     * lets the click handler look it up by position.
     */
    private final List<String> urls = new ArrayList<>();

    public static CategoryFragment newInstance(String url) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setId(R.id.categoryListView);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        urls.clear(); // the new list fills them again
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                Utility.deepLink(urls.get(position), null, (MainActivity) getActivity(), null, "category", getArguments().getString("url")));

        VolleySingleton.getInstance(getActivity()).addToRequestQueue(new BrandedJsonObjectRequest(getActivity(), Request.Method.GET,
                getArguments().getString("url"), null, response -> {
            // The answer can arrive after the fragment has left its activity, where getActivity
            // would give null and the casts below would fail.
            if (!isAdded()) {
                return;
            }
            // A missing title gives null, which onResume also passes on before the first answer
            // arrives.
            title = response.optString("title", null);
            ((MainActivity) getActivity()).changeTitle(title);
            try {
                // A missing "posts" array or field ends the loop in the catch, and rows added
                // before it stay.
                JSONArray posts = response.getJSONArray("posts");
                for (int i = 0; i < posts.length(); i++) {
                    urls.add(posts.getJSONObject(i).getString("url"));
                    adapter.add(posts.getJSONObject(i).getString("title"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> VolleyLog.e("Error: ", error.getMessage())));

        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).changeTitle(title);
    }
}
