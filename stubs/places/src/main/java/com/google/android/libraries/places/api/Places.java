// Stand-in for Google Places (the served 6.x lacks this API and needs Google's servers): cities from a list.
package com.google.android.libraries.places.api;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private static List<String[]> cities;

    private Places() {
    }

    public static synchronized boolean isInitialized() {
        return cities != null;
    }

    /** Reads the city list (cities.txt beside this class: "name|region, country|latitude|longitude" per line). */
    public static synchronized void initialize(Context context, String apiKey, Locale locale) {
        // Context, API key and locale are ignored and cities come from a text file, while Google
        // Places uses the key and locale for its server requests.
        List<String[]> read = new ArrayList<>();
        try (InputStream in = Places.class.getResourceAsStream("cities.txt")) {
            if (in == null) throw new IllegalStateException("cities.txt missing");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                String[] parts = line.split("\\|");
                if (parts.length >= 2) read.add(new String[]{parts[0].trim(), parts[1].trim()});
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        cities = read;
    }

    public static synchronized PlacesClient createClient(Context context) {
        if (cities == null) throw new IllegalStateException("Places must be initialized first.");
        return new PlacesClient(cities);
    }
}
