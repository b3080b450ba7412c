/*
 * Converts between JSON text and Java objects with Gson, plus a few helpers built on org.json's
 * JSONObject. Most readers share the static GSON instance, so they all get its null and
 * whole-number rules. Parse failures mostly become null returns, some of them logged, while toList
 * and toMapList let their exceptions reach the caller.
 */
package com.calnefen.rydrawing.support;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import com.calnefen.rydrawing.util.Logger;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {

	private static final String LOG_TAG = "JsonUtil";

	// Whole-number doubles are written without a fractional part
	public static final Gson GSON = new GsonBuilder().registerTypeAdapter(Double.class, new JsonSerializer<Double>() {
		@Override
		public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
			if (src == src.longValue())
				return new JsonPrimitive(src.longValue());
			return new JsonPrimitive(src);
		}
	}).serializeNulls().create();

	private JsonUtil() {

	}

	/**
	 * Uses a fresh default Gson rather than GSON, so output here omits null fields and keeps a
	 * double such as 3.0 as 3.0.
	 */
	public static String toJson(Object o) {
		return new Gson().toJson(o);
	}

	public static <T> List<T> toList(String json, Class<T> classOfT) throws Exception {
		// Builds the List<T> type at runtime so the elements are real T instances rather than
		// generic maps.
		List<T> data = GSON.fromJson(json, TypeToken.getParameterized(List.class, classOfT).getType());
		return data;
	}

	public static List<Map<String, Object>> toMapList(String json) throws Exception {
		// Default Gson reads JSON numbers into Object slots as Double, so a value of 1 comes back
		// as 1.0.
		List<Map<String, Object>> data = new Gson().fromJson(json, (new TypeToken<List<Map<String, Object>>>() {
		}).getType());
		return data;
	}

	/**
	 * Any parse failure, such as malformed JSON or a type mismatch, yields null with nothing
	 * logged, so a null result can mean bad input or a JSON null.
	 */
	public static <T> T toBean(String json, Class<T> classOfT) {
		try {
			return GSON.fromJson(json, classOfT);
		} catch (Exception e) {
			return null;
		}
	}

	public static <T> T toBeanOfType(String json, Type type){
		try {
			return GSON.fromJson(json, type);
		} catch (Exception e) {
			return null;
		}
	}

	public static <T> T toBeanLogged(String json, Class<T> classOfT) {
		try {
			return GSON.fromJson(json, classOfT);
		} catch (Exception e) {
			Logger.error(LOG_TAG, "toBean: error1 = " + e.getMessage());
			return null;
		}
	}

	/**
	 * Returns null when the text is not valid JSON, so callers must check the result before use.
	 */
	public static JSONObject toJsonObject(String json){
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public static Object toObjectLogged(String json, Type type) {
		try {
			return GSON.fromJson(json, type);
		} catch (Exception e) {
			Logger.error(LOG_TAG, "toBean: error2 = " + e.getMessage());
			return null;
		}
	}

	public static <T> T mapToBean(Map map, Class<T> classOfT) {
		// Round-trips the map through JSON text. Serialization runs outside the try, so only the
		// parse step is turned into null. Whole-number doubles become longs first, so a map value
		// of 5.0 can fill an int field.
		String json = GSON.toJson(map);
		try {
			return GSON.fromJson(json, classOfT);
		} catch (Exception e) {
			Logger.error(LOG_TAG, "toBean: error0 = " + e.getMessage());
			return null;
		}
	}

	/**
	 * Each value is read with getString, and the HashMap keeps no key order.
	 */
	public static Map<String, String> toMap(JSONObject jsonObject) {
		Map<String, String> json = new HashMap<>();
		Iterator<String> keys = jsonObject.keys();
		String data = null;
		while (keys.hasNext()) {
			String next = keys.next();
			try {
				data = jsonObject.getString(next);
			} catch (JSONException e) {
				Logger.error(LOG_TAG, "toMap:" + e.getMessage());
			}
			json.put(next, data);
		}
		return json;
	}
}
