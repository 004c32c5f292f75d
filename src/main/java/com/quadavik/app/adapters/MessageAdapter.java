/*
 * Shows a chat conversation as a list. Each message is bound into one of two layouts, chosen by
 * comparing its author with the userID given to the constructor. The holder remembers that author
 * for the recycling check. Bound text has its <br /> tags turned into line breaks and its web URLs
 * linkified. A long press copies the text to the clipboard using whichever clipboard API the
 * running Android version offers, then shows a toast. The small picture comes from the message's
 * avatar, else its profile picture URL, else a dummy drawable; tapping it reports the author to
 * the Callback when one is set.
 */
package com.quadavik.app.adapters;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.quadavik.app.R;
import com.quadavik.app.classes.Messages;
import com.quadavik.app.util.CustomTextView;
import com.quadavik.app.util.RoundedImageView;
import com.quadavik.app.util.TextView_Hind;

public class MessageAdapter extends ArrayAdapter<Messages> {

    Callback callback;
    /**
     * Set by every constructor. The copy-to-clipboard handler needs it.
     */
    Context context;
    /**
     * Compared with each message's authorUserID to pick the layout; the one-argument constructor
     * leaves it 0.
     */
    int userID;

    public
    MessageAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    public
    MessageAdapter(Context context, int userID) {
        super(context, 0);
        this.userID = userID;
        this.context = context;
    }

    public
    MessageAdapter(Context context, int userID, Callback callback) {
        super(context, 0);
        this.userID = userID;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public
    View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        final Messages messages = getItem(position);

        // A recycled view is only reused when it was inflated for the same author
        if (convertView == null || ((ViewHolder)convertView.getTag()).authorUserID != messages.authorUserID) {

            LayoutInflater inflater = LayoutInflater.from(getContext());

            // A message whose author equals userID gets message_item; any other author gets
            // message_item_own.
            if (userID == messages.authorUserID) {
                convertView = inflater.inflate(R.layout.message_item, parent, false);
            }
            else {
                convertView = inflater.inflate(R.layout.message_item_own, parent, false);
            }

            holder = new ViewHolder(convertView);
            // Stored so the reuse check can compare authors on the next bind. The check is by
            // author, not by layout: a view made for author 7 is not reused for author 9, even
            // when both use the same layout.
            holder.authorUserID = messages.authorUserID;

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // For example, "Hi<br />there" shows on two lines.
        holder.message.setText(messages.message.replaceAll("<br />","\n"));
        // Runs after setText because Linkify turns URLs in the text already in the view into
        // links.
        Linkify.addLinks(holder.message, Linkify.WEB_URLS);

        // The listener is replaced on every bind and reads the holder's current text, so it copies
        // what this row shows at the time of the press.
        holder.messageItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Below Honeycomb only android.text.ClipboardManager is available; from Honeycomb
                // on, the android.content version with a ClipData is used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(holder.message.getText());
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", holder.message.getText());
                    clipboard.setPrimaryClip(clip);
                }

                Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();

                return true;
            }
        });

        // timespan is shown as given, with no formatting.
        holder.date.setText(messages.timespan);

        if (callback != null) {

            holder.pictureSmall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.OnPictureClick(messages.authorUserID);
                }
            });
        }

        // Fallback order: the avatar's medium picture, then profilePicture, then the dummy
        // drawable.
        if (messages.avatar != null) {
            Picasso.with(getContext()).load(messages.avatar.pictureMedium).into(holder.pictureSmall);
        }
        else if (messages.profilePicture != null) {
            Picasso.with(getContext()).load(messages.profilePicture).into(holder.pictureSmall);
        }
        else {
            Picasso.with(getContext()).load(R.drawable.dummy_male).into(holder.pictureSmall);
        }

        return convertView;
    }

    public static
    interface Callback {
        void OnPictureClick(int userID);
    }

    /**
     * authorUserID is filled in by getView right after construction, not by this constructor.
     */
    private
    static class ViewHolder {

        public LinearLayout messageItem;
        public CustomTextView message;
        public TextView_Hind date;
        public RoundedImageView pictureSmall;
        public int authorUserID;

        public
        ViewHolder(View view) {

            message = (CustomTextView) view.findViewById(R.id.message);
            date = (TextView_Hind) view.findViewById(R.id.date);
            pictureSmall = (RoundedImageView) view.findViewById(R.id.pictureSmall);
            messageItem = (LinearLayout) view.findViewById(R.id.messageItem);
        }
    }
}
