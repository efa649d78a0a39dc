/*
 * Shows the EULA from a raw HTML resource in a transparent WebView over the about background. The
 * title comes from an optional caption extra, or else the about tab title. Only the caption is
 * taken from the extras; the page body always comes from the resource. Like the plain about
 * screen, it pairs UIStateFactory activate and deactivate with resume and pause, broadcasts a
 * local closed notice on every pause, and finishes when the up arrow is pressed.
 */
package com.alteno.gammapix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.alteno.gammapix.R;
import com.alteno.gammapix.UIStateFactory;
import com.alteno.gammapix.Utilities;

public class AboutWebActivity extends Activity
{
    public static final String KEY_CAPTION = "caption";
    public static final String KEY_CONTENT = "content";

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_about_web );

        final View scrollView = findViewById( R.id.aboutScrollView );
        scrollView.setBackgroundResource( R.drawable.background_about );

        Bundle extras = getIntent().getExtras();

        setTitle( getString( R.string.tab_about ) );
        if ( extras != null )
        {
            setTitle( extras.getString( KEY_CAPTION ) );
        }

        WebView webView = findViewById( R.id.contentWebView );

        // Any failure while reading the resource is swallowed, leaving an empty WebView. The
        // transparent background is then not applied either, because it follows the load inside
        // the same block.
        try
        {
            webView.loadData( Utilities.readResRawTextFileUtf8( this, R.raw.eula ), "text/html; charset=utf-8", "utf-8" );
            // Transparent so that the about background drawable on the surrounding scroll view
            // shows through the page.
            webView.setBackgroundColor( Color.TRANSPARENT );
        }
        catch ( Exception e )
        {
            // ignore errors.
        }

        if ( getActionBar() != null )
        {
            getActionBar().setDisplayHomeAsUpEnabled( true );
        }
    }

    @Override
    public void onResume( )
    {
        super.onResume();

        UIStateFactory.getInstance().activate();
    }

    @Override
    public void onPause( )
    {
        super.onPause();

        UIStateFactory.getInstance().deactivate();

        // inform other activities that this activity has closed.
        Intent broadcastIntent = new Intent( "com.alteno.gammapix.GammaPixActivity.onActivityClosed" );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcastIntent );
    }

    @Override
    public boolean onOptionsItemSelected( @NonNull MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected( item );
        }
    }
}
