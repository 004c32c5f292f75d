/*
 * Holds a user's search filter: radius and age ranges as From/To pairs, centre coordinates, which
 * genders to include, orientation, interest matching and the place names of the search centre.
 */
package com.quadavik.app.classes;

import java.io.Serializable;

public class UserSearch implements Serializable {
    public int RadiusFrom;
    public int RadiusTo;
    public int AgeFrom;
    public int AgeTo;
    public double Lat;
    public double Lng;
    public boolean GenderMale;
    public boolean GenderFemale;
    public int SexualOrientation;
    public String AddressName;
    public boolean BasedOnInterests;
    public String City;
    public String State;
    public String Country;
}
