/*
 * Keeps the user's most recent colors, at most six and newest first, and stores them per account
 * as a JSON array of "#aarrggbb" strings with a modification time. A map keyed by color int
 * mirrors the list, so duplicates are found without scanning. addColor merges one color and
 * setColorList merges a list; each takes over only when its time is newer than mUpdateTime.
 * Changes set dirty and are written at once unless drawing is in progress, in which case they wait
 * for a later write.
 */
package com.calnefen.rydrawing.cloud.model;

import android.graphics.Color;
import android.text.TextUtils;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.model.UserColor;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.SettingsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class UserColors {

    private static final String TAG = "UserColors";

    /**
     * Cap on stored colors; parsing, merging and trimming all cut the list to this size.
     */
    public static final int MAX_USER_COLOR_SIZE = 6;
    /**
     * Settings keys: without a login they are used as they are; otherwise getKey prefixes them
     * with the uid so each account keeps its own colors.
     */
    private static final String USER_COLORS_COLORS_JSON = "U_CLR_C_J";
    private static final String USER_COLORS_MODIFIED_TIME = "U_CLR_M_T";

    /**
     * Set when the in-memory colors differ from what was last written; only saveUserColors clears
     * it.
     */
    private boolean dirty;

    private String mJsonStr;
    private long mUpdateTime;

    /**
     * While true, edits stay in memory and are not written to settings.
     */
    private boolean isDrawing;
    private List<UserColor> mColorList;
    /**
     * Index of mColorList by color value; it must change with every list change, as add2ColorList
     * and removeColorList do.
     */
    private Map<Integer, UserColor> mColorMap = new HashMap<>(12);


    /**
     * Loads colors for the current login. For a logged-in user, values still under the unprefixed
     * keys are moved to the uid-prefixed keys and the unprefixed ones are blanked, so this
     * migration happens once. The old data is moved only if both the JSON and the time are set.
     */
    public UserColors() {
        if (TextUtils.isEmpty(LoginHelper.getUid())) {
            mJsonStr = SettingsManager.getDefault().getString(USER_COLORS_COLORS_JSON, "");
            mUpdateTime = SettingsManager.getDefault().getLong(USER_COLORS_MODIFIED_TIME, 0L);
        } else {
            String oldJson = SettingsManager.getDefault().getString(USER_COLORS_COLORS_JSON, "");
            long oldTime = SettingsManager.getDefault().getLong(USER_COLORS_MODIFIED_TIME, 0L);
            if (!TextUtils.isEmpty(oldJson) && oldTime != 0L) {
                mJsonStr = oldJson;
                mUpdateTime = oldTime;
                SettingsManager.getDefault().putString(getKey(USER_COLORS_COLORS_JSON), mJsonStr);
                SettingsManager.getDefault().putLong(getKey(USER_COLORS_MODIFIED_TIME), mUpdateTime);
                SettingsManager.getDefault().putString(USER_COLORS_COLORS_JSON, "");
                SettingsManager.getDefault().putLong(USER_COLORS_MODIFIED_TIME, 0L);

            } else {
                mJsonStr = SettingsManager.getDefault().getString(getKey(USER_COLORS_COLORS_JSON), "");
                mUpdateTime = SettingsManager.getDefault().getLong(getKey(USER_COLORS_MODIFIED_TIME), 0L);
            }

        }
        mColorList = json2UserColors(mJsonStr, mUpdateTime);
        updateColorMap(mColorList);
    }

    private void add2ColorList(int index, UserColor userColor) {
        mColorMap.put(userColor.getColor(), userColor);
        mColorList.add(index, userColor);
    }

    private String getKey(String key) {
        return LoginHelper.getUid() + key;
    }

    /**
     * Parses at most six entries and stamps them with descending times, so the first is the
     * newest: date 1000 gives 1000, 999, 998. An unparsable entry stops parsing but keeps the
     * colors read before it; empty or null JSON gives an empty list.
     */
    private List<UserColor> json2UserColors(String json, long date) {
        List<UserColor> colorList = new ArrayList<>(MAX_USER_COLOR_SIZE);

        try {
            if (!TextUtils.isEmpty(json)) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    if (i >= MAX_USER_COLOR_SIZE) {
                        break;
                    }
                    int colorInt = Color.parseColor(array.getString(i));
                    colorList.add(new UserColor(colorInt, date - i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return colorList;
    }

    /**
     * Removes the colors from the map before the list, so the two stay in step.
     */
    private void removeColorList(Collection<UserColor> subColors) {
        for (UserColor userColor : subColors) {
            mColorMap.remove(userColor.getColor());
        }
        mColorList.removeAll(subColors);
    }

    private void updateColorMap(List<UserColor> colorList) {
        mColorMap.clear();
        if (!ListUtils.isListEmpty(colorList)) {
            for (UserColor userColor : colorList) {
                mColorMap.put(userColor.getColor(), userColor);
            }
        }
    }

    /**
     * Formats each color as eight lowercase hex digits, alpha first. A negative int prints as its
     * two's-complement bits, so opaque red 0xFFFF0000 becomes "#ffff0000", which json2UserColors
     * can parse back.
     */
    private String userColors2Json(List<UserColor> colorList) {
        String json = "";
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < colorList.size(); i++) {
                array.put(i, String.format("#%08x", colorList.get(i).getColor()));

            }
            json = array.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Accepts the color only if its time is newer than mUpdateTime. A known color takes the new
     * time and keeps its position; a new color goes to the front, and anything past six drops off
     * the end. With an older time nothing changes, but edits left dirty during drawing are still
     * written here once drawing is off.
     */
    public void addColor(UserColor color) {
        long time = color.getTime();
        if (time > mUpdateTime) {
            mUpdateTime = time;
            dirty = true;
            UserColor old = mColorMap.get(color.getColor());
            if (old != null) {
                old.setTime(color.getTime());
            } else {
                add2ColorList(0, color);
            }

            if (mColorList.size() - MAX_USER_COLOR_SIZE > 0) {
                List<UserColor> subColors = mColorList.subList(MAX_USER_COLOR_SIZE, mColorList.size());
                removeColorList(subColors);
            }
        }

        // 前提数据本地修改过，以确保更新时间
        if (dirty) {
            mJsonStr = userColors2Json(mColorList);
        }
        if (!isDrawing) {
            saveUserColors();
        }
    }

    /**
     * Returns the internal list itself; setColorList may install a new list, after which a
     * reference obtained earlier no longer shows the current colors.
     */
    public synchronized List<UserColor> getColorList() {
        return mColorList;
    }

    public synchronized long getUpdateTime() {
        return mUpdateTime;
    }

    public synchronized String getUserColorContent() {
        return mJsonStr;
    }

    public boolean isDrawing() {
        return isDrawing;
    }

    public synchronized void saveUserColors() {
        if (dirty) {
            SettingsManager.getDefault().putString(getKey(USER_COLORS_COLORS_JSON), mJsonStr);
            SettingsManager.getDefault().putLong(getKey(USER_COLORS_MODIFIED_TIME), mUpdateTime);
            dirty = false;
        }
    }

    /**
     * Parses the JSON, stamping it with the given time, then merges it through setColorList.
     */
    public void setColorJson(String userSuggestColor, long userSuggestColorTime) {
        List<UserColor> list = json2UserColors(userSuggestColor, userSuggestColorTime);
        setColorList(list);
    }

    /**
     * Merges a newest-first list. If its first time is newer, up to six incoming colors replace
     * the list, and the remaining slots are filled with old colors not among them, in their old
     * order. For example, four new colors plus six old ones keep the first two old ones not
     * already present. Otherwise only empty slots are filled from the incoming list, skipping
     * known colors, and mUpdateTime stays as it was. Empty or null input is ignored.
     */
    public synchronized void setColorList(List<UserColor> newColorList) {
        if (ListUtils.isListEmpty(newColorList)) {
            return;
        }
        long upDate = newColorList.get(0).getTime();
        if (upDate > mUpdateTime) {
            List<UserColor> tmpOldList = mColorList;
            mUpdateTime = upDate;
            dirty = true;
            int count = newColorList.size() > MAX_USER_COLOR_SIZE ? MAX_USER_COLOR_SIZE : newColorList.size();

            mColorList = new ArrayList<>(MAX_USER_COLOR_SIZE);
            mColorList.addAll(newColorList.subList(0, count));
            updateColorMap(mColorList);
            int subCount = MAX_USER_COLOR_SIZE - mColorList.size();
            if (subCount > 0) {
                if (tmpOldList.size() <= subCount) {
                    subCount = tmpOldList.size();
                }
                if (subCount > 0) {
                    for (UserColor userColor : tmpOldList) {
                        if (mColorMap.containsKey(userColor.getColor())) {
                            continue;
                        }
                        // The pre-decrement lets exactly subCount colors through: with 2, the
                        // third candidate drives it to -1 and ends the loop.
                        if (--subCount < 0) {
                            break;
                        }
                        add2ColorList(mColorList.size(), userColor);
                    }
                }
            } else if (mColorList.size() - MAX_USER_COLOR_SIZE > 0) {
                List<UserColor> subColors = mColorList.subList(MAX_USER_COLOR_SIZE, mColorList.size());
                removeColorList(subColors);
            }
        } else if (ListUtils.sizeOf(mColorList) < MAX_USER_COLOR_SIZE) {
            int subCount = MAX_USER_COLOR_SIZE - ListUtils.sizeOf(mColorList);
            if (subCount > 0) {
                if (newColorList.size() <= subCount) {
                    subCount = newColorList.size();
                }
                if (subCount > 0) {
                    for (UserColor userColor : newColorList) {
                        if (mColorMap.containsKey(userColor.getColor())) {
                            continue;
                        }
                        if (--subCount < 0) {
                            break;
                        }
                        add2ColorList(mColorList.size(), userColor);
                        // dirty is set only when a color was actually appended.
                        dirty = true;
                    }
                }
            }
        }

        // 前提数据本地修改过，以确保更新时间
        if (dirty) {
            mJsonStr = userColors2Json(mColorList);
        }
        if (!isDrawing) {
            saveUserColors();
        }
    }

    public void setDrawing(boolean isDrawing) {
        this.isDrawing = isDrawing;
    }

    public int size() {
        return ListUtils.sizeOf(mColorList);
    }

}
