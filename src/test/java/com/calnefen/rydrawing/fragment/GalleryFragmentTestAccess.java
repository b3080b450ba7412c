package com.calnefen.rydrawing.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Lets tests in other packages find a Notes-tab row as GalleryFragmentTest does. */
public final class GalleryFragmentTestAccess {
    private GalleryFragmentTestAccess() {
    }

    public static View row(RecyclerView list, String text) {
        return GalleryFragmentTest.rowWithText(list, text);
    }
}
