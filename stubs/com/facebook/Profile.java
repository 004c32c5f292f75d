// Stand-in for the Facebook SDK's Profile: the signed-in user's first name, set by the login
// stand-in (LoginManager) on a successful login and cleared by logOut.
package com.facebook;

public final class Profile {

    private static Profile current;

    private final String firstName;

    public Profile(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }
}
