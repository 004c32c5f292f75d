/*
 * Lists incoming message requests in a RecyclerView, binding each Messages entry into a
 * message_request_item card. Each card shows the sender's name, the age followed by the localized
 * years string, and a picture taken from the avatar, the profile picture or a dummy drawable, in
 * that order. The constructor's list is kept by reference, so addAll appends to the caller's list.
 * A tap on a card sets that item's unread count to zero and passes the position and item to the
 * Callback.
 */
package com.quadavik.app.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.quadavik.app.R;
import com.quadavik.app.classes.Messages;
import com.quadavik.app.util.CircleTransform;
import com.quadavik.app.util.CustomTextView;
import com.quadavik.app.util.TextView_Hind;

import java.util.Collections;
import java.util.List;

public class MessagesRequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    float dpWidth;
    private String years;
    private LayoutInflater mInflater;
    private List<Messages> mData = Collections.emptyList();
    private Picasso mPicasso;
    private Callback mCallback;

    public
    MessagesRequestAdapter(Context context, List<Messages> messages, Callback callback) {
        mInflater = LayoutInflater.from(context);
        this.mData = messages;
        this.mContext = context;
        this.mCallback = callback;
        this.mPicasso = Picasso.with(context);

        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // Converts the screen width from pixels to dp; for example, 1080 px at density 3.0 gives
        // 360.
        dpWidth  = displayMetrics.widthPixels / displayMetrics.density;
        // Read once here so every bind appends the same localized text without another resource
        // lookup.
        years = context.getString(R.string.years);
    }

    /**
     * Appends to the shared list without notifying; the caller must notify the RecyclerView for
     * the new rows to appear.
     */
    public
    void addAll(List<Messages> messages) {
        mData.addAll(messages);
    }

    @Override
    public
    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.message_request_item, parent, false);

        return new Holder(view);
    }

    @Override
    public
    void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        int type = getItemViewType(position);

        final Messages messages = mData.get(position);
        Holder holder = (Holder) viewHolder;

        holder.fullname.setText(messages.viewname);

        CircleTransform transformation = new CircleTransform(mContext, true, 5, 0xFFFF0000, false, 0, 0, 0);


        if (messages.avatar != null) {
            Picasso.with(mContext).load(messages.avatar.pictureMedium).into(holder.pictureSmall);
        }
        else if (messages.profilePicture != null) {
            Picasso.with(mContext).load(messages.profilePicture).into(holder.pictureSmall);
        }
        else {
            Picasso.with(mContext).load(R.drawable.dummy_male).into(holder.pictureSmall);
        }

        // For age 27 the text is "27", a space, then the years string.
        holder.age.setText(String.valueOf(messages.age) + " " + years);

        if (mCallback != null) {

            holder.messageItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    messages.numberOfUnreadedMessages = 0;
                    // position is the value captured when this row was bound.
                    mCallback.Click(position, messages);

                }
            });
        }
    }

    /**
     * Counts the same list that addAll appends to.
     */
    @Override
    public
    int getItemCount() {
        return mData.size();
    }

    public Messages getItem(int position) {
        return mData.get(position);
    }

    public interface Callback {
        void Click(int position, Messages messages);
    }

    /**
     * Only fullname, pictureSmall, messageItem and age are looked up here; the other fields stay
     * null.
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

        public Holder(View view) {
            super(view);

            fullname = (TextView) view.findViewById(R.id.fullname);
            pictureSmall = (ImageView) view.findViewById(R.id.pictureSmall);
            messageItem = (CardView) view.findViewById(R.id.messageItem);
            age = (CustomTextView) view.findViewById(R.id.age);
        }
    }
}
