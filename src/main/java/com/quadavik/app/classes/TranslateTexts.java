/*
 * Pairs a numeric ID with a text; UserDetails keeps a list of these as its Rows.
 */
package com.quadavik.app.classes;

import java.io.Serializable;

public class TranslateTexts implements Serializable {
    public int ID;
    public String Name;

    public TranslateTexts(){}

    public TranslateTexts(int T_id, String T_name){
        ID = T_id;
        Name = T_name;
    }
}
