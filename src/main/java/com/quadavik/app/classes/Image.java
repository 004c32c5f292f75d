/*
 * Carries a picture URL and a flag marking it as a default picture.
 */
package com.quadavik.app.classes;

import java.io.Serializable;

public class Image implements Serializable {

    public String url;
    public boolean isDefault;
}
