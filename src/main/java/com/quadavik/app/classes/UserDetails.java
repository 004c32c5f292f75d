/*
 * Describes one profile detail field with its type key, portal and text references, active flag,
 * sort position and translated rows, plus a lookup by type.
 */
package com.quadavik.app.classes;

import java.io.Serializable;
import java.util.List;

public class UserDetails implements Serializable {
    public int ID;
    public String Name;
    public String Type;
    public int PortalID;
    public int TextType;
    public int TextID;
    public int Active;
    public int Sort;
    public List<TranslateTexts> Rows;

    public UserDetails(){}

    public UserDetails(int f_id, String f_name, String f_type, int f_portal_id, int f_text_type, int f_text_id, int f_active, int f_sort, List<TranslateTexts> f_texts){
        ID = f_id;
        Name = f_name;
        Type = f_type;
        PortalID = f_portal_id;
        TextType = f_text_type;
        TextID = f_text_id;
        Active = f_active;
        Sort = f_sort;
        Rows = f_texts;
    }

    /**
     * Scans in list order and returns the first entry whose Type equals name, so later duplicates
     * are never reached. With no match it returns a fresh empty instance, not null: ID 0, Name
     * null, Rows null. Each entry's Type must be non-null.
     */
    public static UserDetails get(List<UserDetails> userDetails, String name){
        for (int i = 0; i < userDetails.size(); i++) {
            UserDetails userDetail = userDetails.get(i);
            if(userDetail.Type.equals(name)){
                return userDetail;
            }
        }
        return new UserDetails();
    }
}
