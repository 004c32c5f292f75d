package com.quadavik.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadavik.app.R;
import com.quadavik.app.activities.ChangePasswordActivity;
import com.quadavik.app.activities.DeleteAccountActivity;
import com.quadavik.app.activities.EditAboutMeActivity;
import com.quadavik.app.activities.EditFullnameActivity;
import com.quadavik.app.activities.InterestsActivity;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.classes.User;

/**
 * The own account. In AccountActivity (account true) it lists the settings: name, about me,
 * interests, notifications, password and account deletion. As MainActivity's page (account
 * false) it shows the own profile instead, which opens AccountActivity. With otherProfile and a
 * user, name and about me are edited for that user.
 */
public class AccountFragment extends Fragment {

    /**
     * The user being edited; EditFullnameActivity writes the saved name into it.
     */
    public static User user;

    View view;
    Activity activity;
    boolean otherProfile;
    TextView fullname;
    TextView aboutMe;

    public static AccountFragment newInstance(boolean account, boolean otherProfile, User user) {
        AccountFragment fragment = new AccountFragment();

        Bundle args = new Bundle();
        args.putBoolean("account", account);
        args.putBoolean("otherProfile", otherProfile);
        args.putSerializable("user", user);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        view = inflater.inflate(R.layout.fragment_account, container, false);

        Bundle bundle = getArguments();

        if (!bundle.getBoolean("account")) {
            view.findViewById(R.id.accountSettings).setVisibility(View.GONE);
            view.findViewById(R.id.accountProfile).setVisibility(View.VISIBLE);
            getChildFragmentManager().beginTransaction()
                .replace(R.id.accountProfile, ProfileFragment.newInstance(null))
                .commit();
            return view;
        }

        otherProfile = bundle.getBoolean("otherProfile");
        user = (User) bundle.getSerializable("user");
        if (user == null) {
            user = MainActivity.user;
        }

        // For another user only name and about me are edited; the other rows act on the own account.
        if (otherProfile) {
            for (int row : new int[] {R.id.accountInterests, R.id.accountNotifications, R.id.accountChangePassword, R.id.accountDeleteAccount}) {
                view.findViewById(row).setVisibility(View.GONE);
            }
        }

        fullname = (TextView) view.findViewById(R.id.accountFullname);
        fullname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(userIntent(EditFullnameActivity.class));
            }
        });

        aboutMe = (TextView) view.findViewById(R.id.accountAboutMe);
        aboutMe.setText(user.aboutMe);
        aboutMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved text comes back as "aboutMe".
                startActivityForResult(userIntent(EditAboutMeActivity.class), 1);
            }
        });

        view.findViewById(R.id.accountInterests).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, InterestsActivity.class));
            }
        });

        view.findViewById(R.id.accountNotifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings take this fragment's place in its container; Back returns here.
                getFragmentManager().beginTransaction()
                    .replace(getId(), new NotificationsFragment())
                    .addToBackStack(null)
                    .commit();
            }
        });

        view.findViewById(R.id.accountChangePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, ChangePasswordActivity.class));
            }
        });

        view.findViewById(R.id.accountDeleteAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, DeleteAccountActivity.class));
            }
        });

        return view;
    }

    /**
     * The name is shown again on return, since EditFullnameActivity changes it in place.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (fullname != null) {
            fullname.setText(user.fullname);
        }
    }

    Intent userIntent(Class<?> activityClass) {
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("otherProfile", otherProfile);
        intent.putExtra("user", user);
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            aboutMe.setText(data.getStringExtra("aboutMe"));
        }
    }
}
