package com.calnefen.rydrawing.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

/**
 * Wrapper class, so we can easily listen on the virtual keyboard Shown/hidden events.
 * <p>
 * How to use: let activity implement {@link SoftKeyboardObserver.KeyboardListener} interface, and
 * add it to a specific {@link android.view.ViewGroup}, for example:
 * <pre>
 * public class TestActivity extends Activity implements SoftKeyboardObserver.KeyboardListener {
 *  protected void onCreate(Bundle savedInsanceState) {
 *      super.onCreate(savedInsanceState);
 *      FrameLayout content = (FrameLayout)findViewById(android.R.id.content);
 *      SoftKeyboardObserver observer = new SoftKeyboardObserver(content);
 *      observer.addListener(this);
 *  }
 *
 *  public void onKeyboardShown(int keyboardHeight) {
 *      toast("Keyboard is shown");
 *  }
 *
 *  public void onKeyboardHidden() {
 *      toast("Keyboard is hidden");
 *  }
 * }
 * </pre>
 */
public class SoftKeyboardObserver implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Interface definition for a listener to be invoked when the keyboard Shown/hidden.
     */
    public interface KeyboardListener {
        /**
         * Called when the keyboard is shown.
         */
        void onKeyboardShown(int keyboardHeight);

        /**
         * Called when the keyboard is hidden.
         */
        void onKeyboardHidden();
    }

    private boolean keyboardShown;
    private int keyboardHeight;


    private final List<KeyboardListener> listeners = new LinkedList<>();
    private final View rootView;

    /**
     * Constructor.
     *
     * @param rootView root view of the android.R.id.content
     */
    public SoftKeyboardObserver(View rootView) {
        this(rootView, false);
    }

    /**
     * Constructor.
     *
     * @param rootView      root view of the android.R.id.content
     * @param isShowKeyboar true: keyboard has been shown, false: keyboard has not be shown
     */
    public SoftKeyboardObserver(View rootView, boolean isShowKeyboar) {
        // The layout listener is registered at once. If isShowKeyboar does not match the real
        // state, the first layout pass reports a change that did not happen.
        this.rootView = rootView;
        this.keyboardShown = isShowKeyboar;

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Gets the height of the keyboard.
     *
     * @return the keyboard height
     */
    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    /**
     * Sets whether keyboard has been shown.
     *
     * @param isShown true: keyboard has been shown, false: keyboard has not be shown
     */
    public void setKeyboardShown(boolean isShown) {
        // Only the stored state changes, and no listener is called.
        this.keyboardShown = isShown;
    }

    /**
     * Checks whether the keyboard may shown on screen.
     *
     * @return true: keyboard may show on screen, false: keyboard may hide
     */
    public boolean isKeyboardShown() {

        return keyboardShown;
    }

    @Override
    public void onGlobalLayout() {
        // heightDiff is the root height minus the visible frame height. It therefore also includes
        // anything outside the frame, such as the status bar, and that total is reported as the
        // keyboard height.
        Rect visibleFrame = new Rect();
        rootView.getWindowVisibleDisplayFrame(visibleFrame);

        int screenHeight = rootView.getRootView().getHeight();
        int heightDiff = screenHeight - (visibleFrame.bottom - visibleFrame.top);

        // The threshold is 100 raw pixels, not dp. Callbacks fire only when the state changes, so
        // repeated layouts send one callback per show or hide. A difference of exactly 100 changes
        // nothing.
        if (!keyboardShown && heightDiff > 100) {
            // A value more than 100 means keyboard is shown

            keyboardShown = true;
            notifyKeyboardShown(heightDiff);
        } else if (keyboardShown && heightDiff < 100) {
            // A value less than 100 means keyboard is hidden

            keyboardShown = false;
            notifyKeyboardHidden();
        }
    }

    /**
     * Adds the keyboard event listener.
     *
     * @param listener the listener
     */
    public void addListener(KeyboardListener listener) {
        // Duplicates are kept and receive each event twice. Null is accepted and skipped when
        // notifying. Adding or removing a listener from inside a callback throws
        // ConcurrentModificationException.
        listeners.add(listener);
    }

    /**
     * Removes the keyboard event listener.
     *
     * @param listener the listener to remove
     */
    public void removeListener(KeyboardListener listener) {
        listeners.remove(listener);
    }

    private void notifyKeyboardShown(int keyboardHeight) {
        // The height is kept after the keyboard hides, so getKeyboardHeight returns the last shown
        // height.
        this.keyboardHeight = keyboardHeight;
        for (final KeyboardListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardShown(keyboardHeight);
            }
        }
    }

    private void notifyKeyboardHidden() {
        for (final KeyboardListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardHidden();
            }
        }
    }
}
