/*
 * Backs a RecyclerView of conversations, with one messages_item card for each entry of the list
 * passed to the constructor. The adapter holds that list itself, not a copy, so remove and add
 * change the caller's list. Neither method notifies the RecyclerView, so the caller has to do
 * that. onBindViewHolder fills in the name, age, last message, time, online dot and unread badge,
 * and loads the avatar with the same avatar, profile picture and dummy fallback order. A tap on a
 * card clears the item's unread count and reports the card's current adapter position to the
 * Callback.
 */
package com.quadavik.app.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.quadavik.app.R;
import com.quadavik.app.classes.Messages;
import com.quadavik.app.util.CustomTextView;
import com.quadavik.app.util.RoundedImageView;
import com.quadavik.app.util.TextView_Hind;

import java.util.Collections;
import java.util.List;

public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context mContext;
    private LayoutInflater mInflater;
    private List<Messages> mData = Collections.emptyList();
    Callback callback;

    public
    MessagesAdapter(Context context, Callback callback, List<Messages> messages) {
        mInflater = LayoutInflater.from(context);
        this.mData = messages;
        this.callback = callback;
        this.mContext = context;
    }

    /**
     * Returns the same value as getItemCount.
     */
    public
    int getCount() {
        return mData.size();
    }

    /**
     * Removes the first element equal to the argument, as List.remove(Object) does; no notify call
     * follows.
     */
    public
    void remove(Messages messages) {
        mData.remove(messages);
    }

    /**
     * Inserts at position and shifts later items up by one; position must lie between 0 and the
     * current size, or the list throws IndexOutOfBoundsException.
     */
    public
    void add(int position, Messages messages) {
        mData.add(position, messages);
    }

    @Override
    public
    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every view type uses this one layout.
        View view = mInflater.inflate(R.layout.messages_item, parent, false);

        return new Holder(view);
    }

    @Override
    public
    void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        final Messages messages = getItem(position);
        // The cast holds because onCreateViewHolder only ever creates Holder instances.
        final MessagesAdapter.Holder holder = (MessagesAdapter.Holder) viewHolder;

        holder.message.setText(messages.message);
        holder.fullname.setText(messages.viewname);
        // Age is converted to text because setText with an int would be taken as a resource id.
        holder.age.setText(String.valueOf(messages.age));
        holder.date.setText(messages.timespan);

        if (messages.avatar != null) {
            Picasso.with(mContext).load(messages.avatar.pictureMedium).into(holder.pictureSmall);
        }
        else if (messages.profilePicture != null) {
            Picasso.with(mContext).load(messages.profilePicture).into(holder.pictureSmall);
        }
        else {
            Picasso.with(mContext).load(R.drawable.dummy_male).into(holder.pictureSmall);
        }

        holder.online.setImageResource(messages.online == true ? R.drawable.circle_online : R.drawable.circle_offline);

        // Zero or a negative count hides the badge; a count of 3 shows "3".
        if (messages.numberOfUnreadedMessages <= 0) {
            holder.numberOfUnreadedMessages.setVisibility(View.GONE);
        }
        else {
            holder.numberOfUnreadedMessages.setVisibility(View.VISIBLE);
            holder.numberOfUnreadedMessages.setText(String.valueOf(messages.numberOfUnreadedMessages));
        }

        if (callback != null) {

            holder.messageItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clears the count on the model only; the badge stays visible until this row
                    // is bound again.
                    messages.numberOfUnreadedMessages = 0;
                    // The row's current position, which may have moved since it was bound.
                    callback.Click(holder.getAdapterPosition(), messages);

                }
            });
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list, as List.get does.
     */
    public
    Messages getItem(int position) {
        return mData.get(position);
    }

    @Override
    public
    int getItemCount() {
        return mData.size();
    }

    public static
    interface Callback {
        void Click(int position, Messages messages);
    }

    private
    static class ViewHolder {

        public CardView messageItem;
        public CustomTextView date;
        public TextView_Hind message;
        public TextView fullname;
        public RoundedImageView pictureSmall;
        public ImageView online;
        public ImageView status;
        public CustomTextView numberOfUnreadedMessages;

        public
        ViewHolder(View view) {

            message = (TextView_Hind) view.findViewById(R.id.message);
            date = (CustomTextView) view.findViewById(R.id.date);
            fullname = (TextView) view.findViewById(R.id.fullname);

            pictureSmall = (RoundedImageView) view.findViewById(R.id.pictureSmall);
            messageItem = (CardView) view.findViewById(R.id.messageItem);
            online = (ImageView) view.findViewById(R.id.online);

            numberOfUnreadedMessages = (CustomTextView) view.findViewById(R.id.numberOfUnreadedMessages);
        }
    }

    /**
     * As an inner class, each Holder keeps a reference to its adapter; it finds the card's views
     * once, when onCreateViewHolder inflates it.
     */
    public class Holder extends RecyclerView.ViewHolder {

        public ImageView pictureSmall;
        public ImageView status;
        public ImageView online;
        public CardView messageItem;
        public CustomTextView date;
        public CustomTextView age;
        public TextView_Hind message;
        public TextView fullname;
        public CustomTextView numberOfUnreadedMessages;

        public
        Holder(View view) {
            super(view);

            message = (TextView_Hind) view.findViewById(R.id.message);
            date = (CustomTextView) view.findViewById(R.id.date);
            fullname = (TextView) view.findViewById(R.id.fullname);

            pictureSmall = (ImageView) view.findViewById(R.id.pictureSmall);
            messageItem = (CardView) view.findViewById(R.id.messageItem);
            online = (ImageView) view.findViewById(R.id.online);
            age = (CustomTextView) view.findViewById(R.id.age);

            numberOfUnreadedMessages = (CustomTextView) view.findViewById(R.id.numberOfUnreadedMessages);
        }
    }
}
