/*
 * Stores a user's place as latitude and longitude plus country, state, city and display name,
 * keyed by location and user IDs.
 */
package com.quadavik.app.classes;

import java.io.Serializable;

public class Location implements Serializable {
    public int ID;
    public double Lat;
    public double Lng;
    public String Country;
    public String City;
    public String State;
    public String Name;
    public int UserID;
}
