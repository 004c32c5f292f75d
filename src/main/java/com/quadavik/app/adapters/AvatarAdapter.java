/*
 * Fills a grid of avatar slots. getView reuses or inflates an upload_avatar_item cell, keeps its
 * child views in a ViewHolder stored as the view tag, and either loads the avatar's extra-large
 * picture with Picasso or shows an add icon. When a Callback is supplied, taps on the picture, the
 * upload area and the remove icon go to it along with the row position. A long press toggles the
 * remove icon, but only when the owner or admin values from the five-argument constructor allow
 * it. The one-argument constructor leaves callback null, so its cells get no listeners at all.
 */
package com.quadavik.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.quadavik.app.R;
import com.quadavik.app.classes.Avatar;
import com.quadavik.app.util.GridViewItem;

/**
 * getView is overridden, so the layout is chosen there rather than by the 0 resource id passed to
 * super; items come in through the inherited ArrayAdapter methods.
 */
public class AvatarAdapter extends ArrayAdapter<Avatar> {

    Callback callback;
    /**
     * Compared with myUserID in the long-press handler; both stay 0 and isAdmin false when the
     * one-argument constructor is used.
     */
    int userID;
    int myUserID;
    boolean isAdmin;

    public
    AvatarAdapter(Context context) {
        super(context, 0);
    }

    public
    AvatarAdapter(Context context, Callback callback, int userID, int myUserID, boolean isAdmin) {
        super(context, 0);

        this.callback = callback;
        this.userID = userID;
        this.isAdmin = isAdmin;
        this.myUserID = myUserID;
    }

    @Override
    public
    View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A cell is inflated only when the list has nothing to recycle; the holder is then saved
        // as the tag so later binds skip the findViewById lookups.
        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.upload_avatar_item, parent, false);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Avatar avatar = getItem(position);

        final ViewHolder finalHolder = holder;

        // Reset on every bind because a recycled cell may still show the remove icon left by a
        // long press on another position.
        holder.remove.setVisibility(View.GONE);

        // Only a non-null, non-empty URL is loaded. Otherwise the picture view is hidden and the
        // add icon shows.
        if (avatar.pictureExtraLarge != null && !avatar.pictureExtraLarge.isEmpty()) {
            holder.pictureLarge.setVisibility(View.VISIBLE);
            // Clears the add icon that a previous bind of this recycled cell may have set.
            holder.placeholder.setImageDrawable(null);
            Picasso.with(getContext()).load(avatar.pictureExtraLarge).into(holder.pictureLarge);
        }
        else {
            holder.pictureLarge.setVisibility(View.GONE);
            holder.placeholder.setImageResource(R.drawable.ic_add_black_36dp);
        }


        // Listeners are replaced on each bind so they capture this call's position and avatar, not
        // those of the item the recycled cell showed before.
        if (callback != null) {
            holder.pictureLarge.setOnClickListener(new View.OnClickListener() {
                @Override
                public
                void onClick(View v) {
                    callback.Click(position, avatar);
                }
            });

            holder.upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public
                void onClick(View v) {
                    // The picture view is handed over so the caller can put the uploaded image
                    // straight into this cell.
                    callback.Upload(position, finalHolder.pictureLarge);
                }
            });

            holder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public
                void onClick(View v) {
                    // The add icon is set before the callback runs, and the callback gets the
                    // picture and remove views so it can update the cell itself.
                    finalHolder.placeholder.setImageResource(R.drawable.ic_add_black_36dp);
                    callback.Remove(position, finalHolder.pictureLarge, finalHolder.remove, avatar);
                }
            });

            // Only the owner or an admin may toggle the remove button
            holder.pictureLarge.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public
                boolean onLongClick(View view) {

                    if (userID == myUserID || isAdmin) {

                        if (finalHolder.remove.getVisibility() == View.VISIBLE) {
                            finalHolder.remove.setVisibility(View.GONE);
                        }
                        else {
                            finalHolder.remove.setVisibility(View.VISIBLE);
                        }
                    }

                    // Returning true consumes the long press in every case, so no click follows,
                    // even when the viewer may not toggle the icon.
                    return true;
                }
            });
        }

        return convertView;
    }

    /**
     * Each method receives the tapped position, plus the views or avatar it needs to act on that
     * cell.
     */
    public static
    interface Callback {
        void Click(int position, Avatar avatar);
        void Upload(int position, ImageView pictureLarge);
        void Remove(int position, ImageView pictureLarge, ImageView remove, Avatar avatar);
    }

    /**
     * The lookups run once per inflated cell and are reused for every later bind of that view.
     */
    private
    static class ViewHolder {

        public GridViewItem userItem;
        public ImageView pictureLarge;
        public ImageView remove;
        public RelativeLayout upload;
        public ImageView placeholder;

        public
        ViewHolder(View view) {

            pictureLarge = (ImageView) view.findViewById(R.id.pictureLarge);
            remove = (ImageView) view.findViewById(R.id.remove);
            userItem = (GridViewItem) view.findViewById(R.id.userItem);
            upload = (RelativeLayout) view.findViewById(R.id.upload);
            placeholder = (ImageView) view.findViewById(R.id.placeholder);
        }
    }
}
