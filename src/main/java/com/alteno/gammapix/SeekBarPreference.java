package com.alteno.gammapix;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Preference row with a seek bar below its title and summary. The value is persisted as an int
 * when the user lets go of the bar.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    /**
     * Range in seconds; the one setting using this preference is the single-stage duration.
     */
    private static final int MIN_VALUE = 10;
    private static final int MAX_VALUE = 300;

    private int mProgress = MIN_VALUE;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setId(android.R.id.progress);
        seekBar.setMax(MAX_VALUE - MIN_VALUE);
        layout.addView(seekBar);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(android.R.id.progress);
        // Detached first, so that showing the stored value is not taken for a change.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(mProgress - MIN_VALUE);
        seekBar.setOnSeekBarChangeListener(this);
    }

    public void setProgress(int progress) {
        if (progress != mProgress) {
            mProgress = progress;
            persistInt(progress);
            notifyChanged();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, MIN_VALUE);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        mProgress = restorePersistedValue ? getPersistedInt(mProgress) : (Integer) defaultValue;
        persistInt(mProgress);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int value = seekBar.getProgress() + MIN_VALUE;
        if (callChangeListener(value)) {
            setProgress(value);
        }
    }
}
