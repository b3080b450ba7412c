/*
 * Stores one note's stamps as a JSON array string of serialized StampInfo objects, together with a
 * row id, note uuid and update time. setStamps builds that string from Stamp objects, and
 * getStamps and getStampInfoList parse it back. newInstance and toJsonObject convert the whole
 * record to and from a JSON object with keys uuid, infos and time; toJsonObject also writes id.
 */
package com.calnefen.rydrawing.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.calnefen.rydrawing.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampListInfo {

    private static final String TAG = "StampListInfo";

    private Long id;

    private String noteUuid;

    private String stampInfos;

    private long bgUpdateTime;

    public StampListInfo() {
    }

    public static @Nullable
    StampListInfo newInstance(String noteUuid, String note) throws JSONException {
        // A null or empty note gives null; malformed JSON throws JSONException to the caller.
        if (TextUtils.isEmpty(note)) {
            return null;
        }

        JSONObject jsonObject = new JSONObject(note);

        // Missing keys fall back: uuid to the parameter, infos to an empty string, time to now. id
        // is not read, so the result has a null id.
        String uuid = jsonObject.optString("uuid", noteUuid);
        String infos = jsonObject.optString("infos");
        long time = jsonObject.optLong("time", System.currentTimeMillis());

        return new StampListInfo(null, uuid, infos, time);
    }

    public StampListInfo(Long id, String noteUuid, String stampInfos,
                         long bgUpdateTime) {
        this.id = id;
        this.noteUuid = noteUuid;
        this.stampInfos = stampInfos;
        this.bgUpdateTime = bgUpdateTime;
    }

    public long getBgUpdateTime() {
        return bgUpdateTime;
    }

    public Long getId() {
        return id;
    }

    public String getNoteUuid() {
        return noteUuid;
    }

    public List<StampInfo> getStampInfoList() {
        Gson gson = new Gson();

        List<StampInfo> stampInfos = new ArrayList<>();

        try {
            // On JSONException the error is logged and the items parsed before the failure are
            // returned, so a partly bad array gives a partial list.
            JSONArray jsonArray = new JSONArray(this.stampInfos);
            for (int i = 0; i < jsonArray.length(); i++) {
                String json = jsonArray.getJSONObject(i).toString();
                StampInfo stampInfo = gson.fromJson(json, StampInfo.class);
                stampInfos.add(stampInfo);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "getStampInfoList: error = " + e.getMessage());
        }

        return stampInfos;
    }

    public String getStampInfos() {
        return stampInfos;
    }

    public List<Stamp> getStamps() {
        Gson gson = new Gson();

        List<Stamp> stamps = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(this.stampInfos);
            for (int i = 0; i < jsonArray.length(); i++) {
                String json = jsonArray.getJSONObject(i).toString();
                StampInfo stampInfo = gson.fromJson(json, StampInfo.class);
                Stamp stamp = stampInfo.toStamp();
                // The note uuid is not part of StampInfo, so each stamp takes this record's.
                stamp.setNoteUuid(noteUuid);

                stamps.add(stamp);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "getStamps: error = " + e.getMessage());
        }

        return stamps;
    }

    public void setBgUpdateTime(long bgUpdateTime) {
        this.bgUpdateTime = bgUpdateTime;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public void setStampInfos(String stampInfos) {
        this.stampInfos = stampInfos;
    }

    public void setStamps(List<Stamp> stamps) {
        JsonArray jsonArray = new JsonArray();
        Gson gson = new Gson();

        // Order is kept, and the previous string is replaced entirely.
        for (Stamp stamp : stamps) {
            StampInfo stampInfo = StampInfo.newInstance(stamp);
            JsonElement object = gson.toJsonTree(stampInfo, StampInfo.class);

            jsonArray.add(object);
        }

        stampInfos = jsonArray.toString();

        Logger.debug(StampListInfo.class.getSimpleName(), "stampInfos: " + stampInfos);
    }

    public @NonNull
    JsonObject toJsonObject() {
        JsonObject o = new JsonObject();

        // A null id is written as JSON null.
        o.addProperty("id", id);
        o.addProperty("uuid", noteUuid);

        // infos is left out when empty; newInstance then reads it back as an empty string.
        if (!TextUtils.isEmpty(stampInfos)) {
            o.addProperty("infos", stampInfos);
        }

        o.addProperty("time", bgUpdateTime);

        return o;
    }

}
