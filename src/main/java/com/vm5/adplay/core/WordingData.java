/*
 * The file is parsed once at construction into a map from each object's "lang" value to that
 * object. Lookups never fail: an unknown language or key yields an empty string. The static
 * helpers read the same file again to list its languages. Any read or parse error is logged and
 * treated as an empty array.
 */
package com.vm5.adplay.core;

import com.vm5.utils.AdLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's wording, read from the common file adplay_wording.json: a JSON array with one object
 * per language, e.g. [{"lang":"en","trial_anim_1":"Try it for","trial_anim_2":"seconds"}]. The
 * first language is the fallback.
 */
public class WordingData {
    private static final String LOG_TAG = "WordingData";

    /**
     * When two objects share a "lang", the later one wins.
     */
    private HashMap<String, JSONObject> wordings = new HashMap<String, JSONObject>();

    public WordingData(String filePath) {
        // If the file is missing or malformed, the array is empty and every getter returns "".
        JSONArray array = readWording(filePath);
        for (int i = 0; i < array.length(); i++) {
            JSONObject wording = array.optJSONObject(i);
            if (wording != null && wording.has("lang")) {
                wordings.put(wording.optString("lang"), wording);
            }
        }
    }

    public String getTrialAnim1(String lang) {
        return getWording(lang, "trial_anim_1");
    }

    public String getTrialAnim2(String lang) {
        return getWording(lang, "trial_anim_2");
    }

    private String getWording(String lang, String key) {
        JSONObject wording = wordings.get(lang);
        return wording == null ? "" : wording.optString(key, "");
    }

    /**
     * Turns a locale ("ja_JP", "en-US") or a language code into a wording key: the language part
     * in lower case, with Japanese under "jp". Null stays null.
     */
    public static String transLanguage(String language) {
        if (language == null || language.length() == 0) {
            return null;
        }
        // Example: "ja_JP" is lowercased to "ja_jp", split to "ja", then mapped to "jp". "en-US"
        // becomes "en".
        String lang = language.toLowerCase().split("[_-]")[0];
        return lang.equals("ja") ? "jp" : lang;
    }

    public static ArrayList<String> getSupportedLanguage(String filePath) {
        // Languages come back in file order, and duplicates are kept.
        ArrayList<String> list = new ArrayList<String>();
        JSONArray array = readWording(filePath);
        for (int i = 0; i < array.length(); i++) {
            JSONObject wording = array.optJSONObject(i);
            if (wording != null && wording.has("lang")) {
                list.add(wording.optString("lang"));
            }
        }
        return list;
    }

    public static boolean isSupportedLanguage(String lang, ArrayList<String> list) {
        return list.contains(lang);
    }

    private static JSONArray readWording(String filePath) {
        File file = new File(filePath);
        // A missing file has length 0; FileInputStream then throws FileNotFoundException, an
        // IOException, so it is logged and an empty array is returned.
        byte[] data = new byte[(int) file.length()];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int off = 0;
            // Reads until the buffer is full or read stops giving bytes. off counts only the bytes
            // actually read, so the string is built from those alone.
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) {
                off += n;
            }
            return new JSONArray(new String(data, 0, off, "UTF-8"));
        } catch (IOException e) {
            AdLog.e(LOG_TAG, "readWording: " + e);
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "readWording: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return new JSONArray();
    }
}
