package com.evrerio.activity.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evrerio.Controller;
import com.evrerio.activity.TabFragDnload;
import com.evrerio.activity.TabFragHome;
import com.evrerio.activity.TabFragUsers;

/**
 * Pages 0 Home, 1 Users and 2 Downloader. Each page is one instance for the adapter's life, so the
 * fragment MainActivity keeps from getItem is the one shown.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private final Fragment[] tabs = {new TabFragHome(), new TabFragUsers(), new TabFragDnload()};

    public TabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        return tabs[position];
    }

    /**
     * The finger device (type 1) has Home and Users; the wrist device (type 2) adds Downloader.
     */
    @Override
    public int getCount() {
        return Controller.getDeviceType() == 2 ? 3 : 2;
    }
}
