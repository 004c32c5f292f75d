/*
 * Serializable so a User holding these can travel in a Bundle or Intent.
 */
package com.quadavik.app.classes;

import java.io.Serializable;

public class Interests implements Serializable {
    public int ID;
    public String Name;
}
