package com.calnefen.rydrawing;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Following a user from screen to screen: the next screen an activity started, taps, rows. */
public final class Screens {
    private Screens() {
    }

    /** Opens the screen of that type the activity started, passing over others (permission requests, ...). */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull("not started: " + type.getSimpleName(), intent);
        } while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()));
        // Through a parcel, as the system hands it over, so extras arrive as copies.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        intent.setExtrasClassLoader(type.getClassLoader());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        TestNotes.idle();
        return controller;
    }

    /** A tap as a user makes it, past the app's ClickThrottle window of 300 ms. */
    public static void tap(View view) throws InterruptedException {
        Thread.sleep(350);
        view.performClick();
        TestNotes.idle();
    }

    /** The view of that id the user sees: the main screen's two notes pages share their title bar's ids. */
    public static View shown(Activity activity, int id) {
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view.getId() == id && view.isShown()) return view;
            for (int c = 0; view instanceof ViewGroup && c < ((ViewGroup) view).getChildCount(); c++) {
                views.add(((ViewGroup) view).getChildAt(c));
            }
        }
        throw new AssertionError("no shown view " + activity.getResources().getResourceEntryName(id));
    }

    /** The child of the list (a row or cell) that shows the text. */
    public static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestNotes.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + TestNotes.texts(list));
    }
}
