/*
 * Shows five in-app purchase options and fills their price, credit-count, price-per-100-credits
 * and discount labels from a billing Inventory. onCreateView binds the views and registers with
 * the host UpgradeActivity, so each inventory refresh calls updateUI. It also wires each option's
 * tap to the activity's purchase or subscription flow. updateUI cleans the store price strings,
 * parses them with getPrice, and compares each pack's per-credit price with that of the 500-credit
 * pack. The host must be an UpgradeActivity, because getActivity() is cast to it without a check.
 */
package com.quadavik.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadavik.app.R;
import com.quadavik.app.activities.UpgradeActivity;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.Currency;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.Inventory;

public class BuyCreditsFragment extends Fragment
{

    /**
     * Store product ids, passed to the host's billing calls and looked up in the Inventory;
     * two_premium_abo is the only one sent to the subscription flow.
     */
    String
            two_500_credits = "two_500_credits",
            two_1000_credits = "two_1000_credits",
            two_2000_credits = "two_2000_credits",
            two_2500_credits = "two_2500_credits",
            two_3000_credits = "two_3000_credits",
            two_5000_credits = "two_5000_credits",
            two_premium_abo = "two_premium_abo";

    /**
     * One line per option showing the price of 100 credits; the fifth gets a fixed teaser string
     * instead.
     */
    TextView
            baseCreditsTest,
            baseCreditsTest2,
            baseCreditsTest3,
            baseCreditsTest4,
            baseCreditsTest5;

    /**
     * Store price per option, shown after ",00" and all whitespace are removed from it.
     */
    TextView
            textViewPriceOption1,
            textViewPriceOption2,
            textViewPriceOption3,
            textViewPriceOption4,
            textViewPriceOption5;

    /**
     * Credit count for each option, taken from the first word of the product title; the fifth
     * shows a fixed label.
     */
    TextView
            textViewCreditsOption1,
            textViewCreditsOption2,
            textViewCreditsOption3,
            textViewCreditsOption4,
            textViewCreditsOption5;

    /**
     * Options 1 to 3 receive the discounts of the 1000, 2000 and 5000 packs relative to the 500
     * pack, and textViewDealOption5 gets a fixed string.
     */
    TextView
            textViewDealOption1,
            textViewDealOption2,
            textViewDealOption3,
            textViewDealOption5;

    /**
     * Captured in onCreateView; the refresh listener passes this context on to updateUI.
     */
    Activity activity;
    Context context;
    Fragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();
        context = getContext();
        fragment = this;

        View view = inflater.inflate(R.layout.fragment_buy_credits, container, false);

        textViewPriceOption1 = (TextView) view.findViewById(R.id.textViewPriceOption1);
        textViewPriceOption2 = (TextView) view.findViewById(R.id.textViewPriceOption2);
        textViewPriceOption3 = (TextView) view.findViewById(R.id.textViewPriceOption3);
        textViewPriceOption4 = (TextView) view.findViewById(R.id.textViewPriceOption4);
        textViewPriceOption5 = (TextView) view.findViewById(R.id.textViewPriceOption5);

        textViewCreditsOption1 = (TextView) view.findViewById(R.id.textViewCreditsOption1);
        textViewCreditsOption2 = (TextView) view.findViewById(R.id.textViewCreditsOption2);
        textViewCreditsOption3 = (TextView) view.findViewById(R.id.textViewCreditsOption3);
        textViewCreditsOption4 = (TextView) view.findViewById(R.id.textViewCreditsOption4);
        textViewCreditsOption5 = (TextView) view.findViewById(R.id.textViewCreditsOption5);

        textViewDealOption1 = (TextView) view.findViewById(R.id.textViewDealOption1);
        textViewDealOption2 = (TextView) view.findViewById(R.id.textViewDealOption2);
        textViewDealOption3 = (TextView) view.findViewById(R.id.textViewDealOption3);
        textViewDealOption5 = (TextView) view.findViewById(R.id.textViewDealOption5);

        baseCreditsTest = (TextView) view.findViewById(R.id.baseCreditsTest);
        baseCreditsTest2 = (TextView) view.findViewById(R.id.baseCreditsTest2);
        baseCreditsTest3 = (TextView) view.findViewById(R.id.baseCreditsTest3);
        baseCreditsTest4 = (TextView) view.findViewById(R.id.baseCreditsTest4);
        baseCreditsTest5 = (TextView) view.findViewById(R.id.baseCreditsTest5);

        ((UpgradeActivity) getActivity()).setFragmentRefreshListener(new UpgradeActivity.FragmentRefreshListener() {
            @Override
            public void onRefresh(Inventory inv) {
                // Each inventory refresh from the host redraws all labels with the context
                // captured when the view was created.
                BuyCreditsFragment.this.updateUI(inv, context);
            }
        });

        LinearLayout buy500Option = (LinearLayout) view.findViewById(R.id.linearLayoutBuyCreditsOption1);

        buy500Option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {

                // getActivity() returns null once the fragment is detached, so a tap at that point
                // does nothing.
                UpgradeActivity parentActivity = (UpgradeActivity) getActivity();
                if (parentActivity!=null)
                {
                    parentActivity.purchaseFlow(two_500_credits);
                }
            }
        });

        LinearLayout buy1000Option = (LinearLayout) view.findViewById(R.id.linearLayoutBuyCreditsOption2);

        buy1000Option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {

                UpgradeActivity parentActivity = (UpgradeActivity) getActivity();
                if (parentActivity!=null)
                {
                    parentActivity.purchaseFlow(two_1000_credits);
                }
            }
        });

        LinearLayout buy2000Option = (LinearLayout) view.findViewById(R.id.linearLayoutBuyCreditsOption3);

        buy2000Option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {

                UpgradeActivity parentActivity = (UpgradeActivity) getActivity();
                if (parentActivity!=null)
                {
                    parentActivity.purchaseFlow(two_2000_credits);
                }
            }
        });

        // The fourth option layout buys the 5000-credit pack.
        LinearLayout buy5000Option = (LinearLayout) view.findViewById(R.id.linearLayoutBuyCreditsOption4);

        buy5000Option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {

                UpgradeActivity parentActivity = (UpgradeActivity) getActivity();
                if (parentActivity!=null)
                {
                    parentActivity.purchaseFlow(two_5000_credits);
                }
            }
        });

        LinearLayout buyPremiumOption = (LinearLayout) view.findViewById(R.id.linearLayoutBuyCreditsOption5);

        buyPremiumOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {

                UpgradeActivity parentActivity = (UpgradeActivity) getActivity();
                if (parentActivity!=null)
                {
                    // The premium option starts a subscription rather than a one-time purchase.
                    parentActivity.subscriptionFlow(two_premium_abo);
                }
            }
        });

        return view;
    }

    /**
     * Rounds half up to the given number of decimal places: it scales by 10^places, rounds to a
     * long and divides back. For example, round(3.14159, 2) scales to 314.159, rounds to 314 and
     * returns 3.14. A negative places value is rejected.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // For places above 18 the power is larger than the long range, and the cast clamps it to
        // Long.MAX_VALUE.
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Does nothing until the inventory holds details for all five displayed products, so a partial
     * inventory leaves the previous text in place. Each price string is cleaned and parsed with
     * getPrice, then divided by the credit count from the product title. The result is compared
     * with the 500 pack's per-credit price to give a discount.
     */
    public void updateUI(Inventory inv, Context context)
    {
        if (inv.getSkuDetails(two_500_credits) == null || inv.getSkuDetails(two_1000_credits) == null || inv.getSkuDetails(two_2000_credits) == null || inv.getSkuDetails(two_5000_credits) == null || inv.getSkuDetails(two_premium_abo) == null) return;
        // Cleaning example: a price "5,00 €" loses ",00" and its whitespace and becomes "5€",
        // which is also the text option 1 displays.
        String price500 = inv.getSkuDetails(two_500_credits).getPrice().replace(",00","").replaceAll("\\s+","");
        double price500Double = getPrice(price500);
        // The currency symbol is whatever remains after digits, dots and commas are removed, so
        // "4,99€" yields "€". All four per-100 labels reuse this one symbol.
        String currencySymbol = price500.replaceAll("[\\d.,]","");
        // The credit count is the title's first space-separated word, so a title like "500
        // Credits" gives "500". A non-numeric first word makes Double.parseDouble throw
        // NumberFormatException.
        String credits500 = inv.getSkuDetails(two_500_credits).getTitle().toString().split(" ")[0];

        DecimalFormat df = new DecimalFormat("#.##");
        // CEILING with the pattern #.## rounds per-100 prices up to at most two decimals and drops
        // trailing zeros.
        df.setRoundingMode(RoundingMode.CEILING);
        // Per-credit price of the 500 pack, which is the base for every discount computed below.
        double basePrice = price500Double/Double.parseDouble(credits500);


        String price1000 = inv.getSkuDetails(two_1000_credits).getPrice().replace(",00","").replaceAll("\\s+","");
        String credits1000 = inv.getSkuDetails(two_1000_credits).getTitle().toString().split(" ")[0];
        double double1000 = getPrice(price1000)/Double.parseDouble(credits1000);


        String price2000 = inv.getSkuDetails(two_2000_credits).getPrice().replace(",00","").replaceAll("\\s+","");
        String credits2000 = inv.getSkuDetails(two_2000_credits).getTitle().toString().split(" ")[0];
        double double2000 = getPrice(price2000)/Double.parseDouble(credits2000);


        String price5000 = inv.getSkuDetails(two_5000_credits).getPrice().replace(",00","").replaceAll("\\s+","");
        String credits5000 = inv.getSkuDetails(two_5000_credits).getTitle().toString().split(" ")[0];
        double double5000 = getPrice(price5000)/Double.parseDouble(credits5000);


        String pricePremium = inv.getSkuDetails(two_premium_abo).getPrice().replace(",00","").replaceAll("\\s+","");

        String creditsTranslation = context.getString(R.string.credits);

        // Worked example: 4.99 for 500 credits is 0.00998 per credit, or 0.998 per 100. CEILING
        // formats that as "1", giving "1€ / 100 " followed by the translated word for credits.
        baseCreditsTest.setText(
                df.format((getPrice(price500)/Double.parseDouble(credits500))*100D)+currencySymbol+" / "+100+" "+creditsTranslation
        );
        baseCreditsTest2.setText(
                df.format((getPrice(price1000)/Double.parseDouble(credits1000))*100D)+currencySymbol+" / "+100+" "+creditsTranslation
        );
        baseCreditsTest3.setText(
                df.format((getPrice(price2000)/Double.parseDouble(credits2000))*100D)+currencySymbol+" / "+100+" "+creditsTranslation
        );
        baseCreditsTest4.setText(
                df.format((getPrice(price5000)/Double.parseDouble(credits5000))*100D)+currencySymbol+" / "+100+" "+creditsTranslation
        );
        baseCreditsTest5.setText(
                context.getString(R.string.price_performance_winner_teaser)
        );


        textViewPriceOption1.setText(price500);
        textViewPriceOption2.setText(price1000);
        textViewPriceOption3.setText(price2000);
        textViewPriceOption4.setText(price5000);
        textViewPriceOption5.setText(pricePremium);

        textViewCreditsOption1.setText(credits500);
        textViewCreditsOption2.setText(credits1000);
        textViewCreditsOption3.setText(credits2000);
        textViewCreditsOption4.setText(credits5000);
        // The subscription shows a fixed label instead of a count taken from its title.
        textViewCreditsOption5.setText("TWO Unlimited");

        String dealTranslation = context.getString(R.string.deal);

        // The discount is 100 minus the pack's per-credit price taken as a percentage of the base.
        // With a base of 0.00998 and 8.99 for 1000 credits (0.00899), this is 100 - 90.08 = 9.92,
        // which ceil turns into "10% " followed by the translated word.
        textViewDealOption1.setText(String.valueOf(Math.round(Math.ceil(100-(100/basePrice)*double1000))) + "% " + dealTranslation);
        textViewDealOption2.setText(String.valueOf(Math.round(Math.ceil(100-(100/basePrice)*double2000))) + "% " + dealTranslation);
        // The 5000-pack discount is rounded down with floor, while the two above are rounded up
        // with ceil.
        textViewDealOption3.setText(String.valueOf(Math.round(Math.floor(100-(100/basePrice)*double5000))) + "% " + dealTranslation);
        textViewDealOption5.setText(context.getString(R.string.price_performance_winner));
    }

    /**
     * Turns commas into dots and returns the first number found. For example, "4,99€" becomes
     * "4.99€" and yields 4.99. A string with no digits yields 0.0.
     */
    public double getPrice(String price)
    {
        String regex = "(\\d+(?:\\.\\d+)?)";
        price = price.replace(",",".");
        Matcher m = Pattern.compile(regex).matcher(price);

        if (m.find())
        {
            return Double.parseDouble(m.group(1));

        }
        else
        {
            return 0.00;
        }
    }

    /**
     * Builds the fragment with an empty arguments bundle; the adapter flag is not stored anywhere.
     */
    public static BuyCreditsFragment newInstance(boolean adapter) {

        BuyCreditsFragment fragment = new BuyCreditsFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;

    }


    /**
     * Currency helper whose map is built once, when the class is loaded.
     */
    static class Utils {

        public static SortedMap<Currency,Locale> currencyLocaleMap;

        static {
            // The comparator orders entries by currency code, since Currency itself does not
            // implement Comparable.
            currencyLocaleMap = new TreeMap<Currency, Locale>(new Comparator<Currency>() {
                @Override
                public int compare(Currency c1, Currency c2) {
                    return c1.getCurrencyCode().compareTo(c2.getCurrencyCode());
                }
            });
            // Each available locale is tried in turn. A locale whose currency lookup throws is
            // skipped, and a later locale with the same currency replaces the earlier entry.
            for (Locale locale : Locale.getAvailableLocales()) {
                try {
                    Currency currency = Currency.getInstance(locale);
                    currencyLocaleMap.put(currency, locale);
                } catch (Exception e) {
                }

            }
        }



        /**
         * Returns the symbol of the given currency code as displayed in the locale mapped to that
         * currency, printing the pair to standard output first. An unknown code makes
         * Currency.getInstance throw IllegalArgumentException.
         */
        public static String getCurrencySymbol(String currencyCode)
        {
            Currency currency = Currency.getInstance(currencyCode);
            System.out.println(currencyCode + ":-" + currency.getSymbol(currencyLocaleMap.get(currency)));

            return currency.getSymbol(currencyLocaleMap.get(currency));
        }



    }

}
