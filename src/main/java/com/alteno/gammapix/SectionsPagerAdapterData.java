/*
 * Holds a public list of fragments for a pager adapter; it starts out null.
 */
package com.alteno.gammapix;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * Data for the SectionsPagerAdapter.
 */

public class SectionsPagerAdapterData {
    public ArrayList<Fragment> fragmentList;
}
