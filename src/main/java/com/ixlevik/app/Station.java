package com.ixlevik.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One radio station: its name, genre and stream URL.
 */
public class Station {

    private final String name;
    private final String genre;
    private final String streamUrl;

    private Station(String name, String genre, String streamUrl) {
        this.name = name;
        this.genre = genre;
        this.streamUrl = streamUrl;
    }

    public String getName() {
        return name;
    }

    public String getGenre() {
        return genre;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    /**
     * Reads a JSON array of {"name", "genre", "streamUrl"} objects. A missing field reads as an
     * empty string; malformed JSON gives an empty list rather than an exception.
     */
    public static List<Station> parseJson(String json) {
        List<Station> stations = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                stations.add(new Station(item.optString("name"), item.optString("genre"), item.optString("streamUrl")));
            }
        } catch (JSONException e) {
            stations.clear();
        }
        return stations;
    }
}
