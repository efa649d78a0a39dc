/*
 * Shows a list of about-section captions read from a string array resource, and opens the matching
 * screen when one is tapped. onCreateView loads the captions into mAboutItemList, so
 * onListItemClick can pass the tapped caption along. The click handler reads a parallel content
 * array at the same position and compares that entry against three known strings. The result is a
 * version-and-license screen, a web view, the external browser, or a plain text screen. Before it
 * opens an in-app screen, it notifies the listener set through setNewActivityListener, if there is
 * one.
 */
package com.alteno.gammapix.fragment;

import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alteno.gammapix.R;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.activity.AboutActivity;
import com.alteno.gammapix.activity.AboutWebActivity;
import com.alteno.gammapix.activity.NewActivityListener;

import java.util.ArrayList;
import java.util.Date;

public class AboutFragment extends ListFragment
{

    /**
     * Captions in list order, filled by getCaptions; the index matches both the adapter position
     * and the about_content array index.
     */
    private ArrayList<String> mAboutItemList;
    /**
     * Optional; it is told just before AboutActivity or AboutWebActivity is started, but not when
     * the browser is opened.
     */
    private NewActivityListener mNewActivityListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The adapter is set before the list view exists; ListFragment keeps it and attaches it
        // once its list is created by the super call below.
        setListAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, getCaptions()));

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The background is applied only when the super call returned a view.
        if (view != null) {
            view.setBackgroundResource(R.drawable.background_about);
        }
        return view;
    }

    /**
     * Copies each string of about_caption, in order, into a fresh list and recycles the TypedArray
     * afterwards. If obtainTypedArray returns null, the current field value is returned unchanged.
     */
    private ArrayList<String> getCaptions() {

        TypedArray ta = getResources().obtainTypedArray(R.array.about_caption);
        if (ta != null) {
            mAboutItemList = new ArrayList<>();
            final int len = ta.length();
            for (int i = 0; i < len; ++i) mAboutItemList.add(ta.getString(i));
            ta.recycle();
        }
        return mAboutItemList;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Stays null for the web-site entry, which starts its own browser intent, and when content
        // is null, so the final startActivity is skipped.
        Intent intent = null;
        Bundle bundle;
        String bundleContent;

        // Read at the tapped position, so about_content must list its entries in the same order as
        // about_caption.
        TypedArray ta = getResources().obtainTypedArray(R.array.about_content);
        String content = ta.getString(position);

        if (null != content) {
            if (content.equals(getResources().getString(R.string.about_item_content_about))) {
                String version = getString(R.string.version);
                String expires = getString(R.string.library_expires);
                final long millisecondsLec = Settings.getLicenseExpiry(requireContext());
                // Shown when the stored expiry is zero or negative.
                String expiresDate = "Unknown";
                if (millisecondsLec > 0) {
                    /*
                     * Note that lec contains seconds, not milliseconds
                     */
                    java.text.DateFormat df = DateFormat.getDateFormat(requireContext());
                    // The stored value is treated as seconds: for example, 86400 becomes
                    // 86,400,000 milliseconds for Date, then formatted with the device's date
                    // format.
                    expiresDate = df.format(new Date(millisecondsLec * 1000));
                }
                // Reads the same string as content again; it becomes the body under the version
                // and expiry lines.
                bundleContent = ta.getString(position);

                // The listener hears about the new screen before the Intent is built and before it
                // is started at the end of the method.
                onNewActivity();
                intent = new Intent(requireActivity().getApplicationContext(), AboutActivity.class);
                bundle = new Bundle();
                bundle.putString(AboutActivity.KEY_CAPTION, mAboutItemList.get(position));
                // Builds "<version label>: 3.6.3", a newline, "<expires label>: <date>", a blank
                // line, then the content text.
                version += ": 3.6.3\n" + expires + ": " + expiresDate + "\n\n" + bundleContent;
                bundle.putString(AboutActivity.KEY_CONTENT, version);
                intent.putExtras(bundle);

            } else if (content.equals(getResources().getString(R.string.eula_file))) {

                // EULA entry: the eula_file string itself is handed to AboutWebActivity as its
                // content.
                onNewActivity();
                intent = new Intent(requireActivity().getApplicationContext(), AboutWebActivity.class);
                bundle = new Bundle();
                bundle.putString(AboutWebActivity.KEY_CAPTION, mAboutItemList.get(position));
                bundle.putString(AboutWebActivity.KEY_CONTENT, content);
                intent.putExtras(bundle);

            } else if (content.equals(getResources().getString(R.string.about_item_content_web_site))) {
                String url = "http://www.product-site.example";
                // Opens the external browser directly; the listener is not notified and intent
                // stays null.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {

                // Any other entry: its content text is shown as-is in AboutActivity under the
                // tapped caption.
                onNewActivity();
                intent = new Intent(requireActivity().getApplicationContext(), AboutActivity.class);
                bundle = new Bundle();
                bundle.putString(AboutActivity.KEY_CAPTION, mAboutItemList.get(position));
                bundle.putString(AboutActivity.KEY_CONTENT, content);
                intent.putExtras(bundle);
            }
        }
        // Recycled after every branch, including when the entry is null.
        ta.recycle();

        // Single start point for both in-app screens.
        if (null != intent) startActivity(intent);
    }

    private void onNewActivity() {
        if (mNewActivityListener != null) mNewActivityListener.onNewActivity();
    }

    /**
     * Should be set before items are tapped; passing null stops notifications.
     */
    public void setNewActivityListener(NewActivityListener listener) {
        this.mNewActivityListener = listener;
    }
}
