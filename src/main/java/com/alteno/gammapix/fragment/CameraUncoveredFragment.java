/*
 * Inflates the fixed layout explaining why the camera view is uncovered, without attaching it to
 * the container; it holds no state and offers no methods.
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
 * Shows user a message explaining why the camera view is uncovered.
 */

public class CameraUncoveredFragment extends Fragment
{
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_uncovered, container, false);
    }
}
