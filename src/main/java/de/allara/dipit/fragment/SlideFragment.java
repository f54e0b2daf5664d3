/*
 * Shows a single layout whose resource id is passed in the fragment's arguments, so one class can
 * display any static layout its creator picks.
 */
package de.allara.dipit.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SlideFragment extends Fragment {
    public static final String EXTRA_RESOURCE_ID = "resource_id";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The arguments must be set before the view is built; if the key is missing, getInt
        // returns 0, which is not a valid layout id.
        int layoutResId = getArguments().getInt(EXTRA_RESOURCE_ID);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layoutResId, container, false);
    }
}
