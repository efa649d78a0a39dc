package com.alteno.gammapix.activity;

import android.Manifest;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alteno.gammapix.BuildConfig;
import com.alteno.gammapix.GammaPixService;
import com.alteno.gammapix.R;
import com.alteno.gammapix.SectionsPagerAdapterData;
import com.alteno.gammapix.SimBannerFragment;
import com.alteno.gammapix.UIStateFactory;
import com.alteno.gammapix.WakeAndTakeModel;
import com.alteno.gammapix.fragment.AboutFragment;
import com.alteno.gammapix.fragment.DetectFragment;
import com.alteno.gammapix.fragment.MapFragment;
import com.alteno.gammapix.fragment.RecordsFragment;
import com.alteno.gammapix.fragment.SettingsFragment;
import com.alteno.gammapix.state.Event;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Main screen: the Detect, Records, Map and About tabs, with Settings from the menu. While it is
 * in front, or while one of its sub-screens is, the measuring service is bound and DetectFragment
 * is its model; leaving the app otherwise unregisters the model and unbinds.
 */
public class GammaPixActivity extends FragmentActivity
implements DetectFragment.ShowResultListener, NewActivityListener
{
    private static final String ACTION_ACTIVITY_CLOSED = "com.alteno.gammapix.GammaPixActivity.onActivityClosed";

    private static final int DETECT_TAB = 0;
    private static final int[] TAB_TITLES = { R.string.tab_detect, R.string.tab_records, R.string.tab_map, R.string.tab_about };

    // The views are built in code. Their ids must stay the same when the activity is re-created,
    // so that the restored fragments find their containers and the pager finds its pages.
    private static final int BANNER_ID = 1;
    private static final int PAGER_ID = 2;

    private static final int MENU_SETTINGS = Menu.FIRST;
    private static final int REQUEST_LOCATION = 1;

    private View mRootView;
    private ViewPager mViewPager;
    private final SectionsPagerAdapterData mSectionsPagerAdapterData = new SectionsPagerAdapterData();

    @Nullable
    private DetectFragment mDetectFragment;
    @Nullable
    private RecordsFragment mRecordsFragment;
    @Nullable
    private MapFragment mMapFragment;
    @Nullable
    private AboutFragment mAboutFragment;

    @Nullable
    private GammaPixService mService;
    private boolean mBound = false;
    private boolean mControllerSet = false;
    /**
     * True from the start of a sub-screen (record, about) until one reports closing. Stopping then
     * keeps the service and the model, so a reading carries on behind the sub-screen.
     */
    private boolean mSubScreenOpen = false;

    private final ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder )
        {
            mService = ( ( GammaPixService.GammaPixServiceBinder ) binder ).getService();
            setController();
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            mService = null;
            mControllerSet = false;
        }
    };

    private final BroadcastReceiver mActivityClosedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            mSubScreenOpen = false;
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Restored pages reach onAttachFragment during this call, before the list below is built.
        super.onCreate( savedInstanceState );

        LinearLayout root = new LinearLayout( this );
        root.setOrientation( LinearLayout.VERTICAL );
        FrameLayout banner = new FrameLayout( this );
        banner.setId( BANNER_ID );
        root.addView( banner, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
        mViewPager = new ViewPager( this );
        mViewPager.setId( PAGER_ID );
        ViewPager.LayoutParams stripParams = new ViewPager.LayoutParams();
        stripParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        stripParams.gravity = Gravity.TOP;
        mViewPager.addView( new PagerTabStrip( this ), stripParams );
        root.addView( mViewPager, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f ) );
        mRootView = root;
        setContentView( root );

        mSectionsPagerAdapterData.fragmentList = new ArrayList< Fragment >( Arrays.asList(
            mDetectFragment != null ? mDetectFragment : new DetectFragment(),
            mRecordsFragment != null ? mRecordsFragment : new RecordsFragment(),
            mMapFragment != null ? mMapFragment : new MapFragment(),
            mAboutFragment != null ? mAboutFragment : new AboutFragment() ) );
        // All pages stay alive, so the Detect tab follows the service while another tab is shown.
        mViewPager.setOffscreenPageLimit( mSectionsPagerAdapterData.fragmentList.size() - 1 );
        mViewPager.setAdapter( new SectionsPagerAdapter( getSupportFragmentManager() ) );

        // Settings is a framework fragment on the framework back stack; it covers the tabs.
        getFragmentManager().addOnBackStackChangedListener( new android.app.FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged( )
            {
                showTabsUnlessSettings();
            }
        } );
        showTabsUnlessSettings();

        LocalBroadcastManager.getInstance( this ).registerReceiver( mActivityClosedReceiver, new IntentFilter( ACTION_ACTIVITY_CLOSED ) );

        if ( savedInstanceState == null )
        {
            getFragmentManager().beginTransaction().add( BANNER_ID, new SimBannerFragment() ).commit();

            // The service uses the location only if this permission is granted.
            if ( ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
            {
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_LOCATION );
            }

            showRecordFromIntent( getIntent() );
        }
    }

    @Override
    protected void onNewIntent( Intent intent )
    {
        super.onNewIntent( intent );
        setIntent( intent );
        showRecordFromIntent( intent );
    }

    @Override
    public void onAttachFragment( Fragment fragment )
    {
        super.onAttachFragment( fragment );

        if ( fragment instanceof DetectFragment )
        {
            mDetectFragment = ( DetectFragment ) fragment;
            setController();
        }
        else if ( fragment instanceof RecordsFragment )
        {
            mRecordsFragment = ( RecordsFragment ) fragment;
            mRecordsFragment.setNewActivityListener( this );
        }
        else if ( fragment instanceof MapFragment )
        {
            mMapFragment = ( MapFragment ) fragment;
        }
        else if ( fragment instanceof AboutFragment )
        {
            mAboutFragment = ( AboutFragment ) fragment;
            mAboutFragment.setNewActivityListener( this );
        }
    }

    @Override
    protected void onStart( )
    {
        super.onStart();

        // Still bound when coming back from a sub-screen; then the running model is kept.
        if ( !mBound )
        {
            Intent serviceIntent = new Intent( this, BuildConfig.SERVICE_CLASS );
            serviceIntent.putExtra( GammaPixService.SOURCE_INTENT_KEY, GammaPixService.UI_START_ID );
            startService( serviceIntent );
            mBound = bindService( serviceIntent, mConnection, Context.BIND_AUTO_CREATE );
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
    }

    @Override
    protected void onStop( )
    {
        if ( !mSubScreenOpen )
        {
            releaseService();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy( )
    {
        // Before super, which detaches DetectFragment.
        releaseService();
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( mActivityClosedReceiver );

        super.onDestroy();
    }

    /**
     * Hands the service to DetectFragment once both are there (the fragment is attached, though
     * isAdded() is still false while onAttachFragment runs). Registering the model restarts the
     * service's state machine.
     */
    private void setController( )
    {
        if ( mService != null && mDetectFragment != null && !mControllerSet )
        {
            mDetectFragment.setController( mService );
            mDetectFragment.setShowResultListener( this );
            mControllerSet = true;
        }
    }

    /**
     * Unregisters the model, which also lets the service stop, and unbinds.
     */
    private void releaseService( )
    {
        if ( mService != null && mControllerSet )
        {
            mService.unregisterModelCallback();
        }
        mControllerSet = false;
        mService = null;

        if ( mBound )
        {
            unbindService( mConnection );
            mBound = false;
        }
    }

    private void triggerEvent( Event event )
    {
        if ( mService != null )
        {
            mService.triggerEvent( event );
        }
    }

    // Sub-screens

    @Override
    public void onNewActivity( )
    {
        mSubScreenOpen = true;
    }

    @Override
    public void onResult( long resultId )
    {
        showRecord( resultId );
    }

    /**
     * A result notification carries the id of the record to show.
     */
    private void showRecordFromIntent( @Nullable Intent intent )
    {
        long recordId = ( intent != null ) ? intent.getLongExtra( WakeAndTakeModel.RECORD_ID_KEY, -1 ) : -1;
        if ( recordId >= 0 )
        {
            showRecord( recordId );
        }
    }

    private void showRecord( long recordId )
    {
        onNewActivity();

        Intent intent = new Intent( this, RecordActivity.class );
        intent.putExtra( RecordActivity.KEY_RECORD_ID, recordId );
        intent.putExtra( RecordActivity.KEY_RECORD_VIEWED_LATER, false );
        startActivity( intent );
    }

    // Settings

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        menu.add( Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menu_settings );

        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( @NonNull MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case MENU_SETTINGS:
                if ( getFragmentManager().getBackStackEntryCount() == 0 )
                {
                    getFragmentManager().beginTransaction().replace( android.R.id.content, new SettingsFragment() ).addToBackStack( null ).commit();
                }
                return true;

            case android.R.id.home:
                // Up is shown only by Settings.
                getFragmentManager().popBackStack();
                return true;

            default:
                return super.onOptionsItemSelected( item );
        }
    }

    private void showTabsUnlessSettings( )
    {
        boolean settingsShown = getFragmentManager().getBackStackEntryCount() > 0;
        mRootView.setVisibility( settingsShown ? View.GONE : View.VISIBLE );

        // SettingsFragment sets its own title and Up; they are undone here.
        ActionBar actionBar = getActionBar();
        if ( actionBar != null && !settingsShown )
        {
            actionBar.setTitle( getTitle() );
            actionBar.setDisplayHomeAsUpEnabled( false );
        }

        // The records and the map read the units and the map limit as they start, so they are
        // restarted when Settings closes.
        if ( !settingsShown && mRecordsFragment != null && mMapFragment != null )
        {
            getSupportFragmentManager().beginTransaction().detach( mRecordsFragment ).detach( mMapFragment )
                .attach( mRecordsFragment ).attach( mMapFragment ).commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed( )
    {
        // Settings sits on the framework back stack, which FragmentActivity's Back leaves alone.
        // Otherwise a screen pushed inside the Detect tab is popped before the activity is left.
        if ( getFragmentManager().getBackStackEntryCount() > 0 )
        {
            getFragmentManager().popBackStack();
        }
        else if ( !popDetectScreen() )
        {
            super.onBackPressed();
        }
    }

    private boolean popDetectScreen( )
    {
        return mViewPager.getCurrentItem() == DETECT_TAB && mDetectFragment != null && mDetectFragment.isAdded()
            && mDetectFragment.getChildFragmentManager().popBackStackImmediate();
    }

    // Location

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults )
    {
        // super passes fragment requests (ErrorFatalFragment's camera request) on.
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        if ( requestCode == REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
            && mMapFragment != null && mMapFragment.isAdded() )
        {
            mMapFragment.setMyLocationEnabled();
        }
    }

    // android:onClick handlers of the Detect screens

    @SuppressWarnings( "unused" )
    public void buttonSingleStage( View view )
    {
        triggerEvent( Event.SINGLE_STAGE_BUTTON );
    }

    @SuppressWarnings( "unused" )
    public void buttonThreeStage( View view )
    {
        triggerEvent( Event.THREE_STAGE_BUTTON );
    }

    @SuppressWarnings( "unused" )
    public void buttonRealTime( View view )
    {
        triggerEvent( Event.REAL_TIME_BUTTON );
    }

    @SuppressWarnings( "unused" )
    public void buttonInitialize( View view )
    {
        triggerEvent( Event.INITIALIZE_BUTTON );
    }

    @SuppressWarnings( "unused" )
    public void buttonCountdownCancel( View view )
    {
        triggerEvent( Event.CANCEL_BUTTON );
    }

    /**
     * MEASURE takes no CANCEL_BUTTON; PAUSE_BUTTON interrupts, and the interrupted screen offers
     * resume or done.
     */
    @SuppressWarnings( "unused" )
    public void buttonProgressCancel( View view )
    {
        triggerEvent( Event.PAUSE_BUTTON );
    }

    @SuppressWarnings( "unused" )
    public void buttonRealTimeCancel( View view )
    {
        triggerEvent( Event.PAUSE_BUTTON );
    }

    @SuppressWarnings( "unused" )
    public void buttonInterruptResume( View view )
    {
        triggerEvent( Event.RESUME_BUTTON );
    }

    @SuppressWarnings( "unused" )
    public void buttonInterruptDone( View view )
    {
        triggerEvent( Event.CANCEL_BUTTON );
    }

    @SuppressWarnings( "unused" )
    public void buttonRealTimeInterruptResume( View view )
    {
        triggerEvent( Event.RESUME_BUTTON );
    }

    @SuppressWarnings( "unused" )
    public void buttonRealTimeInterruptDone( View view )
    {
        triggerEvent( Event.CANCEL_BUTTON );
    }

    @SuppressWarnings( "unused" )
    public void buttonMore( View view )
    {
        triggerEvent( Event.MORE_BUTTON );
    }

    /**
     * The "more" screen is the only one DetectFragment puts on its back stack; Back returns to the
     * camera-uncovered screen.
     */
    @SuppressWarnings( "unused" )
    public void buttonBack( View view )
    {
        triggerEvent( Event.BACK_BUTTON );
        popDetectScreen();
    }

    @SuppressWarnings( "unused" )
    public void buttonDismiss( View view )
    {
        triggerEvent( Event.DISMISS_BUTTON );
    }

    /**
     * Pages are the fragments of mSectionsPagerAdapterData, titled by TAB_TITLES.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter
    {
        SectionsPagerAdapter( FragmentManager fm )
        {
            super( fm );
        }

        @Override
        public Fragment getItem( int position )
        {
            return mSectionsPagerAdapterData.fragmentList.get( position );
        }

        @Override
        public int getCount( )
        {
            return mSectionsPagerAdapterData.fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle( int position )
        {
            return getString( TAB_TITLES[ position ] );
        }
    }
}
