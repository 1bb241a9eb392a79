/*
 * Orders map elements so that elements partly matching the filter come before those that do not.
 * Within each group, elements are ordered by case-insensitive name when no location is known.
 * Otherwise they are ordered by distance from the location, using the name to break ties.
 */
package com.zendavio.basebookingapp.recyclerviews.map_elements;

import android.location.Location;

import com.zendavio.basebookingapp.tools.MapFilter;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.MapElement;

import java.util.Comparator;

public final class MapElementFilterComparator implements Comparator<MapElement> {

    private Location location;
    private MapFilter mapFilter;

    public MapElementFilterComparator(Location location, MapFilter mapFilter) {
        this.location = location;
        this.mapFilter = mapFilter;
    }

    @Override
    public int compare(MapElement o1, MapElement o2) {
        // Filter matching decides the order before anything else, so the two groups never mix.
        boolean matchesFilter1 = Tools.mapElementPartlyMatchesMapFilter(o1, mapFilter);
        boolean matchesFilter2 = Tools.mapElementPartlyMatchesMapFilter(o2, mapFilter);

        if (matchesFilter1 && !matchesFilter2 ) {
            return -1;
        }

        if (!matchesFilter1 && matchesFilter2) {
            return 1;
        }

        if (o1.equals(o2))
            return 0;

        // Without a location, the name order alone decides within a group.
        if (location == null)
            return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
        else {
            if (o1.getGPSPosition() == null && o2.getGPSPosition() == null)
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());

            // An element without a position is placed ahead of one that has a position.
            if (o1.getPosition() == null)
                return -1;

            if (o2.getPosition() == null)
                return 1;

            // Distances from Location.distanceTo are floats. If two elements are exactly the same
            // distance away, their names decide the order.
            int compare = Float.compare(location.distanceTo(o1.getGPSPosition().toLocation()), location.distanceTo(o2.getGPSPosition().toLocation()));
            return compare == 0 ? o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase()) : compare;
        }
    }
}
