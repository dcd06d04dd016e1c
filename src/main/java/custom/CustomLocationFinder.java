/*
 * Loads every stored custom location and keeps those whose rules all hold for the given device
 * location. The result is a new list in the order the database returned the rows.
 */
package custom;

import android.content.Context;
import android.location.Location;

import java.util.LinkedList;
import java.util.List;

/**
 * Finds the custom locations the device is in.
 */
public class CustomLocationFinder {

    /**
     * @param context  the context
     * @param location the device's location
     * @return the stored custom locations whose rules the location meets
     */
    public static List<CustomLocation> findNearby(Context context, Location location) {
        List<CustomLocation> found = new LinkedList<>();
        for (CustomLocation customLocation : CustomLocationDb.getInstance(context).getHelper().loadAll()) {
            // Starts true, so a location with no rules matches any device location; &= evaluates
            // every rule rather than stopping at the first false one.
            boolean holds = true;
            for (CustomRule rule : customLocation.getRules()) {
                holds &= rule.holdsFor(location);
            }
            if (holds) {
                found.add(customLocation);
            }
        }
        return found;
    }
}
