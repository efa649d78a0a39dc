/*
 * Shows one stored measurement, loaded from the records content provider by the id passed in the
 * launching intent. onCreate turns the record into a title, a camera description and up to three
 * result fragments, placing the donut fragment first. The button handlers then swap in the
 * real-time or detail fragment on the back stack. The fields captured in onCreate (id, location,
 * unit and mode value) are what the delete and share menu actions use later. Resume and pause pair
 * UIStateFactory activate and deactivate, and every pause also broadcasts a local closed notice.
 */
package com.alteno.gammapix.activity;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.GeoCoord;
import com.alteno.gammapix.R;
import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.Record;
import com.alteno.gammapix.RecordsProviderContract;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.UIStateFactory;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.fragment.RealTimeFragment;
import com.alteno.gammapix.fragment.ResultDonutFragment;
import com.alteno.gammapix.fragment.ResultMoreFragment;
import com.alteno.magnesium.ReadingType;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecordActivity extends FragmentActivity
{
    public static final String KEY_RECORD_ID = "com.alteno.gammapixlibrary.recordId";
    /**
     * Boolean extra passed through to each fragment's setResult; when it is absent, getBoolean
     * gives false.
     */
    public static final String KEY_RECORD_VIEWED_LATER = "com.alteno.gammapixlibrary.recordViewedLater";

    private long mRecordId;
    private GeoCoord mLocation;
    private RadiationUnit mRadiationUnit;
    /**
     * Value from result.getRadiationMode(), kept for the share text; it stays 0 when the record or
     * its result is missing.
     */
    private float mRadiationMode;
    private ResultPresented mResultPresented;

    /**
     * Each fragment stays null when its screen does not apply, and the button handlers check for
     * null before swapping it in.
     */
    @Nullable
    private ResultDonutFragment mResultDonutFragment = null;
    @Nullable
    private ResultMoreFragment mResultMoreFragment = null;
    @Nullable
    private RealTimeFragment mRealTimeFragment = null;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_record );

        Bundle extras = getIntent().getExtras();

        setTitle( getResources().getString( R.string.tab_records ) );
        // Without extras there is no record to show. The screen keeps the records tab title, and
        // none of the setup below runs, including the background and the up arrow.
        if ( extras != null )
        {
            // A missing id extra reads as 0, which is then looked up like any other id.
            mRecordId = extras.getLong( RecordActivity.KEY_RECORD_ID );
            boolean recordViewedLater = extras.getBoolean( RecordActivity.KEY_RECORD_VIEWED_LATER );

            Record rec = getRecord( mRecordId );
            if ( rec != null )
            {
                // set the caption to the date / time of the reading.
                Date timeOfReading = new Date( rec.getTimeOfReading_mSec() );
                setTitle(
                    DateFormat.getMediumDateFormat( this ).format( timeOfReading ) + " " +
                        DateFormat.getTimeFormat( this ).format( timeOfReading )
                );

                // Built once and shared by the detail and real-time fragments as their camera
                // label.
                StringBuilder cameraDescription = new StringBuilder();
                if ( rec.getCameraIndex() > -1 )
                {
                    cameraDescription.append( getString( R.string.camera ) );
                    cameraDescription.append( " " );
                    // The stored index is zero-based, so index 0 is shown as 1; an index of -1 or
                    // less marks a simulated reading.
                    cameraDescription.append( String.format( Locale.getDefault(), "%d", rec.getCameraIndex() + 1 ) );
                    cameraDescription.append( " " );
                    cameraDescription.append( getString( rec.isFrontFacing() ? R.string.camera_front_facing : R.string.camera_rear_facing ) );
                }
                else
                {
                    cameraDescription.append( "Simulation" );
                }

                mRadiationUnit = Settings.getRadiationUnits( this );

                Result result = rec.getResults();
                String locationDescription = rec.getLocationDescription();
                if ( result != null )
                {
                    mRadiationMode = ( float ) result.getRadiationMode();
                    mResultPresented = result.getResultPresented();
                    Utilities.LogDetailed( "RecordActivity", "onCreate", "result presented: " + mResultPresented.toString() );

                    mLocation = rec.getLocation();

                    boolean calibrated = rec.isCalibrated();
                    ReadingType type = rec.getReadingType();

                    // Records presented as BAD_MOMENTS get no fragments, leaving only the
                    // background; every other outcome gets the donut and detail fragments.
                    if ( mResultPresented != ResultPresented.BAD_MOMENTS )
                    {
                        mResultDonutFragment = new ResultDonutFragment();
                        mResultDonutFragment.setResult( result, calibrated, recordViewedLater );
                        mResultDonutFragment.setRadiationUnit( mRadiationUnit );
                        mResultDonutFragment.setLocationString( locationDescription );
                        // Both rapid-fire reading types, including the wake-and-take variant, use
                        // the real-time presentation and also get a RealTimeFragment holding the
                        // record's real-time results.
                        if ( type == ReadingType.RAPID_FIRE || type == ReadingType.WAKE_AND_TAKE_RAPID_FIRE )
                        {
                            mResultDonutFragment.setAsRealtime();
                        }
                        else
                        {
                            mResultDonutFragment.setAsDetect();
                        }

                        mResultMoreFragment = new ResultMoreFragment();
                        mResultMoreFragment.setResult( result, calibrated, recordViewedLater );
                        mResultMoreFragment.setType( type );
                        mResultMoreFragment.setCameraDescription( cameraDescription.toString() );

                        if ( type == ReadingType.RAPID_FIRE || type == ReadingType.WAKE_AND_TAKE_RAPID_FIRE )
                        {
                            mRealTimeFragment = new RealTimeFragment();
                            mRealTimeFragment.setRealTimeResults( rec.getRealTimeResults() );
                            mRealTimeFragment.setResult( result, calibrated, recordViewedLater );
                            mRealTimeFragment.setAsFinished();
                            mRealTimeFragment.setTitle( cameraDescription.toString() );
                        }

                        if ( mResultDonutFragment != null )
                        {
                            getSupportFragmentManager().beginTransaction().replace( R.id.recordRelativeLayout, mResultDonutFragment ).commit();
                        }
                    }
                }
            }

            final View reportLayout = findViewById( R.id.recordRelativeLayout );
            reportLayout.setBackgroundResource( R.drawable.background_records );

            if ( getActionBar() != null )
            {
                getActionBar().setDisplayHomeAsUpEnabled( true );
            }
        }
    }

    /**
     * Queries the single-row URI for the id and builds a Record from the first row. Returns null
     * when the cursor is null or empty, or when building the Record throws, in which case the
     * error is reported. The cursor is closed on every path where one exists.
     */
    @Nullable
    private Record getRecord( long recordId )
    {
        Record record = null;

        Uri singleRecordUri = ContentUris.withAppendedId( RecordsProviderContract.CONTENT_ID_URI_BASE, recordId );
        Cursor cursor = getContentResolver().query( singleRecordUri, Record.PROJECTION, null, null, null );

        if ( cursor != null )
        {
            if ( cursor.getCount() > 0 )
            {
                cursor.moveToPosition( 0 );

                try
                {
                    record = new Record( this, cursor );
                }
                catch ( Exception e )
                {
                    AutomaticErrorReporting.reportError( e );
                }
            }

            cursor.close();
        }

        return record;
    }

    @Override
    public void onPause( )
    {
        super.onPause();

        UIStateFactory.getInstance().deactivate();

        // inform other activities that this activity has closed.
        Intent broadcastIntent = new Intent( "com.alteno.gammapix.GammaPixActivity.onActivityClosed" );
        // Sent on each pause, not only when the screen finishes, so receivers also hear it when
        // another screen covers this one.
        LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcastIntent );
    }

    @Override
    public void onResume( )
    {
        super.onResume();

        UIStateFactory.getInstance().activate();
    }

    /**
     * Inflates the menu whose delete and share items are handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.record, menu );

        return super.onCreateOptionsMenu( menu );

    }

    @Override
    public boolean onOptionsItemSelected( @NonNull MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case android.R.id.home:
                finish();
                return true;

            case R.id.menu_item_delete:
                deleteRecord();
                return true;

            case R.id.menu_item_share:
                shareRecord();
                return true;

            default:
                return super.onOptionsItemSelected( item );
        }
    }

    /**
     * Asks for confirmation first. Only Yes deletes the row through the content provider and
     * closes the screen; No just dismisses the dialog.
     */
    private void deleteRecord( )
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder( this );
        dialog.setIcon( android.R.drawable.ic_dialog_alert );
        dialog.setTitle( R.string.caption_delete );
        dialog.setMessage( R.string.instructions_delete_record );
        dialog.setNegativeButton( R.string.button_no, null );
        dialog.setPositiveButton( R.string.button_yes,
            new DialogInterface.OnClickListener( )
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    // Uses mRecordId from onCreate, so the deleted row is the one being shown.
                    Uri recordUri = ContentUris.withAppendedId( RecordsProviderContract.CONTENT_ID_URI_BASE, mRecordId );
                    getContentResolver().delete( recordUri, null, null );
                    finish();
                }
            }
        );
        dialog.create().show();
    }

    private void shareRecord( )
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction( Intent.ACTION_SEND );
        sendIntent.putExtra( Intent.EXTRA_TEXT, shareString() );
        sendIntent.setType( "text/plain" );
        startActivity( sendIntent );
    }

    /**
     * Builds the share text from resource templates by replacing the ***location***,
     * ***radiation*** and ***device*** placeholders. When a location is stored, the first geocoded
     * address is used. If geocoding throws, returns no address or yields neither name, the
     * template without a location is kept.
     */
    private String shareString( )
    {
        String share = getResources().getString( R.string.share_message );
        if ( mLocation != null )
        {
            try
            {
                Geocoder geoCoder = new Geocoder( this );
                List< Address > addresses = geoCoder.getFromLocation( mLocation.latitude, mLocation.longitude, 1 );

                if ( addresses != null &&  addresses.size() > 0 )
                {
                    // Only the first address is used, as locality and admin area joined by a
                    // comma, leaving out the one that is missing.
                    String locality = addresses.get( 0 ).getLocality();
                    String adminArea = addresses.get( 0 ).getAdminArea();
                    // Example: locality A with admin area B gives "A, B"; locality A alone gives
                    // "A"; when both are null, city_region stays null.
                    String city_region = locality == null ? adminArea : adminArea == null ? locality : locality + ", " + adminArea;
                    if ( city_region != null )
                    {
                        share = getResources().getString( R.string.share_message_with_location ).replace( "***location***", city_region );
                    }
                }
            }
            catch ( Exception e )
            {

            }
        }

        // Formats the stored value in the unit read from Settings when the record was opened.
        String radiation = Utilities.doseRateText( this, mRadiationMode, mRadiationUnit );
        String device = Build.MODEL;

        return share.replace( "***radiation***", radiation ).replace( "***device***", device );
    }

    /**
     * More-info from the donut screen prefers the real-time fragment for rapid-fire readings and
     * falls back to the detail fragment otherwise.
     */
    @SuppressWarnings( "unused" )
    public void buttonMoreInfoDonutScreen( View view )
    {
        if ( mRealTimeFragment != null )
        {
            // Added to the back stack so that Back returns to the donut fragment instead of
            // closing the activity.
            getSupportFragmentManager().beginTransaction().addToBackStack( null ).replace( R.id.recordRelativeLayout, mRealTimeFragment ).commit();
        }
        else
        {
            buttonLearnMore( view );
        }
    }

    @SuppressWarnings( "unused" )
    public void buttonLearnMore( View view )
    {
        if ( mResultMoreFragment != null )
        {
            getSupportFragmentManager().beginTransaction().addToBackStack( null ).replace( R.id.recordRelativeLayout, mResultMoreFragment ).commit();
        }
    }

    @SuppressWarnings( "unused" )
    public void buttonBack( View view )
    {
        // Delegates to onBackPressed, so it pops a fragment that was swapped in, or finishes when
        // only the donut remains.
        onBackPressed();
    }

    @SuppressWarnings( "unused" )
    public void buttonDismiss( View view )
    {
        // Closes the record screen outright, regardless of any fragments on the back stack.
        finish();
    }
}
