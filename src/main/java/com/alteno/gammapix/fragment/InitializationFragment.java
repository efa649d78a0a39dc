/*
 * Inflates a layout holding a progress bar and lets the caller show or hide that bar.
 */
package com.alteno.gammapix.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.alteno.gammapix.R;

/**
 * Shows the ion reading progress bar.
 */

public class InitializationFragment extends Fragment
{
    /**
     * Null until onCreateView, so start and stop do nothing before then.
     */
    private ProgressBar mInitProgressBar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_initialization, container, false);
        mInitProgressBar = view.findViewById(R.id.initProgressBar);
        return view;
    }

    public void startProgressBar() {
        if (mInitProgressBar != null) mInitProgressBar.setVisibility(View.VISIBLE);
    }

    public void stopProgressBar() {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        if (mInitProgressBar != null) mInitProgressBar.setVisibility(View.GONE);
    }
}
