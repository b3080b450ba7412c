/*
 * Static helpers for the pen tab. They build the PenItem lists the pen list shows, map pen types
 * to icon drawables, and match colors against six preset colors read from app resources.
 * createPenItemsFromPens also chooses which pen to show when the requested one is unsupported, and
 * as a side effect it updates the chosen Pen's interval.
 */
package com.calnefen.rydrawing.widget.pentab;

import android.content.Context;

import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.note.R;

import java.util.ArrayList;
import java.util.List;

public class PenPresets {
    /**
     * Loaded once, when the class initializes, so AppHolder must already hold the app context by
     * then; the array order fixes the indexes returned by getPresetIndex and the names returned by
     * getPresetColorName.
     */
    private static final int[] presetColors = new int[]{
            AppHolder.getAppContext().getResources().getColor(R.color.color_preset1),
            AppHolder.getAppContext().getResources().getColor(R.color.color_preset2),
            AppHolder.getAppContext().getResources().getColor(R.color.color_preset3),
            AppHolder.getAppContext().getResources().getColor(R.color.color_preset4),
            AppHolder.getAppContext().getResources().getColor(R.color.color_preset5),
            AppHolder.getAppContext().getResources().getColor(R.color.color_preset6)};

    private PenPresets() {
    }

    public static List<PenItem> createDefaultPenItems(Context context) {
        // Returns pen, pencil and brush, each using its normal icon as its selected icon too, with
        // sortKey values 60, 140 and 180.
        List<PenItem> items = new ArrayList<>(10);
        items.add(new PenItem(context, PenType.PEN, getPenIconRes(PenType.PEN), getPenIconRes(PenType.PEN), R.dimen.x95, R.dimen.pen_item_width, R.dimen.pen_item_height, 60));
        items.add(new PenItem(context, PenType.PENCIL, getPenIconRes(PenType.PENCIL), getPenIconRes(PenType.PENCIL), R.dimen.changeable_pen_item_dim_left, R.dimen.pen_item_width, R.dimen.pen_item_height, 140));
        items.add(new PenItem(context, PenType.BRUSH, getPenIconRes(PenType.BRUSH), getPenIconRes(PenType.BRUSH), R.dimen.changeable_pen_item_dim_left, R.dimen.pen_item_width, R.dimen.pen_item_height, 180));
        return items;
    }

    public static int getPenIconRes(int pen) {
        // Unknown types fall back to the pen icon, so the result is always a valid drawable id.
        int res = R.drawable.note_skin_btn_home_pen;
        switch (pen) {
            case PenType.PEN:
                res = R.drawable.note_skin_btn_home_pen;
                break;
            case PenType.PENCIL:
                res = R.drawable.note_skin_btn_home_pencil;
                break;
            case PenType.ERASER:
                res = R.drawable.note_skin_btn_home_eraser;
                break;
            case PenType.BRUSH:
                res = R.drawable.note_skin_btn_home_brush;
                break;
            case PenType.GEL_PEN:
                res = R.drawable.note_skin_btn_home_gelinkpen;
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * 获取color在预设颜色列表中的序号.
     */
    public static int getPresetIndex(int color) {
        // Returns -1 when no preset matches; the comparison is on exact ints, so a color that
        // differs only in alpha does not match.
        if (color == presetColors[0]) {
            return 0;
        } else if (color == presetColors[1]) {
            return 1;
        } else if (color == presetColors[2]) {
            return 2;
        } else if (color == presetColors[3]) {
            return 3;
        } else if (color == presetColors[4]) {
            return 4;
        } else if (color == presetColors[5]) {
            return 5;
        }
        return -1;
    }

    /**
     * 给定的color是否属于预设颜色列表
     */
    public static boolean isPresetColor(int color) {
        for (int presetColor : presetColors) {
            if (color == presetColor) {
                return true;
            }
        }
        return false;
    }

    public static List<PenItem> createAllPenItems(Context context) {
        // Like createDefaultPenItems but adds the gel pen, which shares sortKey 140 with the
        // pencil; the offsets use different dimension resources.
        List<PenItem> items = new ArrayList<>(10);
        items.add(new PenItem(context, PenType.PEN, R.drawable.note_skin_btn_home_pen, R.drawable.note_skin_btn_home_pen, 0, R.dimen.pen_item_width, R.dimen.pen_item_height, 60));
        items.add(new PenItem(context, PenType.PENCIL, R.drawable.note_skin_btn_home_pencil, R.drawable.note_skin_btn_home_pencil, R.dimen.x76, R.dimen.pen_item_width, R.dimen.pen_item_height, 140));
        items.add(new PenItem(context, PenType.BRUSH, R.drawable.note_skin_btn_home_brush, R.drawable.note_skin_btn_home_brush, R.dimen.x74, R.dimen.pen_item_width, R.dimen.pen_item_height, 180));
        items.add(new PenItem(context, PenType.GEL_PEN, R.drawable.note_skin_btn_home_gelinkpen, R.drawable.note_skin_btn_home_gelinkpen, R.dimen.x71, R.dimen.pen_item_width, R.dimen.pen_item_height, 140));
        return items;
    }

    public static List<PenItem> createPenItemsFromPens(Context context, List<Pen> pens, int selectedPen) {
        // A supported requested pen is kept, and its Pen record is stamped with the current time,
        // which makes it win the fallback search the next time one is needed.
        if (isSupportedPenType(selectedPen)) {
            Pen pen = findPenByType(pens, selectedPen);
            if (pen != null) {
                pen.setInterval(System.currentTimeMillis());
            }
        } else {
            // Fallback for gel pen, eraser or unknown types: choose the supported Pen with the
            // largest interval, starting from PEN. Example: pencil at 5 and brush at 9 gives
            // brush. If every interval is 0, or no supported Pen exists, PEN stays selected. A PEN
            // record that ties the current maximum takes over.
            long longestTime = 0;
            selectedPen = PenType.PEN;
            for (Pen penInfo : pens) {
                long interval = penInfo.getInterval();
                int type = penInfo.getType();
                if (isSupportedPenType(type)) {
                    if (interval > longestTime) {
                        longestTime = interval;
                        selectedPen = penInfo.getType();
                    } else if (interval == longestTime && type == PenType.PEN) {
                        // If interval is same prefer the pen type
                        selectedPen = penInfo.getType();
                    }
                }
            }
        }

        // Always returns exactly two items, the chosen pen and then the gel pen, both with offset
        // x78 and sortKey 140.
        List<PenItem> items = new ArrayList<>(5);
        items.add(new PenItem(context, selectedPen, getPenIconRes(selectedPen), getPenIconRes(selectedPen), R.dimen.x78, R.dimen.pen_item_width, R.dimen.pen_item_height, 140));
        items.add(new PenItem(context, PenType.GEL_PEN, R.drawable.note_skin_btn_home_gelinkpen, R.drawable.note_skin_btn_home_gelinkpen, R.dimen.x78, R.dimen.pen_item_width, R.dimen.pen_item_height, 140));
        return items;
    }

    private static Pen findPenByType(List<Pen> pens, int type) {

        // The first match wins; the result is null when the list has no Pen of that type.
        for (Pen pen : pens) {
            if (pen.getType() == type) {
                return pen;
            }
        }

        return null;
    }

    public static String getPresetColorName(int color) {
        if (color == presetColors[0]) {
            return "red";
        } else if (color == presetColors[1]) {
            return "orange";
        } else if (color == presetColors[2]) {
            return "blue";
        } else if (color == presetColors[3]) {
            return "green";
        } else if (color == presetColors[4]) {
            return "cyan";
        } else if (color == presetColors[5]) {
            return "black";
        }
        // A non-preset color comes back as its signed decimal int, so opaque white gives "-1".
        return String.valueOf(color);
    }

    public static boolean isSupportedPenType(int pen) {
        // Gel pen and eraser are excluded; they trigger the fallback in createPenItemsFromPens and
        // the in-place selection in PenTabView.selectPenType.
        return pen == PenType.PEN || pen == PenType.PENCIL || pen == PenType.BRUSH;
    }
}
