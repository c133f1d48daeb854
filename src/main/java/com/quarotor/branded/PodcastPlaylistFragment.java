/*
 * Lists podcast playlists or the episodes of one playlist, chosen by whether a playlistId argument
 * is present. onCreateView first fills the list from what Realm already holds, then asks
 * PodcastService to download fresh data and refills it on success, so cached rows show at once.
 * Row taps go through rowIds, a list kept parallel to the adapter's titles: a playlist row opens a
 * new instance of this fragment for that playlist, and an episode row opens its details screen.
 * Each refill also sets the bar title to the playlist's name, or to "Podcasts".
 */
package com.quarotor.branded;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.CompletionHandler;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.service.PodcastService;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * The podcasts screen: the site's playlists, or the episodes of one playlist.
 */
public class PodcastPlaylistFragment extends Fragment {
    public enum ViewType {
        PLAYLISTS,
        PODCASTS
    }

    /**
     * Defaults to the playlist list; switched to PODCASTS only in onCreateView when a playlistId
     * argument is given.
     */
    private ViewType viewType = ViewType.PLAYLISTS;
    private String playlistId;
    private ArrayAdapter<String> adapter;
    /**
     * Holds the playlist id or episode URL for each adapter row in the same order, so a tapped
     * position maps to its row; showRows rebuilds both together.
     */
    private final List<String> rowIds = new ArrayList<>();

    /**
     * A null playlistId gives a fragment that shows the playlist list, since onCreateView checks
     * the argument for null.
     */
    public static PodcastPlaylistFragment newInstance(String playlistId) {
        PodcastPlaylistFragment fragment = new PodcastPlaylistFragment();
        Bundle bundle = new Bundle();
        bundle.putString("playlistId", playlistId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The details screen of the episode at that URL, titled navbarTitle.
     */
    public static PodcastDetailsFragment detailsFragment(String url, String navbarTitle) {
        PodcastDetailsFragment fragment = new PodcastDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("navbarTitle", navbarTitle);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_podcast_playlist, container, false);

        if (getArguments() != null && getArguments().getString("playlistId") != null) {
            playlistId = getArguments().getString("playlistId");
            viewType = ViewType.PODCASTS;
        }

        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = view.findViewById(R.id.podcastListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openRow(rowIds.get(position));
            }
        });

        // Shows the cached rows before the download so the list fills at once; with nothing cached
        // it starts empty.
        showRows();

        // For example, playlistId "12" gives "/rest/carbon/api/playlists/12"; the playlist list
        // always uses the fixed query URL.
        String url = viewType == ViewType.PLAYLISTS ? "/rest/carbon/api/playlists?isPodcast=1" : "/rest/carbon/api/playlists/" + playlistId;
        PodcastService.downloadPlaylistData(viewType, url, playlistId, getActivity(), new CompletionHandler() {
            @Override
            public void onSuccess() {
                // The download can finish after the user has left this screen; refilling then
                // would reach for an activity the fragment no longer has.
                if (isAdded()) {
                    showRows();
                }
            }

            @Override
            public void onFailure() {
            }
        });

        return view;
    }

    private void showRows() {
        List<String> titles = new ArrayList<>();
        // Cleared at the same time as titles is rebuilt, so the two lists always have the same
        // length.
        rowIds.clear();
        String title = "Podcasts";

        Realm realm = Realm.getDefaultInstance();
        if (viewType == ViewType.PLAYLISTS) {
            // Playlists are ordered by title, A to Z.
            for (PodcastPlaylist playlist : realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING)) {
                rowIds.add(playlist.getPlaylistId());
                titles.add(playlist.getTitle());
            }
        } else {
            // The playlist row only supplies the title; if it isn't stored yet the title stays
            // "Podcasts".
            PodcastPlaylist playlist = realm.where(PodcastPlaylist.class).equalTo("playlistId", playlistId).findFirst();
            if (playlist != null) {
                title = playlist.getTitle();
            }
            // Episodes are ordered by date, newest first.
            RealmResults<Podcast> podcasts = realm.where(Podcast.class).equalTo("playlistId", playlistId).findAll().sort("date", Sort.DESCENDING);
            for (Podcast podcast : podcasts) {
                rowIds.add(podcast.getPodcastURL());
                // Each row shows two lines: the formatted show and title, then the formatted date.
                titles.add(PodcastService.getPodcastFormattedTitle(podcast.getShow(), podcast.getTitle())
                        + "\n" + PodcastService.getPodcastFormattedDate(podcast.getDate()));
            }
        }
        // Closed only after every value was copied into Strings, since managed objects can't be
        // read once the Realm is closed.
        realm.close();

        // Replacing the adapter's contents redraws the list with the new rows.
        adapter.clear();
        adapter.addAll(titles);
        ((MainActivity) getActivity()).changeTitle(title);
    }

    private void openRow(String rowId) {
        if (viewType == ViewType.PLAYLISTS) {
            ((MainActivity) getActivity()).changeFragment(newInstance(rowId));
        } else {
            MainActivity mainActivity = (MainActivity) getActivity();
            // The current bar title, which showRows set to the playlist's name, becomes the
            // details screen's navbarTitle.
            mainActivity.changeFragment(detailsFragment(rowId, mainActivity.getSupportActionBar().getTitle().toString()));
        }
    }
}
