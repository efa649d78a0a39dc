/*
 * Walks the user through a sequence of consent pages hosted in one PrivacyConsentFragment slot,
 * storing each answer in Settings and then swapping in the next page. mConsentViewType records
 * which page is showing. It drives storing, the learn-more link, forward steps in next() and
 * backward steps in onBackPressed, and it is saved and restored with mReceivedInput across
 * recreation. When opened from settings, the flow stops after bug reporting; on a first run it
 * continues to data sharing and then starts RegistrationActivity. If any answer was given,
 * ReadingsManager.uploadConsent runs on a background thread when the flow finishes.
 */
package com.alteno.gammapix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.alteno.gammapix.R;
import com.alteno.gammapix.ReadingsManager;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.UIStateFactory;
import com.alteno.gammapix.fragment.PrivacyConsentFragment;

public class PrivacyConsentActivity extends FragmentActivity
{

    /**
     * Boolean extra that a caller sets to open this screen from settings; when it is absent,
     * getBoolean gives false and the first-run flow applies.
     */
    public static final String IS_SETTINGS_ID = "com.alteno.gammapix.privacy.isFromSettings";
    private static final String KEY_CONSENT_VIEW_TYPE = "consentViewType";
    private static final String KEY_RECEIVED_INPUT = "receivedInput";

    private PrivacyConsentFragment.ConsentViewType mConsentViewType;
    /**
     * Set once any consent button is pressed; done() checks it to decide whether to upload.
     */
    private boolean mReceivedInput;
    private boolean mViewedFromSettings = false;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        mReceivedInput = false;

        setContentView( R.layout.activity_privacy );
        setTitle( R.string.caption_privacy );

        Bundle extras = null;

        Intent launchingIntent = getIntent();
        if ( launchingIntent != null )
        {
            extras = getIntent().getExtras();
            if ( extras != null )
            {
                mViewedFromSettings = extras.getBoolean( IS_SETTINGS_ID );
            }
        }

        // The flow begins at the bug reporting page, whatever the entry point. A screen the
        // system rebuilds keeps its page, which the fragment manager restores.
        if ( savedInstanceState != null )
        {
            mConsentViewType = ( PrivacyConsentFragment.ConsentViewType ) savedInstanceState.getSerializable( KEY_CONSENT_VIEW_TYPE );
            mReceivedInput = savedInstanceState.getBoolean( KEY_RECEIVED_INPUT );
        }
        else if ( Settings.showPrivacySettings( this ) || mViewedFromSettings )
        {
            PrivacyConsentFragment fragment = new PrivacyConsentFragment();
            fragment.asAutomaticBugReportingConsent();
            mConsentViewType = PrivacyConsentFragment.ConsentViewType.AUTOMATIC_BUG_REPORTING;

            getSupportFragmentManager().beginTransaction().replace( R.id.privacyRelativeLayout, fragment ).commit();
        }
        else
        {
            Intent returnIntent = new Intent( this, getNextClass() );
            if ( launchingIntent != null && extras != null )
            {
                returnIntent.putExtras( extras );
            }

            startActivity( returnIntent );

            finish();
        }
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        outState.putSerializable( KEY_CONSENT_VIEW_TYPE, mConsentViewType );
        outState.putBoolean( KEY_RECEIVED_INPUT, mReceivedInput );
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

    @SuppressWarnings( "unused" )
    public void buttonConsent( View view )
    {
        // Accept and understand both store true and decline stores false; an unrecognised id also
        // stores false but does not mark input as received. For example, decline on the bug
        // reporting page stores false for bug reporting, then next() shows data sharing on a first
        // run.
        boolean userAccepted = false;

        int id = view.getId();
        if ( id == R.id.buttonAcceptConsent )
        {
            userAccepted = true;
            mReceivedInput = true;
        }
        else if ( id == R.id.buttonUnderstandConsent )
        {
            userAccepted = true;
            mReceivedInput = true;
        }
        else if ( id == R.id.buttonDeclineConsent )
        {
            mReceivedInput = true;
        }

        storeConsentSettings( userAccepted );

        next();
    }

    /**
     * Writes the answer to the setting that belongs to the page currently shown, so it must run
     * before next() changes mConsentViewType.
     */
    private void storeConsentSettings( boolean userAccepted )
    {
        switch ( mConsentViewType )
        {
            case PERSONALIZED_ADS:
                Settings.setUsingPersonalizedAds( this, userAccepted );
                break;

            case AUTOMATIC_BUG_REPORTING:
                Settings.setBugReporting( this, userAccepted );
                break;

            case SHARE_DATA:
                Settings.setSharingData( this, userAccepted );
                break;

            default:
                break;
        }
    }

    /**
     * Returns an empty string when the page type matches none of the cases.
     */
    private String getLearnMoreUrl( )
    {
        String url = "";

        switch ( mConsentViewType )
        {
            case PERSONALIZED_ADS:
                url = getString( R.string.consent_admobs_url );
                break;

            case AUTOMATIC_BUG_REPORTING:
                url = getString( R.string.consent_privacy_bug_reporting_url );
                break;

            case SHARE_DATA:
                url = getString( R.string.consent_share_data_url );
                break;

            default:
                break;
        }

        return url;
    }

    /**
     * The upload thread starts only when at least one page was answered; in both cases the
     * activity then finishes.
     */
    private void done( )
    {
        if ( mReceivedInput )
        {
            new Thread(
                    new Runnable( )
                    {
                        @Override
                        public void run()
                        {
                            ReadingsManager.uploadConsent( PrivacyConsentActivity.this );
                        }
                    }
                ).start();
        }

        finish();
    }

    /**
     * Advances one page. Personalized ads leads to bug reporting. Bug reporting leads to data
     * sharing on a first run, or ends the flow when opened from settings. Data sharing clears the
     * initial privacy prompt and ends, starting registration only on a first run.
     */
    private void next( )
    {
        switch ( mConsentViewType )
        {
            case PERSONALIZED_ADS:
            {
                PrivacyConsentFragment fragment = new PrivacyConsentFragment();
                fragment.asAutomaticBugReportingConsent();
                mConsentViewType = PrivacyConsentFragment.ConsentViewType.AUTOMATIC_BUG_REPORTING;
                getSupportFragmentManager().beginTransaction().replace( R.id.privacyRelativeLayout, fragment ).commit();
                break;
            }

            case AUTOMATIC_BUG_REPORTING:
                if ( !mViewedFromSettings )
                {
                    PrivacyConsentFragment fragment = new PrivacyConsentFragment();
                    fragment.asShareDataConsent();
                    mConsentViewType = PrivacyConsentFragment.ConsentViewType.SHARE_DATA;
                    getSupportFragmentManager().beginTransaction().replace( R.id.privacyRelativeLayout, fragment ).commit();
                    break;
                }

                done();
                break;

            case SHARE_DATA:
                // Runs whether or not the screen came from settings.
                Settings.disableInitialPrivacySettings( this );
                if ( !mViewedFromSettings )
                {
                    Intent returnIntent = new Intent( this, getNextClass() );
                    startActivity( returnIntent );
                }

                done();
                break;

            default:
                break;
        }
    }

    /**
     * Opens the current page's link in an app that handles ACTION_VIEW; when no app resolves the
     * intent, nothing happens.
     */
    @SuppressWarnings( "unused" )
    public void buttonLearn( View view )
    {
        Uri uri = Uri.parse( getLearnMoreUrl() );
        Intent i = new Intent( Intent.ACTION_VIEW, uri );
        if ( i.resolveActivity( getPackageManager() ) != null )
        {
            startActivity( i );
        }
    }

    /**
     * Back leaves the flow from the first two pages, uploading if any page was answered. From data
     * sharing, back steps back to bug reporting; no answer is stored on the way back.
     */
    @Override
    public void onBackPressed( )
    {
        switch ( mConsentViewType )
        {
            case PERSONALIZED_ADS:
                done();
                break;

            case AUTOMATIC_BUG_REPORTING:
                done();
                break;

            case SHARE_DATA:
                PrivacyConsentFragment fragment = new PrivacyConsentFragment();
                fragment.asAutomaticBugReportingConsent();
                mConsentViewType = PrivacyConsentFragment.ConsentViewType.AUTOMATIC_BUG_REPORTING;
                getSupportFragmentManager().beginTransaction().replace( R.id.privacyRelativeLayout, fragment ).commit();
                break;

            default:
                break;
        }
    }

    private Class getNextClass( )
    {
        return RegistrationActivity.class;
    }

}
