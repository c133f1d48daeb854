/*
 * Gives the podcast player a compact layout: it inflates its own view, binds the inherited player
 * widgets to that layout's ids and wires the play/pause and jump buttons to the parent's actions.
 * The parent's onCreateView then runs for its own setup with the same arguments, but its returned
 * view is ignored and this layout is returned instead.
 */
package com.quarotor.branded;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The compact podcast player shown under a podcast's details.
 */
public class PodcastPlayerCompactFragment extends PodcastPlayerFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_podcast_player_compact, container, false);

        // The inherited fields are bound before the parent's onCreateView runs, so that setup
        // finds these views already in place.
        progressBar = view.findViewById(R.id.progressBar);
        progressSeekBar = view.findViewById(R.id.progressSeekBar);
        durationTextView = view.findViewById(R.id.durationTextView);
        currentTimeTextView = view.findViewById(R.id.currentTimeTextView);
        podcastImageView = view.findViewById(R.id.podcastImageView);
        showTextView = view.findViewById(R.id.showTextView);
        dateTextView = view.findViewById(R.id.dateTextView);
        titleTextView = view.findViewById(R.id.titleTextView);
        playPauseButton = view.findViewById(R.id.playPauseButton);
        jumpForwardButton = view.findViewById(R.id.jumpForwardButton);
        jumpBackwardButton = view.findViewById(R.id.jumpBackwardButton);

        // The buttons call inherited methods, so the playback logic stays in
        // PodcastPlayerFragment.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPause();
            }
        });
        jumpForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpForward();
            }
        });
        jumpBackwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpBackward();
            }
        });

        // Called last so the fields and listeners above already exist; its return value is
        // discarded in favour of this layout.
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }
}
