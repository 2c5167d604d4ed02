/*
 * Fragment that displays the main_fragment layout. It inflates with attachToRoot false, so the
 * fragment manager, not the inflater, adds the view to the container.
 */
package com.renvetro.mmlink.activity.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renvetro.mmlink.R;

public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_fragment, container, false);
    }

}
