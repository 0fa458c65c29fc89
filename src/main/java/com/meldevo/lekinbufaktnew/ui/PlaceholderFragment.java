/*
 * Empty support-library Fragment that defines no view, arguments or state of its own.
 */
package com.meldevo.lekinbufaktnew.ui;

import android.support.v4.app.Fragment;

public class PlaceholderFragment extends Fragment {



    public PlaceholderFragment() {
        // Required empty public constructor
    }

}
