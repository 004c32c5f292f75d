/*
 * Base fragment that exposes a ViewPager and its ScreenSlidePagerAdapter as public fields for
 * other code to set and read.
 */
package com.quadavik.app.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.quadavik.app.adapters.ScreenSlidePagerAdapter;

public class FragmentWithViewPager extends Fragment {
    public ViewPager viewPager;
    public ScreenSlidePagerAdapter pagerAdapter;
}
