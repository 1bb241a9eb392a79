package com.zendavio.basebookingapp.tools;

import android.location.Location;

import com.zendavio.cocosoftrestapi.entities.MapElement;

import java.util.Comparator;

/**
 * Custom comparator for MapElements to sort places near by first and, without a location, by name
 */
public final class MapElementComparator implements Comparator<MapElement> {

    /**
     * When null, elements are ordered by name only.
     */
    private Location location;

    /**
     *
     * @param location if null order by name
     */
    public MapElementComparator(Location location) {
        this.location = location;
    }


    /**
     * Names are compared lower-cased. Equal elements give 0 before any other check.
     */
    public int compare(MapElement first, MapElement second) {
        if(first.equals(second)) {
            return 0;
        }

        // if we don't have any location order by name
        if(location == null ) {
            return first.getName().toLowerCase().compareTo(second.getName().toLowerCase());
        }

        // if we don't have any GPS postiion order by name
        if (first.getGPSPosition()==null && second.getGPSPosition()==null) {
            return first.getName().toLowerCase().compareTo(second.getName().toLowerCase());
        }

        // elements without position come first
        if (first.getPosition()==null) {
            return -1;
        }
        if (second.getPosition()==null) {
            return 1;
        }

        // Straight-line distance in metres from the reference location.
        float firstDistance = location.distanceTo(first.getGPSPosition().toLocation());
        float secondDistance = location.distanceTo(second.getGPSPosition().toLocation());

        // Elements at the same distance are ordered by name.
        int distanceCompareResult = Float.compare(firstDistance,secondDistance);
        // if distances are equal order by name
        if(distanceCompareResult == 0 ) {
            return first.getName().toLowerCase().compareTo(second.getName().toLowerCase());
        }

        return distanceCompareResult;
    }
}
