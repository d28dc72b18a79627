// Stand-in for Google Places: the kinds of places a search returns; the stand-in knows cities only.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    CITIES
}
