package com.quarotor.branded.model;

import java.io.Serializable;

/**
 * One photo of a gallery, handed to the gallery screen in its arguments.
 */
public class GalleryPhoto implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String photoUrl;
    private final String excerpt;
    private final String title;
    private final String description;
    private final int index;
    private final boolean fullScreenMode;

    /**
     * @param index          the photo's position in its gallery
     * @param fullScreenMode true for a landscape (or square) photo, which fills the screen's width
     */
    public GalleryPhoto(String photoUrl, String excerpt, String title, String description, int index,
                        boolean fullScreenMode) {
        this.photoUrl = photoUrl;
        this.excerpt = excerpt;
        this.title = title;
        this.description = description;
        this.index = index;
        this.fullScreenMode = fullScreenMode;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getIndex() {
        return index;
    }

    public boolean isFullScreenMode() {
        return fullScreenMode;
    }
}
