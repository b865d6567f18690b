/*
 * Builds a ViewPager whose page count is read live from CamManager's camList and whose pages are
 * new CamFragments, each told its position through "camIndex". A listener copies each selection
 * into currentPage, which each onCreateView restores, so a view rebuilt on the same instance
 * reopens the last cam.
 */
package com.welriria.apis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welriria.POWDERHORN.R;

import app.codec.JsonObject;
import app.leaderboard.CamFragment;
import app.sync.CamManager;

/**
 * The webcams, one CamFragment page each, opened at currentPage.
 */
public class CamViewController extends Fragment {
    public int currentPage;

    public static CamViewController newInstance(JsonObject info) {
        CamViewController controller = new CamViewController();
        controller.setArguments(new Bundle());
        return controller;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragview_cams, container, false);
        ViewPager pager = view.findViewById(R.id.viewpager);
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return CamManager.getInstance().camList.size();
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                CamFragment page = new CamFragment();
                // Keeps whatever arguments the new page already carries and adds camIndex to them.
                if (page.getArguments() == null)
                    page.setArguments(new Bundle());
                page.getArguments().putInt("camIndex", position);
                return page;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }
        });
        // Runs after setAdapter because ViewPager ignores this call without an adapter and clamps
        // the index to the page count; false skips the scroll animation.
        pager.setCurrentItem(currentPage, false);
        return view;
    }
}
