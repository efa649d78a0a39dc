/*
 * Inflates the fixed layout telling the user the background has been established, without
 * attaching it to the container; it holds no state and offers no methods.
 */
package com.alteno.gammapix.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alteno.gammapix.R;

/**
 * Shows user a message that the background has been established.
 */

public class BackgroundEstablishedFragment extends Fragment
{
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_background_finished, container, false);
    }
}
