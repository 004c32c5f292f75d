/*
 * Wraps a single city name as a serializable value.
 */
package com.quadavik.app.classes;

import java.io.Serializable;

public class LocationCity implements Serializable {

    public String city;
}
