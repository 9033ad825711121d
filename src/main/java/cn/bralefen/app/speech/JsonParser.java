/*
 * Turns a recognizer result into plain text. For each segment in "ws" it picks the candidate in
 * "cw" with the highest "sc" score and appends its "w". Candidates without a score count as 0, and
 * ties keep the earlier one. For example, candidates [{w:a, sc:2}, {w:b, sc:5}] add "b". Any JSON
 * error, including an empty "cw", discards everything and gives "".
 */
package cn.bralefen.app.speech;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the text out of the recognizer's JSON: {"ws":[{"cw":[{"w":"..."}]}, ...]}, the best
 * candidate word of each segment, joined.
 */
public class JsonParser {
    private JsonParser() {
    }

    public static String parseGrammarResult(String json) {
        StringBuilder text = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
                JSONObject best = candidates.getJSONObject(0);
                for (int j = 1; j < candidates.length(); j++) {
                    if (candidates.getJSONObject(j).optDouble("sc", 0) > best.optDouble("sc", 0)) {
                        best = candidates.getJSONObject(j);
                    }
                }
                text.append(best.getString("w"));
            }
        } catch (JSONException e) {
            return "";
        }
        return text.toString();
    }
}
