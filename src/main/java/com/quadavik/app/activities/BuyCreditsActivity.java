/*
 * Shows BuyCreditsFragment in a screen that inherits from UpgradeActivity, with a back arrow that
 * finishes it. When no auth code is stored, the user is sent to IntroActivity instead.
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
import com.quadavik.app.fragments.BuyCreditsFragment;
import com.quadavik.app.util.Functions;

public class BuyCreditsActivity extends UpgradeActivity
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
        // UpgradeActivity's onCreate runs first, and the setContentView call below then replaces
        // any layout it set. The fragment container must therefore exist in activity_buy_credits.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buy_credits);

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

        // Set toolbar title
        getSupportActionBar().setTitle(getString(R.string.personal_information));
        // Show back arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Load framelayout in main layout
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The container's current fragment is replaced rather than added, so repeated onCreate
        // calls leave a single BuyCreditsFragment.
        fragmentTransaction.replace(R.id.framelayout_buy_credits, BuyCreditsFragment.newInstance(true));
        fragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Back arrow closes the activity
        int id = item.getItemId();
        // Only the home arrow is handled here; all other items go through UpgradeActivity's
        // handling via super.
        switch (id)
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
