/*
 * Holds ten independent on/off preferences: six with the email prefix and four with the
 * notification prefix.
 */
package com.quadavik.app.classes;

import java.io.Serializable;

public class Notifications implements Serializable {

    public boolean emailNewPrivateMessage;
    public boolean emailNewMatch;
    public boolean emailNewLikeOfMyProfile;
    public boolean emailWeeklyNewsletter;
    public boolean emailSingleNewsletter;
    public boolean emailSpecialOffers;
    public boolean notificationNewViewOnProfile;
    public boolean notificationNewPrivateMessage;
    public boolean notificationNewMatch;
    public boolean notificationLikeOfMyProfile;
}
