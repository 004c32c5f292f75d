/*
 * Hosts AccountFragment for either the signed-in user's profile or another user passed in the
 * starting intent, with a back arrow that closes the screen. When no auth code is stored, the user
 * is sent to IntroActivity instead and all other setup is skipped.
 */
package com.quadavik.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.quadavik.app.R;
import com.quadavik.app.classes.User;
import com.quadavik.app.fragments.AccountFragment;
import com.quadavik.app.util.Functions;

public class AccountActivity extends AppCompatActivity
{
    Activity activity;
    Context context;
    String token;
    Toolbar mToolbar;
    ActionBarDrawerToggle mDrawerToggle;
    int userID;
    String fullname;
    String pictureMedium;
    User User;
    boolean like = false;
    boolean sendMessage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);

        activity = this;
        context = getApplicationContext();
        token = Functions.getAuthCode(context);
        // Start IntroActivity
        if (token.equals(""))
        {
            Intent intent = new Intent(this, IntroActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }

        boolean otherProfile = false;
        User otherUser = null;

        // load bundle
        Bundle bundle = getIntent().getExtras();
        // When the extras or keys are missing, the fragment receives otherProfile false and a null
        // user. The user key must hold a serialized User.
        if (bundle != null)
        {
            if (bundle.containsKey("otherProfile"))
                otherProfile = bundle.getBoolean("otherProfile");
            if (bundle.containsKey("user"))
                otherUser = (User) bundle.getSerializable("user");
        }

        // Set toolbar title
        getSupportActionBar().setTitle(getString(R.string.personal_information));
        // Show back arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Load framelayout in main layout
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes any fragment already in the container, so a recreated activity does not
        // end up with a second AccountFragment.
        fragmentTransaction.replace(R.id.framelayout_account, AccountFragment.newInstance(true, otherProfile, otherUser));
        fragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Back arrow closes the activity
        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * These overrides only delegate to the superclass, which routes permission and activity
     * results to the fragments that started the requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }
}
