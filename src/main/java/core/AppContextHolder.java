package core;

import android.content.Context;

/**
 * Holds the application context, set first thing in Application.onCreate.
 */
public class AppContextHolder {
    public static Context context;
}
