// Stand-in for Google Places' Place (not served): a place that the place picker answered with.
package com.google.android.gms.location.places;

public interface Place {
    CharSequence getName();
}
