/*
 * Shows a fixed error-details screen by inflating one layout, with no state, arguments or
 * listeners.
 */
package com.alteno.gammapix.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alteno.gammapix.R;

public class ReadingErrorMoreFragment extends Fragment {
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_error_more, container, false);
	}
}
