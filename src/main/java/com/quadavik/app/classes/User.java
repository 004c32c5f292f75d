/*
 * Carries one user's full profile: identity, pictures, location, details, languages, interests,
 * notification settings, search preferences, counters, credits and account flags.
 */
package com.quadavik.app.classes;

import java.io.Serializable;
import java.util.List;

public class User implements Serializable {

    public int userID;
    public int myUserID;
    public String fullname;
    public int gender;
    public String birthday;
    public String city;
    /**
     * Avatar.exists reads this list's size; an empty list makes it show the upload prompt and
     * return false.
     */
    public List<Avatar> avatar;
    public Location location;
    public String aboutMe;
    /**
     * Entries are found by their Type through UserDetails.get.
     */
    public List<UserDetails> userDetails;
    public List<Languages> languages;
    public List<Interests> userInterests;
    public Notifications userNotifications;
    public int countNotifications;
    public int countNotificationsMatchOfProfile;
    public int countNotificationsLikesOfProfile;
    public int countNotificationsVisitorsOfProfile;
    public int countMessages;
    public int countMatches;
    public List<Interests> interests;
    public boolean isBlocked;
    public boolean isnew;
    public boolean online;
    public boolean userHasSubscription;
    public String birthday_converted;
    public int age;
    public UserSearch userSearch;
    public boolean userIsOnline;
    public double distance;
    public boolean unlocked;
    public boolean like;
    public int countLikeYou;
    public int countYouLike;
    public boolean isAdmin;
    public int countVisitors;
    public int countFavoured;
    public boolean favored;
    /**
     * BonusMatchpointsFragment overwrites this with the total the server returns after a reward or
     * a share, so it mirrors the server value rather than being incremented locally.
     */
    public int credits;
    public boolean userAlreadyRatedApp;
    public boolean showFreeCreditsText;
    public String freeCreditsText;
    public boolean superAdmin;
    public boolean userCheckEMail;
    public String userCheckEMailDate;
}
