/*
 * Adds an int icon and a createCircleBitmap flag to TrackInfoItem.
 */
package com.cyrotia.model;

public class TrackInfoItemWithIcon extends TrackInfoItem {

    private int icon = 0;
    private boolean createCircleBitmap = false;

    public TrackInfoItemWithIcon() {
        super();
    }

    /**
     * Passes an empty string as the superclass's second argument, so only the label is set there;
     * createCircleBitmap stays false.
     */
    public TrackInfoItemWithIcon(final String label, final int icon) {
        super(label, "");
        this.icon = icon;
    }

    /**
     * The only constructor that can turn createCircleBitmap on without a later setter call.
     */
    public TrackInfoItemWithIcon(final String label, final int icon, final boolean createCircleBitmap) {
        super(label, "");
        this.icon = icon;
        this.createCircleBitmap = createCircleBitmap;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(final int icon) {
        this.icon = icon;
    }

    public boolean isCreateCircleBitmap() {
        return createCircleBitmap;
    }

    public void setCreateCircleBitmap(final boolean createCircleBitmap) {
        this.createCircleBitmap = createCircleBitmap;
    }
}
