/*
 * Reads the layout ids listed in R.array.tutorial_pages once, when the adapter is constructed.
 * Each pager position gets a new SlideFragment, with that layout id passed in its arguments under
 * EXTRA_RESOURCE_ID.
 */
package de.allara.dipit.adapter;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.allara.dipit.R;
import de.allara.dipit.application.Dipit;
import de.allara.dipit.fragment.SlideFragment;

/**
 * One SlideFragment per layout in R.array.tutorial_pages.
 */
public class TutorialViewPagerAdapter extends FragmentPagerAdapter {

    private final int[] pages;

    public TutorialViewPagerAdapter(FragmentManager fm) {
        super(fm);
        TypedArray array = Dipit.getAppContext().getResources().obtainTypedArray(R.array.tutorial_pages);
        pages = new int[array.length()];
        for (int i = 0; i < pages.length; i++) {
            // An entry that is not a resource reference yields 0.
            pages[i] = array.getResourceId(i, 0);
        }
        // The TypedArray is released once the ids are copied, so only the plain int array is kept.
        array.recycle();
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when it has no fragment for that position yet,
        // so a new instance here is expected.
        SlideFragment fragment = new SlideFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(SlideFragment.EXTRA_RESOURCE_ID, pages[position]);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public int getCount() {
        return pages.length;
    }
}
