/*
 * Renders one user card per row from the loveplay_user_2 layout. getView writes the name with the
 * age, the rounded distance with the city, and the online dot. It loads the profile picture and
 * the like and dislike buttons through Picasso with CircleTransform instances. When a Callback is
 * given, taps on the like and dislike buttons are forwarded with the row position and the user.
 * Only the two-argument constructor stores context, which the holder and every CircleTransform
 * receive.
 */
package com.quadavik.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.quadavik.app.R;
import com.quadavik.app.classes.User;
import com.quadavik.app.util.CircleTransform;
import com.quadavik.app.util.CustomTextView;
import com.quadavik.app.util.TextView_Hind;

public class LoveplayAdapter extends ArrayAdapter<User> {

    Callback callback;
    Context context;

    public
    LoveplayAdapter(Context context) {
        super(context, 0);
    }

    public
    LoveplayAdapter(Context context, Callback callback) {
        super(context, 0);
        this.context = context;
        this.callback = callback;
    }

    @Override
    public
    View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A cell is inflated only when nothing is recycled; its holder is stored as the tag for
        // later binds.
        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.loveplay_user_2, parent, false);

            holder = new ViewHolder(convertView, context);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        final User user = getItem(position);

        // Distances below 5 km are shown as 5 km
        int distance = (int) user.distance;
        // The cast above truncates, so 7.9 shows as 7 km, while 5.0 and 3.2 both show as 5 km.
        if (distance <= 5) {
            distance = 5;
        }

        // The city suffix is added only when city is neither the literal text "null" nor empty;
        // for example, distance 12 with city Berlin gives "12km (Berlin)".
        String city = "";
        if (!user.city.equals("null") && user.city != "" && user.city.length() > 0) {
            city =" (" + user.city + ")";
        }

        // Name and age are joined by a comma and a space.
        holder.fullname.setText(user.fullname + ", " + user.age);
        holder.city.setText(String.valueOf(distance) + "km" + city);
        // The online flag picks between the online and offline circle drawables.
        holder.online.setImageResource(user.online == true ? R.drawable.circle_online : R.drawable.circle_offline);

        // A fresh transformation is built on each bind and used for both the photo and the
        // fallback drawable, so both get the same CircleTransform treatment.
        CircleTransform transformation = new CircleTransform(context, true, 20, 0xFFFFFFFF, true, 20, Color.parseColor("#33000000"), 500);

        // Only the first avatar in the list is used; an empty extra-large URL falls back to the
        // bundled dummy_male drawable.
        if (!user.avatar.get(0).pictureExtraLarge.isEmpty()) {
            Picasso.with(getContext()).load(user.avatar.get(0).pictureExtraLarge).transform(transformation).into(holder.pictureExtraLarge);
        }
        else {
            Picasso.with(getContext()).load(R.drawable.dummy_male).transform(transformation).into(holder.pictureExtraLarge);
        }

        // The two button transformations take the same arguments except the colour passed third:
        // white for dislike, red for like.
        CircleTransform transformationDeny = new CircleTransform(context, true, 5, Color.parseColor("#FFFFFF"), true, 10, Color.parseColor("#64000000"), false, 1, Color.GRAY);
        CircleTransform transformationLike = new CircleTransform(context, true, 5, Color.parseColor("#FF0000"), true, 10, Color.parseColor("#64000000"), false, 1, Color.GRAY);


        // Both buttons are drawn from fixed drawables on every bind, so a recycled cell always
        // gets them again.
        Picasso.with(getContext()).load(R.drawable.deny_gray_2).transform(transformationDeny).into(holder.dislike);
        Picasso.with(getContext()).load(R.drawable.like_inactive_red_2).transform(transformationLike).into(holder.like);

        // Listeners are set on each bind so they capture this position and user rather than those
        // of a recycled cell.
        if (callback != null) {

            holder.like.setOnClickListener(new View.OnClickListener() {
                @Override
                public
                void onClick(View v) {
                    callback.Like(position, user);
                }
            });

            holder.dislike.setOnClickListener(new View.OnClickListener() {
                @Override
                public
                void onClick(View v) {
                    callback.Dislike(position, user);
                }
            });
        }

        return convertView;
    }

    public static
    interface Callback {
        void Like(int position, User user);
        void Dislike(int position, User user);
    }

    /**
     * Finds the six views once per inflated cell.
     */
    private
    static class ViewHolder {

        public CustomTextView fullname;
        public TextView_Hind city;
        public ImageView pictureExtraLarge;
        public ImageView online;
        public ImageView like;
        public ImageView dislike;

        public
        ViewHolder(View view, Context context) {

            fullname = (CustomTextView) view.findViewById(R.id.fullname);
            city = (TextView_Hind) view.findViewById(R.id.city);
            pictureExtraLarge = (ImageView) view.findViewById(R.id.pictureExtraLarge);
            like = (ImageView) view.findViewById(R.id.like);
            dislike = (ImageView) view.findViewById(R.id.dislike);
            online = (ImageView) view.findViewById(R.id.online);
        }
    }
}
