package ru.oblerex.asteriumapp;

import android.support.v4.b.m;
import android.support.v4.b.r;
import android.support.v4.b.v;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages are kept in two parallel lists filled only by addFragment, so one index picks a fragment
 * and its title together.
 */
public class TabPagerAdapter extends v {

    private final List<m> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(r fm) {
        super(fm);
    }

    @Override
    public m a(int position) {
        return fragments.get(position);
    }

    @Override
    public int b() {
        return fragments.size();
    }

    public void addFragment(m fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public CharSequence c(int position) {
        // Titles may be null; the add wizard passes null for every page.
        return titles.get(position);
    }
}
