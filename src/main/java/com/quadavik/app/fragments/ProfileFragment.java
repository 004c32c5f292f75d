/*
 * Displays one user's profile: name, age, city, about text, active details, interests and a grid
 * of pictures, and lets the own profile add and remove pictures. onCreateView works out from the
 * arguments whether the profile is the viewer's own and draws any user it already has. Another
 * user's profile is loaded from the server at once, the own one on every resume. Each successful
 * load replaces the user, redraws through show(), updates MainActivity.user for the own profile
 * and notifies the optional Loaded callback. Picture uploads and removals post to the server and
 * then call load() again through the shared reload callback.
 */
package com.quadavik.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadavik.app.R;
import com.quadavik.app.activities.AccountActivity;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.adapters.AvatarAdapter;
import com.quadavik.app.classes.Avatar;
import com.quadavik.app.classes.Interests;
import com.quadavik.app.classes.User;
import com.quadavik.app.classes.UserDetails;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.JSON;
import com.quadavik.app.util.URLs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one user's profile. newInstance(null) shows the own profile (MainActivity.user), where
 * pictures are added and removed and the personal information is opened. A given user shows at
 * once; the whole profile is then loaded by its ID, the own one (ID 0) each time it resumes.
 */
public class ProfileFragment extends Fragment {

    /**
     * Receives the user parsed by each successful load(), after the view has been redrawn.
     */
    public interface Loaded {
        void User(User user);
    }

    public static User SelectedUser;

    /**
     * Set to each fragment as its view is created, so getInstance() returns the most recently
     * created one, or null before any.
     */
    static ProfileFragment profileFragment;

    View view;
    Activity activity;
    Context context;
    String token;

    boolean own;
    int userID;
    User user;
    Loaded loaded;

    AvatarAdapter avatarAdapter;

    /**
     * A null user means the own profile; no userID is stored, so it reads as 0.
     */
    public static ProfileFragment newInstance(User user) {
        ProfileFragment fragment = new ProfileFragment();

        Bundle args = new Bundle();
        args.putSerializable("user", user);
        fragment.setArguments(args);

        return fragment;
    }

    public static ProfileFragment newInstance(int userID, Loaded loaded) {
        ProfileFragment fragment = new ProfileFragment();

        Bundle args = new Bundle();
        args.putInt("userID", userID);
        fragment.setArguments(args);
        // The callback is kept only in this field, not in the arguments Bundle.
        fragment.loaded = loaded;

        return fragment;
    }

    public static ProfileFragment getInstance() {
        return profileFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        context = activity.getApplicationContext();
        token = Functions.getAuthCode(context);

        profileFragment = this;

        Bundle bundle = getArguments();
        user = (User) bundle.getSerializable("user");
        userID = bundle.getInt("userID", 0);
        // Own only when neither a user nor a positive ID was given: newInstance(0, cb) is own,
        // while newInstance(42, cb) is not and starts with user null until load() returns.
        own = user == null && userID <= 0;
        if (own) {
            user = MainActivity.user;
        }
        if (user != null) {
            // A known user's ID overrides the argument, so whenever user is set, userID names the
            // shown profile.
            userID = user.userID;
        }

        // Without a loaded own user nobody is admin, and the own pictures stay removable.
        int myUserID = MainActivity.user != null ? MainActivity.user.userID : 0;
        boolean isAdmin = MainActivity.user != null && MainActivity.user.isAdmin;

        view = inflater.inflate(R.layout.fragment_profile, container, false);

        // Besides the callbacks, the adapter gets the shown profile's ID, the viewer's ID and the
        // admin flag.
        avatarAdapter = new AvatarAdapter(context, new AvatarAdapter.Callback() {
            @Override
            public void Click(int position, Avatar avatar) {
            }

            @Override
            public void Upload(int position, ImageView pictureLarge) {
                // Only the own profile takes new pictures, picked with the system's picker.
                if (own) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    // Request code 1234 is what onActivityResult checks before uploading.
                    startActivityForResult(intent, 1234);
                }
            }

            @Override
            public void Remove(int position, ImageView pictureLarge, ImageView remove, Avatar avatar) {
                removeAvatar(avatar);
            }
        }, userID, myUserID, isAdmin);
        ((GridView) view.findViewById(R.id.avatars)).setAdapter(avatarAdapter);

        // The personal information opens for the own profile, and for admins on another one.
        if (own || isAdmin) {
            View buttonPersonalInformation = view.findViewById(R.id.buttonPersonalInformation);
            buttonPersonalInformation.setVisibility(View.VISIBLE);
            buttonPersonalInformation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, AccountActivity.class);
                    // For another user the profile is passed along, so AccountActivity edits that
                    // user rather than the viewer.
                    if (!own) {
                        intent.putExtra("otherProfile", true);
                        intent.putExtra("user", user);
                    }
                    startActivity(intent);
                }
            });
        }

        // A user passed in, or the own one already held, is drawn at once; load() then refreshes
        // it.
        if (user != null) {
            show();
        }
        // The own profile is not loaded here, because onResume, which runs after this, loads it.
        if (!own) {
            load();
        }

        return view;
    }

    /** The own profile loads again, so that what the personal information changed shows. */
    @Override
    public void onResume() {
        super.onResume();
        if (own) {
            load();
        }
    }

    /**
     * Redraws every field from user, so view, user and avatarAdapter must be set first.
     */
    void show() {
        ((TextView) view.findViewById(R.id.profileName)).setText(user.fullname + ", " + user.age);
        ((TextView) view.findViewById(R.id.profileCity)).setText(user.city);
        ((TextView) view.findViewById(R.id.profileAboutMe)).setText(user.aboutMe);

        String details = "";
        if (user.userDetails != null) {
            // Only the details the user chose are active.
            for (UserDetails userDetails : user.userDetails) {
                if (userDetails.Active == 1) {
                    // Joins active detail names with commas: for names A, B, C with Active values
                    // 1, 0, 1 the text is "A, C".
                    details += (details.isEmpty() ? "" : ", ") + userDetails.Name;
                }
            }
        }
        ((TextView) view.findViewById(R.id.profileDetails)).setText(details);

        String interests = "";
        if (user.userInterests != null) {
            for (Interests interest : user.userInterests) {
                // Every interest is listed, joined the same way; an empty or null list leaves the
                // text empty.
                interests += (interests.isEmpty() ? "" : ", ") + interest.Name;
            }
        }
        ((TextView) view.findViewById(R.id.profileInterests)).setText(interests);

        // The grid is emptied first so that a reload replaces the pictures rather than appending
        // to them.
        avatarAdapter.clear();
        avatarAdapter.addAll(user.avatar);
        // An empty slot at the end of the own pictures is where a new one is added.
        if (own) {
            avatarAdapter.add(new Avatar());
        }
    }

    /**
     * Loads the profile again from the server. The own profile also replaces MainActivity.user.
     */
    void load() {
        Ajax.with(context)
            .Url(URLs.getAPIUrl_UserProfile() + "&token=" + token + "&lang=" + Locale.getDefault().getLanguage())
            .Parameter(new HashMap<String, String>() {{
                // The own profile is requested with ID 0, the same value onCreateView treats as
                // own; another user's with their ID.
                put("profileUserID", String.valueOf(own ? 0 : userID));
            }})
            .Call(new Ajax.Callback() {
                @Override
                public void Done(String response, boolean success) throws JSONException {
                    // Only an answer that is a user is taken; a refusal ({"error": ...}) leaves the view as it is.
                    JSONObject answer = new JSONObject(response);
                    if (!answer.has("userID")) {
                        return;
                    }
                    user = JSON.fromJson(User.class, answer);
                    if (own) {
                        // Other screens reading MainActivity.user then see the refreshed own
                        // profile.
                        MainActivity.user = user;
                    }
                    show();
                    if (loaded != null) {
                        loaded.User(user);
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

    /**
     * Admin action from ProfileActivity's menu: removes the shown user's first picture.
     */
    public void deleteAvatar(Activity activity) {
        // Does nothing when no user is set or the user has no pictures.
        if (user != null && user.avatar.size() > 0) {
            removeAvatar(user.avatar.get(0));
        }
    }

    /** Reloads the profile once a picture was added or removed. */
    private final Ajax.Callback reload = new Ajax.Callback() {
        @Override
        public void Done(String response, boolean success) throws JSONException {
            // The profile reloads whatever the response or success flag, so the grid shows the
            // server's state after an add or remove.
            load();
        }

        @Override
        public void Progress(String progress) {
        }

        @Override
        public void Retry() {
        }
    };

    void removeAvatar(final Avatar avatar) {
        Ajax.with(context)
            .Url(URLs.getAPIUrl_UserRemoveProfilePicture() + "&token=" + token)
            .Parameter(new HashMap<String, String>() {{
                put("pictureID", String.valueOf(avatar.ID));
                // The shown user's ID is sent, so an admin removal acts on the viewed profile
                // rather than on the viewer's own.
                put("profileUserID", String.valueOf(user.userID));
            }})
            .Call(reload);
    }

    /**
     * The picked image is sent base64-encoded in the form field "picture".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a completed pick from the picker started in the adapter's Upload callback, with a
        // content URI, goes on.
        if (requestCode != 1234 || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }

        final String picture;
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(data.getData());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            // Reads in 8 KB chunks until read signals the end of the stream.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            inputStream.close();
            // NO_WRAP keeps the encoded image on one line, without inserted line breaks.
            picture = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            // On a read error nothing is uploaded.
            return;
        }

        // The upload, like a removal, ends in load() through the shared reload callback.
        Ajax.with(context)
            .Url(URLs.getAPIUrl_ProfilePicture() + "&token=" + token)
            .Parameter(new HashMap<String, String>() {{
                put("picture", picture);
            }})
            .Call(reload);
    }
}
