/*
 * Builds a settings screen of seven checkboxes from MainActivity.user.userNotifications, each
 * bound to one flag. Each box is first set from its flag and only then given a listener, so
 * loading the screen sends nothing. A click writes the flag and passes type, name and "true" or
 * "false" to save, which posts them with the auth token. A failed post flips the box back, and the
 * shared reverting field stops that flip from sending a request of its own.
 */
package com.quadavik.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.quadavik.app.R;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.URLs;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Settings screen with one checkbox per push or e-mail notification. Each toggle updates
 * MainActivity.user.userNotifications in memory and sends the new value to the server; a toggle
 * the server did not get is turned back.
 */
public class NotificationsFragment extends Fragment {

    View view;
    Activity activity;
    Context context;
    /**
     * True only while save's failure branch toggles a box back; the listener still runs but save
     * returns at once.
     */
    boolean reverting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This context is used later for the Ajax request and the auth code in save.
        context = getContext();
        activity = getActivity();
        view = inflater.inflate(R.layout.fragment_notifications, container, false);

        // Without a loaded user or notification settings no box is bound, and the layout shows its
        // default states.
        if(MainActivity.user != null && MainActivity.user.userNotifications != null) {
            CheckBox notificationNewPrivateMessage = (CheckBox) view.findViewById(R.id.checkBoxNotificationsMessages);
            // Set before the listener is attached, so this initial state triggers no save.
            notificationNewPrivateMessage.setChecked(MainActivity.user.userNotifications.notificationNewPrivateMessage);
            notificationNewPrivateMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The in-memory flag changes before the request; a save that fails turns the
                    // box, and through this listener the flag, back.
                    MainActivity.user.userNotifications.notificationNewPrivateMessage = isChecked;
                    save(buttonView, "profile", "notificationNewPrivateMessage", (String.valueOf(isChecked).toLowerCase()));
                }
            });

            CheckBox notificationLikeOfMyProfile = (CheckBox) view.findViewById(R.id.checkBoxNotificationsLikes);
            notificationLikeOfMyProfile.setChecked(MainActivity.user.userNotifications.notificationLikeOfMyProfile);
            notificationLikeOfMyProfile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MainActivity.user.userNotifications.notificationLikeOfMyProfile = isChecked;
                    save(buttonView, "profile", "notificationLikeOfMyProfile", (String.valueOf(isChecked).toLowerCase()));
                }
            });

            CheckBox notificationNewMatch = (CheckBox) view.findViewById(R.id.checkBoxNotificationsMatches);
            notificationNewMatch.setChecked(MainActivity.user.userNotifications.notificationNewMatch);
            notificationNewMatch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MainActivity.user.userNotifications.notificationNewMatch = isChecked;
                    save(buttonView, "profile", "notificationNewMatch", (String.valueOf(isChecked).toLowerCase()));
                }
            });

            CheckBox notificationNewViewOnProfile = (CheckBox) view.findViewById(R.id.checkBoxNotificationsViews);
            notificationNewViewOnProfile.setChecked(MainActivity.user.userNotifications.notificationNewViewOnProfile);
            notificationNewViewOnProfile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MainActivity.user.userNotifications.notificationNewViewOnProfile = isChecked;
                    save(buttonView, "profile", "notificationNewViewOnProfile", (String.valueOf(isChecked).toLowerCase()));
                }
            });

            CheckBox emailNewPrivateMessage = (CheckBox) view.findViewById(R.id.checkBoxEMailMessages);
            emailNewPrivateMessage.setChecked(MainActivity.user.userNotifications.emailNewPrivateMessage);
            emailNewPrivateMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MainActivity.user.userNotifications.emailNewPrivateMessage = isChecked;
                    // This setting alone goes out with type "messages"; the other six use
                    // "profile".
                    save(buttonView, "messages", "emailNewPrivateMessage", (String.valueOf(isChecked).toLowerCase()));
                }
            });

            CheckBox emailNewLikeOfMyProfile = (CheckBox) view.findViewById(R.id.checkBoxEMailLikes);
            emailNewLikeOfMyProfile.setChecked(MainActivity.user.userNotifications.emailNewLikeOfMyProfile);
            emailNewLikeOfMyProfile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MainActivity.user.userNotifications.emailNewLikeOfMyProfile = isChecked;
                    save(buttonView, "profile", "emailNewLikeOfMyProfile", (String.valueOf(isChecked).toLowerCase()));
                }
            });

            CheckBox emailNewMatch = (CheckBox) view.findViewById(R.id.checkBoxEMailMatches);
            emailNewMatch.setChecked(MainActivity.user.userNotifications.emailNewMatch);
            emailNewMatch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MainActivity.user.userNotifications.emailNewMatch = isChecked;
                    save(buttonView, "profile", "emailNewMatch", (String.valueOf(isChecked).toLowerCase()));
                }
            });
        } else {
            // Shown instead of binding the boxes, because each listener would write into the
            // missing settings object.
            Toast.makeText(context, "Please reload APP", Toast.LENGTH_SHORT).show();
        }
        return view;
    }

    /**
     * Type, name and value become the three request parameters; button is kept so a failed request
     * can flip it back.
     */
    void save(final CompoundButton button, final String type, final String name, final String value) {
        // A box turned back after a failed save only restores its flag; nothing is sent.
        if (reverting) return;
        Ajax
            .with(context)
            .Url(URLs.getAPIUrl_SaveProfileDetails() + "&token=" + Functions.getAuthCode(context))
            .Parameter(new HashMap<String, String>() {{
                put("type", type);
                put("name", name);
                put("value", value);
            }})
            .Call(new Ajax.Callback() {
                @Override
                public void Done(final String response, boolean success) throws JSONException {
                    // The "saved" toast shows when the request got through; the response itself is
                    // not inspected. It reads resources through the inflated view, so view must be
                    // set. Otherwise the box goes back to what the server still holds.
                    if (success) {
                        Toast.makeText(activity, view.getContext().getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    } else {
                        // toggle runs the change listener at once, so reverting is set first; the
                        // listener puts the flag back to its old value and save skips the request.
                        // Clearing it afterwards lets the next click be sent.
                        reverting = true;
                        button.toggle();
                        reverting = false;
                    }
                }
                @Override
                public void Progress(String progress) {
                }
                @Override
                public void Retry() {
                }
            });
    }

    @Override
    public void onDetach() {
        // Calls through to the base class only; this fragment keeps no state that needs clearing
        // on detach.
        super.onDetach();
    }
}
