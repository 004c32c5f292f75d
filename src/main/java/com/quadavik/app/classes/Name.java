/*
 * Holds a person's given and family names as plain strings.
 */
package com.quadavik.app.classes;

import java.io.Serializable;

public class Name implements Serializable {

    public String givenName;
    public String familyName;
}
