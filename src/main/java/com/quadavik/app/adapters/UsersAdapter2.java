/*
 * Shows a grid or list of User tiles in a RecyclerView and, for non-premium users, puts a Facebook
 * native ad row after every ten users. getItemCount, getItemViewType and dataPosition share one
 * rule: every row whose position plus one is a multiple of 11 is an ad, and the others map back to
 * an index in mData. onBindViewHolder fills user tiles with Picasso and takes ad rows from the
 * NativeAdsManager, caching each ad in mAdItems by its slot number. Premium status is read from
 * Functions on every call, so all three methods see the same layout at any moment.
 */
package com.quadavik.app.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.squareup.picasso.Picasso;
import com.quadavik.app.R;
import com.quadavik.app.classes.User;
import com.quadavik.app.util.CustomTextView;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.GridViewItem;
import com.quadavik.app.util.TextView_Hind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class UsersAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes used by getItemViewType and switched on in onCreateViewHolder; they must
     * stay distinct so each row gets its own holder class.
     */
    private static final int AD_AMAZON_VIEW = 2;
    private static final int AD_FACEBOOK_VIEW = 3;
    private static final int AD_APPNEXT_VIEW = 4;
    /**
     * Integer-keyed flag maps; the constructor creates these four as empty maps, and facebookAds
     * is not assigned in the shown code.
     */
    HashMap<Integer, Boolean> adLoadingFacebook;
    HashMap<Integer, Boolean> adLoadingAppNext;
    HashMap<Integer, Boolean> adLoadedFacebook;
    HashMap<Integer, Boolean> adLoadedAppNext;
    HashMap<Integer, NativeAd> facebookAds;
    private static final int AD_VIEW = 1;
    private static final int ITEM_VIEW = 0;
    /**
     * Holds users only, with no entries for ad rows; the constructor replaces this empty default
     * with the caller's list.
     */
    private List<User> mData = Collections.emptyList();
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    HashMap<Integer, NativeExpressAdView> nativeExpressAdViewMap = new HashMap<>();
    private Context mContext;
    public String facebookPlacementId = "YOUR_FACEBOOK_PLACEMENT_ID";
    private Picasso picasso;
    private NativeAdsManager mAds;
    float dpWidth;


    /**
     * The list passed in is kept, not copied, so addAll and the caller share the same list object.
     */
    public UsersAdapter2(Context context, List<User> data, NativeAdsManager manager, ItemClickListener clickListener) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.mContext = context;
        this.mClickListener = clickListener;
        this.mAds = manager;
        this.picasso = Picasso.with(context);
        this.adLoadedFacebook = new HashMap<>();
        this.adLoadingFacebook = new HashMap<>();
        this.adLoadedAppNext = new HashMap<>();
        this.adLoadingAppNext = new HashMap<>();

        this.mAdItems = new ArrayList<>();

        // Screen width in dp, for example 1080 pixels at density 3.0 gives 360.
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        dpWidth = displayMetrics.widthPixels / displayMetrics.density;

    }

    /**
     * Appends to the shared list, so the list given to the constructor must be modifiable; nothing
     * here tells the RecyclerView that rows changed.
     */
    public void addAll(List<User> users) {
        mData.addAll(users);
    }

    // non-premium users get a Facebook ad at three fixed slots in every block of 33 items
    @Override
    public int getItemViewType(int position) {
        // Read on every call, so a change in premium status changes the layout on the next bind.
        boolean premiumUser = Functions.getPremiumUser(mContext);

        // The pattern repeats every 33 positions: ads go at 10, 21, 32, then 43, 54, 65 and so on.
        // These are list positions between the users, and dataPosition skips them, so every User
        // is shown.
        int positionInBlock = position % 33;

        // The three slots are the positions where position plus one is a multiple of 11, the same
        // rule that dataPosition and the ad slot index in onBindViewHolder use.
        if (positionInBlock == 10 && !premiumUser) {
            return AD_FACEBOOK_VIEW;
        }if (positionInBlock == 21 && !premiumUser) {
            return AD_FACEBOOK_VIEW;
        }if (positionInBlock == 32 && !premiumUser) {
            return AD_FACEBOOK_VIEW;
        }
        // Premium users always end up here, so every row is a user tile.
        return ITEM_VIEW;
    }


    // inflates the row layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case ITEM_VIEW:
                view = mInflater.inflate(R.layout.users_item, parent, false);
                return new Holder(view);
            case AD_FACEBOOK_VIEW:
                view = mInflater.inflate(R.layout.ads_item_facebook, parent, false);
                return new HolderAdsFacebook(view);
            case AD_AMAZON_VIEW:
                view = mInflater.inflate(R.layout.amazon_ad_container, parent, false);
                return new AmazonAdViewHolder(view);
            case AD_APPNEXT_VIEW:
                view = mInflater.inflate(R.layout.ads_item_appnext, parent, false);
                return new HolderAdsAppNext(view);

            // Any other code, including the unused AD_VIEW, gets the Amazon container.
            default:
                return new AmazonAdViewHolder(mInflater.inflate(R.layout.amazon_ad_container, parent, false));
        }
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The type is computed again from the position instead of being read from the holder; this
        // gives the same answer because it uses the same inputs as when the holder was created.
        int viewType = getItemViewType(position);

        switch (viewType) {
            case ITEM_VIEW:
                // The instanceof test also fails for a null entry, so a null user leaves the tile
                // as it was.
                if (mData.get(dataPosition(position)) instanceof User) {
                    Holder userHolder = (Holder) holder;
                    User user = mData.get(dataPosition(position));
                    if (userHolder != null && user != null) {
                        // A tile unlocked before carries a listener for the unlocked user; a
                        // reused tile gets its own back.
                        userHolder.itemView.setOnClickListener(userHolder);

                        // The distance is cut to a whole number and raised to at least 5, so 2.7
                        // shows as "5km" and 12.9 as "12km".
                        int distance = (int) user.distance;
                        distance = distance <= 5 ? 5 : distance;

                        String cityString = "";
                        // A city is added in parentheses only when it is non-null, not the text
                        // "null" and not empty, giving for example "12km (Paris)".
                        if (user.city != null && !user.city.equals("null") && user.city != "" && user.city.length() > 0) {
                            cityString = " (" + user.city + ")";
                        }

                        // The name and age area is shown only for unlocked users.
                        userHolder.nameContainer.setVisibility(user.unlocked ? View.VISIBLE : View.GONE);
                        userHolder.fullname.setText(user.fullname + ", " + user.age);
                        userHolder.city.setText(String.valueOf(distance) + "km" + cityString);

                        //Load pic
                        if (user.avatar.size() > 0) {
                            // Locked users get the small hashed picture and unlocked users the
                            // extra-large one, both from the first avatar.
                            this.picasso.load(!user.unlocked ? user.avatar.get(0).pictureHashSmall : user.avatar.get(0).pictureExtraLarge).into(userHolder.pictureLarge);
                        } else {
                            // Without any avatar a placeholder is chosen by gender: 1 gives the
                            // female drawing and any other value the male one.
                            Picasso.with(mContext).load(user.gender == 1 ? R.drawable.dummy_female : R.drawable.dummy_male).into(userHolder.pictureLarge);
                        }
                        userHolder.online.setImageResource(user.online ? R.drawable.circle_online : R.drawable.circle_offline);
                        userHolder.isnew.setVisibility(user.isnew ? View.VISIBLE : View.GONE);
                    }
                }
                break;
            case AD_FACEBOOK_VIEW:
                // Without a manager the ad row is left as inflated.
                if (mAds != null) {
                    com.facebook.ads.NativeAd adItem;
                    // An ad is reused when the list already holds one for this ad slot; for example,
                    // position 21, the second slot, needs at least two. Otherwise the manager's next
                    // ad is appended. The index is the number of the ad slot.
                    if (mAdItems.size() > (position + 1) / 11 - 1) {
                        adItem = mAdItems.get((position + 1) / 11 - 1);
                    } else {
                        adItem = mAds.nextNativeAd();
                        mAdItems.add(adItem);
                    }

                    HolderAdsFacebook holderAds = (HolderAdsFacebook) holder;
                    // When no ad is at hand the row keeps its inflated content.
                    if (adItem != null && holderAds != null) {
                        //Fill and show ad
                        holderAds.native_ad_unit.setVisibility(View.VISIBLE);
                        holderAds.native_ad_title.setText(adItem.getAdvertiserName());
                        holderAds.native_ad_social_context.setText(adItem.getAdSocialContext());
                        holderAds.native_ad_body.setText(adItem.getAdBodyText());
                        holderAds.native_ad_call_to_action.setText(adItem.getAdCallToAction());

                        adItem.getAdIcon();

                        //Viewgroup for adchoices
                        AdChoicesView adChoicesView = new AdChoicesView(mContext, adItem, true);
                        // Recycled ad rows already hold an AdChoices view, so the container is
                        // cleared first to keep only one.
                        holderAds.ad_choices_container.removeAllViews();
                        holderAds.ad_choices_container.addView(adChoicesView);

                        // Views that react to clicks on the ad
                        List<View> clickableViews = new ArrayList<>();
                        clickableViews.add(holderAds.native_ad_call_to_action);
                        clickableViews.add(holderAds.nativ_ad_mediaview);
                        // The Facebook SDK gets the whole row, the media view and the icon view,
                        // and only the call-to-action button and the media view respond to clicks.
                        adItem.registerViewForInteraction(holderAds.itemView, holderAds.nativ_ad_mediaview, holderAds.native_ad_icon, clickableViews);

                        // With start 0 and duration 0 the row jumps straight to the end height, 0
                        // + 360dp converted to pixels.
                        ResizeAnimation resizeAnimation = new ResizeAnimation(holderAds.itemView, Functions.dpToPx(360, mContext), 0);
                        resizeAnimation.setDuration(0);
                        holderAds.itemView.startAnimation(resizeAnimation);
                    }
                }

                break;
            default:
                break;
        }

    }

    /**
     * Animates a view's height by writing its layout params on each frame.
     */
    public class ResizeAnimation extends Animation {
        final int targetHeight;
        int startHeight;
        View view;

        public ResizeAnimation(View view, int targetHeight, int startHeight) {
            this.view = view;
            this.targetHeight = targetHeight;
            this.startHeight = startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The second value is an amount added to the start, not a final height: start 100 and
            // target 200 end at 300 pixels.
            int newHeight = (int) (startHeight + targetHeight * interpolatedTime);
            view.getLayoutParams().height = newHeight;
            // Changing the layout params alone does not resize the view; requestLayout makes the
            // new height take effect.
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the animation framework that this animation changes the view's bounds and not
            // only how it is drawn.
            return true;
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Without premium an ad row follows every ten users, so 11 users give 12 rows.
        return Functions.getPremiumUser(mContext) ? mData.size() : mData.size() + mData.size() / 10;
    }

    // The index in mData of the user shown at a list position: the ad rows before it are skipped.
    private int dataPosition(int position) {
        // Subtracts one for each ad row up to and including this position: 11 gives 11 - 12/11 =
        // 10, and 22 gives 22 - 23/11 = 20.
        return Functions.getPremiumUser(mContext) ? position : position - (position + 1) / 11;
    }


    // stores and recycles views as they are scrolled off screen
    private class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView_Hind fullname;
        public TextView_Hind city;
        public ImageView pictureLarge;
        public GridViewItem userItem;
        public ImageView online;
        public CustomTextView isnew;
        public LinearLayout nameContainer;

        /**
         * Looks up the tile's child views once, so binding does not search the layout again.
         */
        public Holder(View itemView) {
            super(itemView);
            fullname = (TextView_Hind) itemView.findViewById(R.id.fullname);
            city = (TextView_Hind) itemView.findViewById(R.id.city);
            pictureLarge = (ImageView) itemView.findViewById(R.id.pictureLarge);
            online = (ImageView) itemView.findViewById(R.id.online);
            userItem = (GridViewItem) itemView.findViewById(R.id.userItem);
            isnew = (CustomTextView) itemView.findViewById(R.id.isnew);
            nameContainer = (LinearLayout) itemView.findViewById(R.id.nameContainer);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) {
                // The row position is mapped through dataPosition, so the listener gets the
                // matching User even though ad rows are counted in the position; the picture and
                // name views are passed along with it.
                mClickListener.onItemClick(view, getAdapterPosition(), pictureLarge, mData.get(dataPosition(getAdapterPosition())), nameContainer);
            }
        }
    }

    /**
     * Holds the views of a Facebook ad row; both an ImageView and a MediaView are looked up, and
     * only the MediaView is given to the ad SDK when binding.
     */
    private class HolderAdsFacebook extends RecyclerView.ViewHolder {
        public LinearLayout native_ad_unit;
        public LinearLayout ad_choices_container;

        public TextView native_ad_title;
        public TextView native_ad_social_context;
        public TextView native_ad_body;
        public ImageView native_ad_icon;
        public ImageView native_ad_media;
        public Button native_ad_call_to_action;
        public MediaView nativ_ad_mediaview;
        boolean loaded;

        public HolderAdsFacebook(View itemView) {
            super(itemView);
            native_ad_unit = (LinearLayout) itemView.findViewById(R.id.native_ad_unit);
            native_ad_title = (TextView) itemView.findViewById(R.id.native_ad_title);
            native_ad_body = (TextView) itemView.findViewById(R.id.native_ad_body);
            native_ad_icon = (ImageView) itemView.findViewById(R.id.native_ad_icon);
            native_ad_media = (ImageView) itemView.findViewById(R.id.native_ad_media);
            native_ad_social_context = (TextView) itemView.findViewById(R.id.native_ad_social_context);
            native_ad_call_to_action = (Button) itemView.findViewById(R.id.native_ad_call_to_action);
            ad_choices_container = (LinearLayout) itemView.findViewById(R.id.ad_choices_container);
            nativ_ad_mediaview = (MediaView) itemView.findViewById(R.id.native_ad_mediaview);
            this.loaded = false;
        }
    }

    /**
     * Created for AD_APPNEXT_VIEW with the same view ids except the MediaView; onBindViewHolder
     * reaches its default case for this type and leaves the row as inflated.
     */
    public class HolderAdsAppNext extends RecyclerView.ViewHolder {
        public LinearLayout native_ad_unit;
        public LinearLayout ad_choices_container;

        public TextView native_ad_title;
        public TextView native_ad_social_context;
        public TextView native_ad_body;
        public ImageView native_ad_icon;
        public ImageView native_ad_media;
        public Button native_ad_call_to_action;
        boolean loaded;

        public HolderAdsAppNext(View itemView) {
            super(itemView);
            native_ad_unit = (LinearLayout) itemView.findViewById(R.id.native_ad_unit);
            native_ad_title = (TextView) itemView.findViewById(R.id.native_ad_title);
            native_ad_body = (TextView) itemView.findViewById(R.id.native_ad_body);
            native_ad_icon = (ImageView) itemView.findViewById(R.id.native_ad_icon);
            native_ad_media = (ImageView) itemView.findViewById(R.id.native_ad_media);
            native_ad_social_context = (TextView) itemView.findViewById(R.id.native_ad_social_context);
            native_ad_call_to_action = (Button) itemView.findViewById(R.id.native_ad_call_to_action);
            ad_choices_container = (LinearLayout) itemView.findViewById(R.id.ad_choices_container);
            this.loaded = false;
        }
    }

    // holder for an app install ad
    public class AdViewHolder extends RecyclerView.ViewHolder {

        /**
         * The card and app install ad views are looked up from the adCardView layout ids when the
         * holder is built.
         */
        CardView mAdParentView;

        NativeAppInstallAdView mNativeAppInstallAdView;

        ImageView mAdImage;
        ImageView mAdIcon;
        TextView mAdHeadline;
        TextView mAdBody;

        Button mAdButton;

        public AdViewHolder(View itemView) {
            super(itemView);
            mAdParentView = (CardView) itemView.findViewById(R.id.adCardView);
            mNativeAppInstallAdView =
                    (NativeAppInstallAdView) itemView.findViewById(R.id.nativeAppInstallAdView);

            mAdImage = (ImageView) itemView.findViewById(R.id.appinstall_image);
            mAdIcon = (ImageView) itemView.findViewById(R.id.appinstall_app_icon);
            mAdHeadline = (TextView) itemView.findViewById(R.id.appinstall_headline);
            mAdBody = (TextView) itemView.findViewById(R.id.appinstall_body);
            mAdButton = (Button) itemView.findViewById(R.id.appinstall_call_to_action);

        }
    }

    /**
     * Holds no view references; its only state is a loaded flag that starts false.
     */
    public class NativeExpressAdViewHolder extends RecyclerView.ViewHolder {
        boolean loaded = false;


        NativeExpressAdViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Used both for AD_AMAZON_VIEW and for any unknown view type; it keeps the AdLayout found by
     * the adview id.
     */
    public class AmazonAdViewHolder extends RecyclerView.ViewHolder {
        boolean loaded = false;
        AdLayout adLayout;


        AmazonAdViewHolder(View view) {
            super(view);
            adLayout = (AdLayout) view.findViewById(R.id.adview);
        }

    }

    /**
     * The position given counts ad rows, while the User has already been mapped to its index in
     * mData.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position, ImageView pictureLarge, User singleUser, LinearLayout nameContainer);
    }

    /**
     * Facebook ads in slot order, where index 0 is the ad at position 10, index 1 at position 21
     * and so on; it starts empty and grows as onBindViewHolder takes ads from the manager, so
     * scrolling back shows the same ad again.
     */
    private List<com.facebook.ads.NativeAd> mAdItems;

    /**
     * Holder reads mClickListener when a click happens, so a new listener also applies to rows
     * already on screen.
     */
    public void setClickListener(ItemClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    // convenience method for getting data at click position
    public Object getItem(int position) {
        // With an ad row's position this returns the user just before the ad: position 10 gives 10
        // - 11/11 = 9.
        return mData.get(dataPosition(position));
    }

    /**
     * A plain holder with a loaded flag and no view lookups.
     */
    public class NativeContentAdViewHolder extends RecyclerView.ViewHolder {

        boolean loaded = false;

        NativeContentAdViewHolder(View view) {
            super(view);
        }
    }

    /**
     * A holder that only wraps the given view and keeps no state of its own.
     */
    public class HolderAds extends RecyclerView.ViewHolder {

        public HolderAds(View view) {
            super(view);
        }

    }
}
