/*
 * Shows the fragment_sim_banner layout as this fragment's view, inflating it anew whenever the
 * fragment builds its view.
 */
package com.alteno.gammapix;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SimBannerFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False leaves attaching the view to the fragment system, which adds it to container
        // itself.
        return inflater.inflate(R.layout.fragment_sim_banner, container, false);
    }

}
