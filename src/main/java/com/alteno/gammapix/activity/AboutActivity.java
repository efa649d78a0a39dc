/*
 * Shows a scrolling text page whose title and body come from the launching intent's extras,
 * falling back to the about tab title when there are no extras. Resume and pause bracket the
 * screen's visible time with UIStateFactory activate and deactivate calls. Each pause also sends a
 * local broadcast so other screens learn this one has closed. The action bar's up arrow simply
 * finishes the activity.
 */
package com.alteno.gammapix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alteno.gammapix.R;
import com.alteno.gammapix.UIStateFactory;

public class AboutActivity extends Activity
{
    /**
     * Extra keys a caller uses to pass the title (KEY_CAPTION) and the body text (KEY_CONTENT)
     * into this screen.
     */
    public static final String KEY_CAPTION = "caption";
    public static final String KEY_CONTENT = "content";
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_about );

        final View scrollView = findViewById( R.id.aboutScrollView );
        scrollView.setBackgroundResource( R.drawable.background_about );

        Bundle extras = getIntent().getExtras();

        // The default title is set first so that a launch without extras still has a caption; any
        // extras then override it.
        setTitle( getString( R.string.tab_about ) );
        if ( extras != null )
        {
            setTitle( extras.getString( KEY_CAPTION ) );
            ( ( TextView )( findViewById( R.id.contentTextView ) ) ).setText( extras.getString( KEY_CONTENT ) );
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
