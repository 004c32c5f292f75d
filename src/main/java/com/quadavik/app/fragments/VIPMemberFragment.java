/*
 * Presents the VIP subscription offer inside an UpgradeActivity. onCreateView inflates the layout
 * and loads the background with Picasso. It wires the button to the host's subscriptionFlow for
 * one fixed product id. It also registers a refresh listener with the host, so each Inventory the
 * host delivers reaches updateUI, which fills the price label. updateUI needs the context and
 * price fields that onCreateView sets, and the host must be an UpgradeActivity or the casts throw
 * ClassCastException.
 */
package com.quadavik.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.quadavik.app.R;
import com.quadavik.app.activities.UpgradeActivity;
import com.quadavik.app.util.CustomTextView;

import util.Inventory;

public class VIPMemberFragment extends Fragment {
    Context context;
    Activity activity;
    /**
     * The same id starts the purchase and looks up its price in the Inventory.
     */
    String two_unlimited = "two_premium_abo";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    CustomTextView price;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        activity = getActivity();
        context = getContext();

        View rootView = inflater.inflate(R.layout.fragment_vip_member, container, false);

        ImageView background = (ImageView) rootView.findViewById(R.id.background);

        Picasso.with(context).load(R.drawable.vip).into(background);

        final UpgradeActivity upgradeActivity = (UpgradeActivity) getActivity();

        price = (CustomTextView) rootView.findViewById(R.id.price);
        CustomTextView start = (CustomTextView) rootView.findViewById(R.id.button);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (upgradeActivity != null)
                    upgradeActivity.subscriptionFlow(two_unlimited);
            }
        });

        ((UpgradeActivity) getActivity()).setFragmentRefreshListener2(new UpgradeActivity.FragmentRefreshListener() {
            @Override
            public void onRefresh(Inventory inventory) {
                updateUI(inventory);
            }
        });
        return rootView;
    }

    public void updateUI(Inventory inventory) {
        // With no inventory, or no details for this id, the label keeps its previous text.
        if (inventory != null && inventory.getSkuDetails(two_unlimited) != null) {
            // Trims the store price for display: "19,00 €" loses ",00" and then all whitespace,
            // giving "19€", which then fills the vip_price string.
            String sPrice = inventory.getSkuDetails(two_unlimited).getPrice().replace(",00", "").replaceAll("\\s+", "");
            price.setText(context.getString(R.string.vip_price, String.valueOf(sPrice)));
        }
    }

    public static VIPMemberFragment newInstance(boolean unlimited) {
        VIPMemberFragment fragment = new VIPMemberFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
}
