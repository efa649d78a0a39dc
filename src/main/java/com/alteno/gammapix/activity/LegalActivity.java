/*
 * Gates first use behind the EULA. When Settings says the EULA is still due, the screen loads it
 * into a WebView and keeps the agree and disagree buttons hidden until LegalScrollView reports
 * that the bottom was reached. Otherwise it forwards straight to PrivacyConsentActivity, passing
 * the caller's extras along. Agreeing records acceptance and moves on to the privacy screen, while
 * disagreeing or pressing back calls ReadingsManager.uploadConsent on a background thread and
 * closes the screen. The scroll listener is attached only after the page finishes loading plus a
 * one-second delay, so the button reveal depends on that order.
 */
package com.alteno.gammapix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alteno.gammapix.LegalScrollView;
import com.alteno.gammapix.R;
import com.alteno.gammapix.ReadingsManager;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.UIStateFactory;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.legacy.SettingsUpdgrade;

public class LegalActivity extends Activity
implements View.OnClickListener, LegalScrollView.BottomEventListener
{
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_legal );

        final TextView captionView = ( TextView )findViewById( R.id.captionTextView );
        final WebView contentView = ( WebView )findViewById( R.id.contentWebView );
        final View legalLinearLayout = findViewById( R.id.mainLinearLayout );
        // ARGB colour with alpha 0xA0 (160 of 255, about 63 percent opaque) black behind the
        // agreement text.
        legalLinearLayout.setBackgroundColor( 0xA0000000 );

        // initially hide the buttons until the user scrolls to the end of the EULA text.
        EnableButtons( false );

        // Runs before Settings.showEula is read, so the decision below sees whatever this call
        // leaves in place.
        SettingsUpdgrade.checkOldEulaSettings( this );

        if ( Settings.showEula( this ) )
        {
            captionView.setText( getString( R.string.caption_eula ) );

            try
            {
                contentView.loadData( Utilities.readResRawTextFileUtf8( this, R.raw.eula ), "text/html; charset=utf-8", "utf-8" );
                contentView.setBackgroundColor( Color.TRANSPARENT );
                contentView.setWebViewClient(
                    new WebViewClient()
                    {
                        @Override
                        public void onPageFinished( WebView view, String url )
                        {
                            // Start listening for the scroll view reaching the bottom one second after the page has loaded.
                            final Handler handler = new Handler();
                            // A Handler created here posts to this main thread, where findViewById
                            // and listener registration may run.
                            handler.postDelayed(
                                new Runnable()
                                {
                                    @Override
                                    public void run( )
                                    {
                                        ( ( LegalScrollView )( findViewById( R.id.legalScrollView ) ) ).AddListener( LegalActivity.this );
                                    }
                                }, 1000 );
                        }
                    }
                );
            }
            catch ( Exception e )
            {
                // ignore errors.
            }

            findViewById( R.id.agreeButton ).setOnClickListener( this );
            findViewById( R.id.disagreeButton ).setOnClickListener( this );

            // Prompts the user to scroll, since the buttons stay hidden until the bottom is
            // reached.
            ShowToast( getString( R.string.scroll_down ) );
        }
        else
        {
            // No agreement is needed here: any incoming extras are forwarded to the next screen,
            // and this one is removed from the back stack.
            Intent returnIntent = new Intent( this, getNextClass() );
            Intent callingIntent = getIntent();
            if ( callingIntent != null )
            {
                Bundle extras = callingIntent.getExtras();
                if ( extras != null )
                {
                    returnIntent.putExtras( extras );
                }
            }

            startActivity( returnIntent );

            finish();
        }
    }

    /**
     * Hides the buttons with INVISIBLE rather than GONE, so the layout keeps their space and does
     * not shift when they appear; disabling also blocks clicks while they are hidden.
     */
    private void EnableButtons( boolean isEnabled )
    {
        Button agree = ( Button ) findViewById( R.id.agreeButton );
        Button dissagree = ( Button ) findViewById( R.id.disagreeButton );
        if ( isEnabled )
        {
            agree.setVisibility( View.VISIBLE );
            dissagree.setVisibility( View.VISIBLE );
        }
        else
        {
            agree.setVisibility( View.INVISIBLE );
            dissagree.setVisibility( View.INVISIBLE );
        }

        agree.setEnabled( isEnabled );
        dissagree.setEnabled( isEnabled );
    }

    private Class getNextClass( )
    {
        return PrivacyConsentActivity.class;
    }

    void ShowToast( String msg )
    {
        Toast toast = Toast.makeText( this, msg, Toast.LENGTH_LONG );
        toast.setGravity( Gravity.CENTER_VERTICAL, 0, 0 );
        toast.show();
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
    }

    /**
     * Leaving by back does what disagree does, apart from the toast: uploadConsent runs and the
     * screen closes without recording acceptance.
     */
    @Override
    public void onBackPressed( )
    {
        uploadConsent();
        finish();
    }

    /**
     * Runs the upload on a new plain thread so the work stays off the main thread; the activity is
     * passed as the context.
     */
    private void uploadConsent( )
    {
        new Thread(
                new Runnable( )
                {
                    @Override
                    public void run()
                    {
                        ReadingsManager.uploadConsent( LegalActivity.this );
                    }
                }
            ).start();
    }

    @Override
    public void onClick( @NonNull View view )
    {
        if ( view.getId() == R.id.agreeButton )
        {
            // Records acceptance before starting the privacy screen. Unlike the skip path, this
            // path does not forward the caller's extras.
            Settings.disableEula( this );
            Settings.setHasAcceptedEula( this, true );

            Intent returnIntent = new Intent( this, getNextClass() );

            startActivity( returnIntent );

            finish();
        }
        else if ( view.getId() == R.id.disagreeButton )
        {
            uploadConsent();
            ShowToast(getString(R.string.must_agree_eula));
            finish();
        }
    }

    /**
     * Any bottom event reveals and enables both buttons; the event's details are not inspected.
     */
    @Override
    public void onBottomEvent( LegalScrollView.BottomEvent event )
    {
        EnableButtons( true );
    }
}
