// Stand-in for the Google Maps Android API (play-services-maps): SupportMapFragment on the
// android.support Fragment (the served play-services-maps builds on AndroidX). Its view is a plain
// FrameLayout; it owns one GoogleMap and hands it to getMapAsync callers once it has a view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private GoogleMap mMap;

    /**
     * Hands the map to the waiting callbacks. If the view went away before this ran, they wait
     * for the next view.
     */
    private final Runnable mDeliverMap = new Runnable() {
        @Override
        public void run() {
            while ((getView() != null) && !mPendingCallbacks.isEmpty()) {
                mPendingCallbacks.remove(0).onMapReady(mMap);
            }
        }
    };

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout view = new FrameLayout(inflater.getContext());
        if (mMap == null) {
            mMap = new GoogleMap(inflater.getContext().getApplicationContext());
        }
        mMap.setView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverWhenReady();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mMap != null) {
            mMap.setView(null);
        }
    }

    /**
     * The callback is called on the main looper, not from within this call, once the fragment has
     * a view.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mPendingCallbacks.add(callback);
        deliverWhenReady();
    }

    private void deliverWhenReady() {
        if ((getView() != null) && !mPendingCallbacks.isEmpty()) {
            mMainHandler.removeCallbacks(mDeliverMap);
            mMainHandler.post(mDeliverMap);
        }
    }
}
