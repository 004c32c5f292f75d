/*
 * Links a user to one language entry, with its display name, active flag and translation ID.
 */
package com.quadavik.app.classes;

import java.io.Serializable;

public class Languages implements Serializable {
    public int ID;
    public int UserID;
    public int LanguagesID;
    public String Name;
    public boolean Active;
    public int TranslateID;
}
