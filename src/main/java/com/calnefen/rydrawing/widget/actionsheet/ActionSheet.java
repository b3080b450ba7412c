/*
 * Builds a vertical list of text rows in code and shows it as a dialog. The dialog's window sits
 * at the bottom or in the centre, depending on the style. Rows are added top to bottom in this
 * order: title, message, destructive, items, cancel. Each row gets its reported index when it is
 * created, so its click listener only closes the dialog and passes that fixed number to the
 * callback.
 */
package com.calnefen.rydrawing.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * iOS-style choice sheet: an optional title and message, an optional destructive entry, the
 * item list and a cancel entry. ActionSheet style slides up from the bottom, Alert style is
 * centred. A tap reports the item's index (destructive first, then the items; -1 for cancel) and
 * closes the sheet.
 */
public class ActionSheet extends Dialog {
    private final ActionSheetCallback callback;

    public enum Style {
        ActionSheet, Alert
    }

    public ActionSheet(String title, String message, String cancel, String destructive,
                       String[] others, Context context, Style style, ActionSheetCallback callback) {
        super(context);
        this.callback = callback;
        // Called before setContentView, because a window only accepts feature requests up to that
        // point.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // Title and message take -2, the marker newRow uses for plain, smaller text that does not
        // react to taps.
        if (title != null) {
            root.addView(newRow(context, title, 0xFF888888, density, -2));
        }
        if (message != null) {
            root.addView(newRow(context, message, 0xFF888888, density, -2));
        }
        // Numbering starts at the destructive row. With destructive "Delete" and items {"A", "B"},
        // the sheet reports Delete 0, A 1 and B 2, and cancel reports -1.
        int index = 0;
        if (destructive != null) {
            root.addView(newRow(context, destructive, Color.RED, density, index++));
        }
        if (others != null) {
            for (String other : others) {
                root.addView(newRow(context, other, Color.BLACK, density, index++));
            }
        }
        if (cancel != null) {
            root.addView(newRow(context, cancel, 0xFF4896FF, density, -1));
        }
        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            // The transparent window background removes the dialog's default frame, leaving only
            // the white root visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(style == Style.ActionSheet ? Gravity.BOTTOM : Gravity.CENTER);
        }
    }

    /**
     * index -2 marks a text row that is not clickable.
     */
    private TextView newRow(Context context, String text, int color, float density, final int index) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextColor(color);
        row.setGravity(Gravity.CENTER);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, index == -2 ? 13 : 17);
        // The padding is 14 dp on every side, e.g. 42 px at density 3.
        int pad = (int) (14 * density);
        row.setPadding(pad, pad, pad, pad);
        if (index != -2) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the callback runs, and a null callback still
                    // closes it.
                    dismiss();
                    if (callback != null) {
                        callback.onItemClick(ActionSheet.this, index);
                    }
                }
            });
        }
        return row;
    }

    public void showSheet() {
        show();
    }
}
