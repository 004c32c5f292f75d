/*
 * Fills a grid that mixes user cells with native ad cells. A null entry in the adapter's list
 * marks an ad slot, and any User marks a user cell. getViewTypeCount reports the two types, so the
 * list recycles a cell only into a slot of the same kind. For an ad slot, getView inflates
 * ads_item and requests an ad on each bind. For a user slot, it inflates users_item, writes the
 * name, age with city, online dot and the first avatar's large picture, and forwards taps to the
 * Callback when one is set.
 */
package com.quadavik.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.squareup.picasso.Picasso;
import com.quadavik.app.R;
import com.quadavik.app.classes.User;
import com.quadavik.app.util.GridViewItem;
import com.quadavik.app.util.TextView_Hind;

public class UsersAdapter extends ArrayAdapter<User> {

    Callback callback;

    public
    UsersAdapter(Context context) {
        super(context, 0);
    }

    public
    UsersAdapter(Context context, Callback callback) {
        super(context, 0);
        this.callback = callback;
    }

    // A null item is an ad cell (type 0); every user is a user cell (type 1).
    @Override
    public
    int getItemViewType(int position) {
        // For example, items [user, null, user] give types 1, 0, 1.
        return getItem(position) == null ? 0 : 1;
    }

    @Override
    public
    int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType returns, here 0 and 1.
        return 2;
    }

    @Override
    public
    View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        ViewHolderAds holderAds = null;

        // With only types 0 and 1, the even branch is the ad branch.
        int type = getItemViewType(position);

        // Even view types show an ad, odd ones a user
        if (type % 2 == 0) {

            // Because the list recycles per view type, a convertView handed in here comes from an
            // ad cell, so the tag cast below matches.
            if (convertView == null) {

                convertView = LayoutInflater.from(getContext()).inflate(R.layout.ads_item, parent, false);

                holderAds = new ViewHolderAds();
                holderAds.adView = (NativeExpressAdView) convertView.findViewById(R.id.adView);

                // Ad cells keep their holder as the tag too, so a recycled ad cell loads again.
                convertView.setTag(holderAds);
            }
            else {
                holderAds = (ViewHolderAds) convertView.getTag();
            }
        }
        else {

            if (convertView == null) {

                convertView = LayoutInflater.from(getContext()).inflate(R.layout.users_item, parent, false);

                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
        }

        // After the branches above, exactly one of the two holders is non-null.
        if (holderAds != null) {

            // A new request is built and loaded on each bind, so scrolling an ad cell back into
            // view requests another ad.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("FE8E7C7A06BA410B73FA76DB252E74E2")
                    .build();

            holderAds.adView.loadAd(adRequest);
        }

        if (holder != null) {

            final User user = getItem(position);

            holder.fullname.setText(user.fullname);
            // For example, age 27 and city Köln give "27 Jahre, Köln".
            holder.city.setText(user.age + " Jahre, " + user.city);


            // An empty avatar list falls back to dummy_male; otherwise only the first avatar's
            // large picture is shown.
            if (user.avatar.size() > 0) {
                Picasso.with(getContext()).load(user.avatar.get(0).pictureLarge).into(holder.pictureLarge);
            }
            else {
                Picasso.with(getContext()).load(R.drawable.dummy_male).into(holder.pictureLarge);
            }

            holder.online.setImageResource(user.online == true ? R.drawable.circle_online : R.drawable.circle_offline);

            // The listener is set on each bind so it captures this position and user, not those of
            // the item the recycled cell showed before.
            if (callback != null) {

                holder.userItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public
                    void onClick(View v) {
                        callback.Click(position, user);
                    }
                });
            }
        }

        return convertView;
    }

    public static
    interface Callback {
        void Click(int position, User user);
    }

    /**
     * Holds only the ad view, since ad cells carry no user data.
     */
    private
    static class ViewHolderAds {

        public NativeExpressAdView adView;
    }

    private
    static class ViewHolder {

        public GridViewItem userItem;
        public TextView_Hind fullname;
        public TextView_Hind city;
        public ImageView pictureLarge;
        public ImageView online;

        public
        ViewHolder(View view) {

            fullname = (TextView_Hind) view.findViewById(R.id.fullname);
            city = (TextView_Hind) view.findViewById(R.id.city);
            pictureLarge = (ImageView) view.findViewById(R.id.pictureLarge);
            online = (ImageView) view.findViewById(R.id.online);
            userItem = (GridViewItem) view.findViewById(R.id.userItem);
        }
    }
}
