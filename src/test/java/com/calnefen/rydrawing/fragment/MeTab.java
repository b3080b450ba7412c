package com.calnefen.rydrawing.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;

import static org.robolectric.Shadows.shadowOf;

/** The app started from its launcher (consent given) with its "Me" tab shown, as the settings, web and support jobs begin. */
public final class MeTab {
    private MeTab() {
    }

    public static Activity open() {
        Activity gallery = TestNotes.startApp();
        ViewGroup tabs = gallery.findViewById(R.id.tab_view);
        tabs.getChildAt(3).performClick();
        TestNotes.idle();
        return gallery;
    }

    /** Taps a row of the "Me" page and returns the screen it starts. */
    public static Intent tap(Activity gallery, int rowId) {
        View row = gallery.findViewById(rowId);
        row.performClick();
        TestNotes.idle();
        return shadowOf(gallery).getNextStartedActivity();
    }
}
