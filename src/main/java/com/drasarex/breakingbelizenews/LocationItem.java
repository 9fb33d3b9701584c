/*
 * Holds a location's numeric id together with its display name, both set once by the constructor.
 */
package com.drasarex.breakingbelizenews;

public class LocationItem {
    public int locationId;
    public String locationName;

    public LocationItem(int locationId, String locationName){
        this.locationId = locationId;
        this.locationName = locationName;
    }
}
