/*
 * Holds a Google profile: birthday, gender, picture and name parts.
 */
package com.quadavik.app.classes;

import java.io.Serializable;

public class Google implements Serializable {

	public String birthday;
	public String gender;
    public Image image;
    public Name name;
}
