/*
 * Holds one profile picture's URLs and hashes at four sizes plus a sort value, and offers a guard
 * that checks whether the signed-in user has any picture before an action. exists returns true
 * when a picture exists or no user is loaded; otherwise it shows a modal offering an upload, sets
 * the modal's headline from the action type, and returns false so the caller can stop.
 */
package com.quadavik.app.classes;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import com.quadavik.app.R;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.util.CustomTextView;

import java.io.Serializable;

public class Avatar implements Serializable {
    public int ID;
    public String pictureSmall, pictureHashSmall;
    public String pictureMedium, pictureHashMedium;
    public String pictureLarge, pictureHashLarge;
    public String pictureExtraLarge, pictureHashExtraLarge;
    public int sort;

    public interface Callback {
        void Click(Dialog dialog);
    }

    /**
     * type must be non-null: "message" and "like" pick different headline strings, and any other
     * value keeps the layout's own headline. The callback runs only when the upload button is
     * tapped, never on close.
     */
    public static boolean exists(final Activity activity, final String type, final Callback callback) {
        if(MainActivity.user!=null && MainActivity.user.avatar.size()==0) {
            final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
            dialog.setContentView(R.layout.dialog_no_profile_picture);
            CustomTextView buttonUpload = (CustomTextView) dialog.findViewById(R.id.buttonUpload);
            buttonUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback receives the dialog while it is still open; it is dismissed
                    // right after.
                    callback.Click(dialog);
                    dialog.dismiss();
                }
            });
            ImageView close = (ImageView) dialog.findViewById(R.id.close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            CustomTextView headline = (CustomTextView) dialog.findViewById(R.id.headline);
            if(type.equals("message")){
                headline.setText(activity.getApplicationContext().getString(R.string.dialog_no_picture_headline_3));
            }else if(type.equals("like")){
                headline.setText(activity.getApplicationContext().getString(R.string.dialog_no_picture_headline_2));
            }
            dialog.show();
            return false;
        }
        return true;
    }

}
