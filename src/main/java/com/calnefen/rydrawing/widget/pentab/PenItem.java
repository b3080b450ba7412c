/*
 * Describes one pen-list entry: its pen type, its normal and selected icon drawables, and its size
 * and horizontal offset. Size and offset are stored as dimension resource ids, and the getters
 * resolve them to pixels through UiUtils using the held Context. The package-private fields are
 * left open to the rest of the package.
 */
package com.calnefen.rydrawing.widget.pentab;

import android.content.Context;

import com.calnefen.rydrawing.util.UiUtils;

public class PenItem {

    int type;
    int index;
    int priority;
    int sortKey;
    boolean visible;
    private int width;
    private int height;
    private int offsetX;
    private int icon;
    private int selectedIcon;
    private Context context;

    public PenItem(Context context, int type, int icon, int offsetX, int width, int height, int sortKey) {
        this.type = type;
        this.icon = icon;
        this.context = context;
        this.offsetX = offsetX;
        this.width = width;
        this.height = height;
        this.sortKey = sortKey;
    }

    public PenItem(Context context, int type, int icon, int selectedIcon, int offsetX, int width, int height, int sortKey) {
        this(context, type, icon, offsetX, width, height, sortKey);
        this.selectedIcon = selectedIcon;
    }

    public int getHeight() {
        // A positive value is treated as a dimension resource id and resolved to pixels; zero or a
        // negative value is returned unchanged.
        return height > 0 ? (int) (UiUtils.getDimen(context, height)) : height;
    }

    public int getOffsetX() {
        // Any nonzero offset is resolved as a resource id, negative values included; zero means no
        // offset.
        return offsetX != 0 ? (int) (UiUtils.getDimen(context, offsetX)) : 0;
    }

    public int getIcon() {
        return icon;
    }

    public int getSelectedIcon() {
        return selectedIcon;
    }

    public int getWidth() {
        return width > 0 ? (int) (UiUtils.getDimen(context, width)) : width;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setSelectedIcon(int selectedIcon) {
        this.selectedIcon = selectedIcon;
    }
}
