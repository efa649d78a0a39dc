package com.alteno.gammapix;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

/**
 * Preference whose dialog picks a whole number, persisted as an int. The range comes from
 * android:min and android:max in the XML (default 1 to 100).
 */
public class NumberPickerDialogPreference extends DialogPreference {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final int mMinValue;
    private final int mMaxValue;
    private int mValue;
    private NumberPicker mNumberPicker;

    public NumberPickerDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMinValue = attrs.getAttributeIntValue(ANDROID_NS, "min", 1);
        mMaxValue = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        mValue = mMinValue;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * The value is set before it is persisted, so preference listeners already read it here.
     */
    public void setValue(int value) {
        mValue = value;
        persistInt(value);
    }

    @Override
    protected View onCreateDialogView() {
        mNumberPicker = new NumberPicker(getContext());
        mNumberPicker.setMinValue(mMinValue);
        mNumberPicker.setMaxValue(mMaxValue);
        mNumberPicker.setValue(mValue);
        mNumberPicker.setWrapSelectorWheel(false);
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(mNumberPicker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return frame;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Clearing the focus takes a number typed into the picker's text field.
            mNumberPicker.clearFocus();
            int value = mNumberPicker.getValue();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    /**
     * Called from the Preference constructor, before the range fields are set.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    /**
     * Runs when the preference is added to its screen, so getValue is right once the XML is
     * inflated.
     */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setValue(restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue);
    }
}
