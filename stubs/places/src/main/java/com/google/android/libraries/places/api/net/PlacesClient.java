// Stand-in for Google Places: answers city predictions from the stand-in's city list.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class PlacesClient {
    private final List<String[]> cities;

    public PlacesClient(List<String[]> cities) {
        this.cities = cities;
    }

    /** Cities whose name, or a word of it, starts with the query (case-insensitive), at most five. */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        String query = request.getQuery() == null ? "" : request.getQuery().trim().toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> found = new ArrayList<>();
        for (String[] city : cities) {
            String name = city[0].toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && found.size() < 5 && (name.startsWith(query) || name.contains(" " + query))) {
                found.add(new AutocompletePrediction(city[0], city[1]));
            }
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(found));
    }
}
