/*
 * Pairs two medium picture URLs with match and checked flags.
 */
package com.quadavik.app.classes;

import java.io.Serializable;

public class iLike implements Serializable {
    public String myPictureMedium;
    public String pictureMedium;
    public boolean isMatch;
    public boolean checked;
}
