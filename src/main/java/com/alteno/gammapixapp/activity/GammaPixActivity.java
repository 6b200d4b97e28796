/*
 * Main tabbed screen of the app: it hosts the records, detect, optional map and about pages in a
 * ViewPager kept in step with action-bar tabs. It binds to the measurement service and turns each
 * on-screen button or back press into an Event for the service's state machine. On a background
 * thread it reads the records provider and shows the cumulative dose. It requests runtime
 * permissions one at a time, then checks the unused-app restriction status. The mFullyClose flag
 * spans onStop and onStart so that opening one of the app's own activities keeps the service
 * binding alive.
 */
package com.alteno.gammapixapp.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.core.content.UnusedAppRestrictionsConstants;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alteno.AppConfig;
import com.alteno.gammapix.GammaPixService;
import com.alteno.gammapix.Notifications;
import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.RecordsProviderContract;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.UIStateFactory;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.camera.CameraHardwareInfo;
import com.alteno.gammapix.camera.CameraManager;
import com.alteno.gammapix.state.Event;
import com.alteno.gammapix.state.State;
import com.alteno.gammapixapp.AdminReceiver;
import com.alteno.gammapixapp.R;
import com.alteno.gammapixapp.SectionsPagerAdapterData;
import com.alteno.gammapixapp.fragment.AboutFragment;
import com.alteno.gammapixapp.fragment.DetectFragment;
import com.alteno.gammapixapp.fragment.MapFragment;
import com.alteno.gammapixapp.fragment.RecordsFragment;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own tab listener, receives finished results from DetectFragment, is told by child
 * fragments before they open another activity, and listens for preference changes while resumed.
 */
public class GammaPixActivity extends FragmentActivity implements ActionBar.TabListener
        , DetectFragment.ShowResultListener, NewActivityListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Local broadcast action; the receiver registered in onCreate answers it with a delayed check
     * that may unbind from the service.
     */
    public static final String ACTIVITY_CLOSED_INTENT_KEY = "com.alteno.gammapix.GammaPixActivity.onActivityClosed";

    /**
     * Tab and page indices; they must match the order in which SectionsPagerAdapter adds
     * fragments, because tab position is passed straight to the pager.
     */
    private static final int TAB_RECORDS_INDEX = 0;
    private static final int TAB_DETECT_INDEX = 1;
    private static final int TAB_MAP_INDEX = 2;
    /**
     * Depends on the MAP config: with the map page the about page is at position 3, without it the
     * about page moves up to 2.
     */
    private static final int TAB_ABOUT_INDEX = getAboutIndex();
    /**
     * Request code that onRequestPermissionsResult matches to tell this screen's own permission
     * requests from others.
     */
    private static final int REQUEST_PERMISSIONS_ID = 7;
    private static final long DEADMAN_SEC = TimeUnit.MINUTES.toSeconds(6);
    /**
     * Debounce window of 1000 ms; a button handler ignores a tap unless more than this much
     * elapsed time has passed since its last accepted tap.
     */
    private static final long MIN_CLICK_INTERVAL = TimeUnit.SECONDS.toMillis(1);

    private ViewPager mViewPager;

    private static final String BASE64_PUBLIC_KEY = "BASE64_PUBLIC_KEY_PLACEHOLDER";
    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Set in onServiceConnected and set back to null in fullyClose; most button handlers call it
     * without a null check, so they expect the connection to have completed.
     */
    private GammaPixService mService;

    private TextView mDoseTextView;

    /**
     * First two arguments for DEFAULT_SELECTION: successful rows only, with a non-negative rate;
     * calculateDose appends the third, the integration start time.
     */
    private static final String DEFAULT_SELECTION_ARGS[] = { "1", "0" };
    /**
     * Ascending time order, so the dose calculation receives records oldest first.
     */
    private static final String SORT_ORDER = "time ASC";
    private static final String DEFAULT_SELECTION = "successful=? AND result_msv_hr>=? AND time>?";

    /**
     * Camera labels passed to the settings screen; filled lazily and left null while the camera is
     * disabled or not yet permitted, so onResume and the settings menu retry.
     */
    private CharSequence[] mCameraInfo;

    private MapFragment mMapFragment;
    /**
     * Evaluated once when the class loads, to set TAB_ABOUT_INDEX.
     */
    private static int getAboutIndex() {
        return AppConfig.get().MAP ? 3 : 2;
    }

    private final int mClearRecordsItemId = Menu.NONE;

    private View mLayout;

    private DetectFragment mDetectFragment;

    /**
     * True between onServiceConnected and onServiceDisconnected; fullyClose and the close receiver
     * check it before unbinding.
     */
    private boolean mBound = false;

    /**
     * The detect fragment is created by the pager adapter in onCreate, before onStart binds, so it
     * already exists when onServiceConnected hands it the service.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            GammaPixService.GammaPixServiceBinder binder = (GammaPixService.GammaPixServiceBinder) service;
            mService = binder.getService();
            mDetectFragment.setController(mService);
            mBound = true;
            Utilities.LogDetailed("ServiceConnection", "onServiceConnected", "Service is now Bound");

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; mService keeps its old reference until fullyClose
            // sets it to null.
            mBound = false;
            Utilities.LogDetailed("ServiceConnection", "onServiceDisconnected", "Service is now Unbound");
        }
    };

    /**
     * True by default, meaning the next onStop unbinds. onNewActivity sets it false before the app
     * opens its own activity, so that onStop keeps the binding and the matching onStart skips
     * rebinding and sets it back to true.
     */
    private boolean mFullyClose = true;

    /**
     * Turns on Crashlytics collection through its shared instance.
     */
    public static void crashlyticsEnable() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        Utilities.Log("crashlytics is ENABLED");
    }

    /**
     * Sends a caught exception to Crashlytics as a non-fatal report.
     */
    public static void crashlyticsReportError(Exception e) {
        Utilities.Log("crashlyticsReportError is calling recordException");
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The settings item calls onNewActivity before starting the activity, so the binding survives
     * the stop that follows. The camera labels are fetched if still missing and may be sent as
     * null.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            onNewActivity();
            if (mCameraInfo == null) {
                mCameraInfo = getCameraInfo();
            }
            final Intent settingsActivityIntent = new Intent(this, SettingsActivity.class);
            settingsActivityIntent.putExtra("com.alteno.gammapix.CAMERA_INFO", mCameraInfo);
            startActivity(settingsActivityIntent);
            return true;
        }
        // Any other item is reported as not handled.
        return false;
    }

    @Override
    public void onNewActivity()
    {
        mFullyClose = false;
    }

    /**
     * Builds one label per camera reported by CameraManager. Each label is the camera string, the
     * camera id plus one (id 0 shows as 1) and a front or rear word. A null hardware entry leaves
     * a null slot, and it returns null when the camera is disabled in config, permission is
     * missing, or no cameras are reported.
     */
    CharSequence[] getCameraInfo() {
        Utilities.LogDetailed("GammaPixActivity", "getCameraInfo", "entered");
        if (!AppConfig.get().CAMERA) {
            return null;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        CharSequence[] info = null;
        final CameraHardwareInfo[] cameraHardwareInfo = CameraManager.getCameraHardwareInfo(this);
        if (cameraHardwareInfo != null) {
            final int numCameras = cameraHardwareInfo.length;
            if (numCameras > 0) {
                info = new CharSequence[numCameras];
                for (int c = 0; c < numCameras; c++) {
                    if (cameraHardwareInfo[c] != null) {
                        info[c] = getString(R.string.camera) + " "
                                + (cameraHardwareInfo[c].getCameraId() + 1 ) + " "
                                + getString(cameraHardwareInfo[c].isFrontFacing()?R.string.camera_front_facing : R.string.camera_rear_facing);
                    }
                }
            }
        }
        return info;
    }

    /**
     * Asks for confirmation; on yes it deletes every record (null selection) and recomputes the
     * dose so the display no longer counts the deleted rows.
     */
    protected void clearDatabase() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.action_clear_records);
        builder.setMessage(R.string.ask_to_clear_records);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_yes, (dialog, which) -> {
            getContentResolver().delete(RecordsProviderContract.CONTENT_URI, null, null);
            calculateDose();
        });
        AlertDialog clearConfirmDialog = builder.create();
        clearConfirmDialog.show();
    }

    /**
     * Runs the provider query on a new thread and posts the finished text back to the UI thread.
     * It does nothing when the dose view is absent or the dose integrator is off.
     */
    private void calculateDose() {
        (new Thread() {
            @Override
            public void run() {
                if ((mDoseTextView != null)
                    && AppConfig.get().DOSE_INTEGRATOR)
                {
                    // Integration start in milliseconds; only records with a time after it are
                    // counted, so promptResetDose moves the start forward and drops earlier
                    // records from the sum.
                    final String integrationTime = Long.toString(Settings.getIntegrationTime_mSec(getApplicationContext()));
                    String selectionArgs[] =
                            {
                                    DEFAULT_SELECTION_ARGS[0],
                                    DEFAULT_SELECTION_ARGS[1],
                                    integrationTime
                            };
                    final Cursor data = getContentResolver().query(RecordsProviderContract.CONTENT_URI,
                            null /* projection */,                 // Leaving "columns" null just returns all the columns.
                            DEFAULT_SELECTION,              // String selection (I.e. WHERE statement).
                            selectionArgs,                  // String[] selection args
                            SORT_ORDER                      // Sort Order
                    );
                    StringBuilder s = new StringBuilder();
                    s.append(getResources().getString(R.string.cumulative_dose));
                    s.append("  ");
                    if (data != null) {
                        // At least two matching records are needed; with zero or one, or a null
                        // cursor, the dose shows as "??".
                        if (data.getCount() > 1) {
                            final float doseMSvHr = Utilities.getDose(data);
                            Utilities.LogDetailed("GammaPixActivity", "calculateDose", "Dose mSv: " + doseMSvHr);
                            final RadiationUnit radiationUnit = Settings.getRadiationUnits(getApplicationContext());
                            s.append(Utilities.formatDose(getApplicationContext(), doseMSvHr, radiationUnit));
                        } else {
                            s.append("??");
                        }
                        // The cursor is closed after reading in both branches.
                        data.close();
                    } else {
                        s.append("??");
                    }
                    // The text view may only be changed on the UI thread, so the result is posted
                    // there.
                    runOnUiThread(() -> mDoseTextView.setText(s.toString()));
                }
            }
        }).start();
    }

    /**
     * Resolves the string resource, then shows it through the shared toast helper.
     */
    public void showToast(int messageResId) {
        final Context context = GammaPixActivity.this;
        final String message = getString(messageResId);

        Utilities.showToast(context, message);
    }

    public void showToast(String message) {
        final Context context = GammaPixActivity.this;

        Utilities.showToast(context, message);
    }

    /**
     * The pager's page listener in onCreate does the reverse, so tabs and pages stay in step
     * whichever one the user moves.
     */
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Each debounced button keeps its own last-accepted time. Example: a tap accepted at 10,000 ms
     * elapsed sets this to about 10,000; a second tap at 10,800 ms gives a difference of 800, not
     * above 1000, so it is ignored.
     */
    private long mLastDoneClickTime = 0;

    /**
     * No debounce here; the button is disabled instead. The progress bar is shown only in the
     * START state, and it is looked up inside the clicked view.
     */
    public void buttonStart(View v) {
        Notifications.showLocationCameraUsageNotification(this);
        disableButton(v);
        final State currentState = mService.getState();
        if (currentState == State.START) {
            final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.initProgressBar);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        mService.triggerEvent(Event.INITIALIZE_BUTTON);
    }

    /**
     * Disabling blocks repeat taps on the same view until something else enables it again.
     */
    private void disableButton(View v) {
        final Button button = (Button) v;
        if (button != null) {
            Utilities.LogDetailed("GammaPixActivity", "disableButton", Utilities.toString(v) + " button disabled");
            button.setEnabled(false);
        }
    }

    /**
     * The timestamp is taken after the event is sent, so the debounce window counts from the end
     * of handling.
     */
    public void buttonDone(View v) {
        if ((SystemClock.elapsedRealtime() - mLastDoneClickTime) > MIN_CLICK_INTERVAL) {
            disableButton(v);
            mService.triggerEvent(Event.DISMISS_BUTTON);
            mLastDoneClickTime = SystemClock.elapsedRealtime();
        }
    }
    private long mLastBackClickTime = 0;
    /**
     * Routes through onBackPressed so the on-screen back button follows the same state rules as
     * the system back key.
     */
    public void buttonBack(View v) {
        if ((SystemClock.elapsedRealtime() - mLastBackClickTime) > MIN_CLICK_INTERVAL) {
            disableButton(v);
            onBackPressed();
            mLastBackClickTime = SystemClock.elapsedRealtime();
        }
    }
    /**
     * While the detect page is visible and the service is connected, back is turned into a state
     * event instead of leaving. START leaves the activity, MEASURE pauses, USER_INTERRUPTED
     * cancels, COUNTDOWN cancels the countdown, and every other state returns to start. In any
     * other case the default back behavior runs.
     */
    @Override
    public void onBackPressed() {
        if ((mDetectFragment != null) && (mDetectFragment.isVisible())) {
            if (mService != null) {
                State currentState = mService.getState();
                switch (currentState) {
                    case START:
                        super.onBackPressed();
                        break;
                    case MEASURE:
                        mService.triggerEvent(Event.PAUSE_BUTTON);
                        break;
                    case USER_INTERRUPTED:
                        mService.triggerEvent(Event.CANCEL_BUTTON);
                        break;
                    // In BAD_FRAMES a child fragment on the detect page's back stack is closed
                    // first; only when there is none does back dismiss the state.
                    case BAD_FRAMES:
                        if (mDetectFragment != null && mDetectFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                            mDetectFragment.getChildFragmentManager().popBackStack();
                        } else {
                            mService.triggerEvent(Event.DISMISS_BUTTON);
                        }
                        break;
                    case COUNTDOWN:
                        mService.triggerEvent(Event.COUNTDOWN_CANCELLED);
                        break;
                   default:
                        mService.triggerEvent(Event.GOTO_START);
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds every page once, in the constructor, in the order records, detect, optional map,
     * about, matching the TAB_ index constants. The constructor also sets the activity's
     * mDetectFragment and mMapFragment fields.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        final SectionsPagerAdapterData mData = new SectionsPagerAdapterData();

        /**
         * Argument key under which each fragment carries its upper-cased tab title.
         */
        private static final String TITLE = "title";

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            // The list is created and filled before the pager asks for a count or an item.
            mData.fragmentList = new ArrayList<>();

            final RecordsFragment recordsFragment = new RecordsFragment();
            recordsFragment.setNewActivityListener(GammaPixActivity.this);
            mData.fragmentList.add(recordsFragment);
            setFragmentTitle(R.string.tab_records);

            mDetectFragment = new DetectFragment();
            mData.fragmentList.add(mDetectFragment);
            setFragmentTitle(R.string.tab_detect);

            if (AppConfig.get().MAP) {
                mMapFragment = new MapFragment();
                mData.fragmentList.add(mMapFragment);
                setFragmentTitle(R.string.tab_map);
            }

            final AboutFragment aboutFragment = new AboutFragment();
            aboutFragment.setNewActivityListener(GammaPixActivity.this);
            mData.fragmentList.add(aboutFragment);
            setFragmentTitle(R.string.tab_about);
        }

        /**
         * Always applies to the last fragment in the list, so it must run right after that
         * fragment is added. The title is upper-cased using the default locale.
         */
        private void setFragmentTitle(int resId) {
            final Locale l = Locale.getDefault();
            final Bundle bundle = new Bundle();

            bundle.putString(TITLE, getString(resId).toUpperCase(l));
            mData.fragmentList.get(mData.fragmentList.size()-1).setArguments(bundle);
        }

        @Override
        public Fragment getItem(int position) {
            return mData.fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mData.fragmentList.size();
        }

        /**
         * Reads the title back from the fragment arguments set by setFragmentTitle.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            final Fragment fragment = mData.fragmentList.get(position);
            final Bundle bundle = fragment.getArguments();
            return bundle.getString(TITLE);
        }

        /**
         * Adds one tab per page in pager order; a tab's position becomes the pager index in
         * onTabSelected, so the map tab is skipped exactly when the map page was not created.
         */
        public void addTabs(ActionBar.TabListener tabListener, ActionBar actionBar) {
            addTab(tabListener, actionBar, TAB_RECORDS_INDEX, R.drawable.icon_results);
            addTab(tabListener, actionBar, TAB_DETECT_INDEX, R.drawable.icon_detect);
            if (AppConfig.get().MAP) {
                addTab(tabListener, actionBar, TAB_MAP_INDEX, R.drawable.icon_map);
            }
            addTab(tabListener, actionBar, TAB_ABOUT_INDEX, R.drawable.icon_info);
        }

        public void addTab(ActionBar.TabListener tabListener, ActionBar actionBar, int index, int icon) {
            final ActionBar.Tab tab = actionBar.newTab().setText(getPageTitle(index)).setTabListener(tabListener);
            tab.setIcon(icon);
            actionBar.addTab(tab);
        }
    }

    /**
     * Passing null to the superclass means no saved fragment state is restored, so the adapter's
     * freshly built fragments are always the ones shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utilities.LogDetailed("GammaPixActivity", "onCreate", "entered");
        super.onCreate(null);
        // Computes the stored license expiry and logs it next to the current time; it does not
        // block startup.
        if (AppConfig.get().STORE_EXPIRY) {
            final long nowUnixTime = System.currentTimeMillis() / 1000;
            final long timeToStoreExpiration = Settings.getLicenseExpiry(this);
            final long timeToStoreExpirationWarning = timeToStoreExpiration - TimeUnit.DAYS.toSeconds(14);
            Utilities.LogDetailed("GammaPixActivity", "onCreate", "expiry: "
                    + Utilities.unixTimeToDate(timeToStoreExpiration)
                    + ", now: "
                    + Utilities.getTimestampNow());
        }
        // The layout must be set before the action bar and the pager view are looked up.
        loadUILayout();

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        final SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Preference defaults are written before Settings.loadSettings reads them; the false flag
        // applies them only if they have not been applied already.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        Settings.loadSettings(this);
        // When swiping between different sections, select the corresponding tab.
        // We can also use ActionBar.Tab#select() to do this if we have a reference to the
        // Tab.

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(sectionsPagerAdapter);
        // With at most four pages, a limit of 3 keeps every page created whichever page is
        // current, so the detect fragment and its views are never destroyed by paging.
        mViewPager.setOffscreenPageLimit(3);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // When swiping between pages, select the
                // corresponding tab.
                if (position < actionBar.getTabCount()) {
                    actionBar.setSelectedNavigationItem(position);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });

        // Tabs are added only after the adapter is set, because selecting a tab moves the pager.
        sectionsPagerAdapter.addTabs(this, actionBar);

        // initialize startup fragment
        actionBar.setSelectedNavigationItem(TAB_DETECT_INDEX);

        // Runs after the tabs exist; a positive record id in the launching intent opens that
        // record straight away.
        checkIntents(getIntent(), actionBar);

        // When the dose integrator is on, the dose view is shown and filled. Touch down highlights
        // it, touch up turns into a click, and the click clears the highlight and offers to reset
        // the dose. Returning true consumes every touch event, so ACTION_UP is the only path to
        // the click.
        if (AppConfig.get().DOSE_INTEGRATOR)
        {
            mDoseTextView = (TextView) findViewById(R.id.doseTextView);
            if (mDoseTextView != null) {
                mDoseTextView.setVisibility(View.VISIBLE);
                calculateDose();
                mDoseTextView.setOnTouchListener((View v, MotionEvent event) -> {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            mDoseTextView.setBackgroundColor(getResources().getColor(R.color.gammapix_light_blue));
                            break;
                        case MotionEvent.ACTION_UP:
                            v.performClick();
                            break;
                    }
                    return true;
                });
                mDoseTextView.setOnClickListener((View v) -> {
                    mDoseTextView.setBackgroundColor(0);
                    promptResetDose();
                });
            }
        }
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // activity instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(mOnActivityClosed, new IntentFilter(ACTIVITY_CLOSED_INTENT_KEY));
        Utilities.CreateDirectory();
    }

    /**
     * Separate protected step so a subclass can supply a different layout; onCreate needs
     * R.id.pager and, with the integrator, R.id.doseTextView in it.
     */
    protected void loadUILayout() {
        setContentView(R.layout.activity_main);
    }

    /**
     * Looks for a record id in the showRecord extra. A missing extra does nothing, and the default
     * of -1, zero or any negative id is ignored.
     */
    private void checkIntents(Intent intent, ActionBar actionBar) {
        if (intent != null) {
            Utilities.LogDetailed("GammaPixActivity", "checkIntents", "Intent:  " + Utilities.toString(intent));
            Utilities.dumpIntentExtras(intent);
            if (intent.hasExtra("com.alteno.gammapix.showRecord")) {
                final long recordId = intent.getLongExtra("com.alteno.gammapix.showRecord", -1);
                Utilities.LogDetailed("GammaPixActivity", "checkIntents", "Show Record:" + recordId);
                if (recordId > 0) {
                    launchRecordActivity(recordId);
                }
            }
        }
    }

    /**
     * On yes, the integration start is reset through Settings and the dose is recomputed, so
     * records from before the reset no longer count.
     */
    protected void promptResetDose() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("Clear Dose");
        builder.setMessage("Do you want to reset the Dose?");
        builder.setNegativeButton(R.string.button_no, null);
        builder.setPositiveButton(R.string.button_yes, (dialog, which) -> {
            Settings.resetIntegrationTime(getApplicationContext());
            calculateDose();
        });
        AlertDialog clearConfirmDialog = builder.create();
        clearConfirmDialog.show();
    }

    /**
     * Requests at most one permission per call, in priority order: fine location, then background
     * location (Android Q and later, not in radon or cargo mode), then camera (when the camera is
     * enabled), then notifications (Android 13 and later). Each grant in
     * onRequestPermissionsResult calls back here, so the chain moves one step per answer.
     * Background location is asked only after fine location is held, since the platform grants it
     * only on top of foreground location.
     */
    public void doPermissions() {
        String[] permissionsToRequest = {};
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        } else if(((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED))
            && (!(AppConfig.get().RADON_MODE || AppConfig.get().CARGO_MODE))) {
            permissionsToRequest = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        } else if(AppConfig.get().CAMERA && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest = new String[]{Manifest.permission.CAMERA};
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest = new String[]{Manifest.permission.POST_NOTIFICATIONS};
            }
        }
        if(permissionsToRequest.length > 0) {
            ActivityCompat.requestPermissions(this, permissionsToRequest, REQUEST_PERMISSIONS_ID);
            // The dose view is hidden while permission prompts are pending; permissionsAreVerified
            // shows it again.
            if (AppConfig.get().DOSE_INTEGRATOR) {
                mDoseTextView.setVisibility(View.GONE);
            }
        } else {
            // Reached only when nothing is missing; the chain ends with the unused-app restriction
            // check.
            checkAppHiberation();
        }
    }

    /**
     * Last step of the permission chain: sends the service to its start state and shows the dose
     * view again.
     */
    private void permissionsAreVerified() {
        if (mService != null) {
            mService.triggerEvent(Event.GOTO_START);
        }
        if (AppConfig.get().DOSE_INTEGRATOR) {
            mDoseTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listener runs on the main executor, so it may build dialogs directly. The three API
     * statuses mean unused-app restrictions apply to this app, so a dialog offers the matching
     * settings screen. In every case permissionsAreVerified runs straight away without waiting for
     * the user, and a failed future is rethrown unchecked.
     */
    private void checkAppHiberation() {
        ListenableFuture<Integer> restrictionsFuture =
                PackageManagerCompat.getUnusedAppRestrictionsStatus(getApplicationContext());
        restrictionsFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    int restrictionStatus = restrictionsFuture.get();
                    switch (restrictionStatus) {
                        case UnusedAppRestrictionsConstants.API_30_BACKPORT:
                        case UnusedAppRestrictionsConstants.API_30:
                        case UnusedAppRestrictionsConstants.API_31:
                            AlertDialog.Builder restrictionsDialogBuilder =
                                    new AlertDialog.Builder(GammaPixActivity.this);
                            restrictionsDialogBuilder.setIcon(R.drawable.icon);
                            restrictionsDialogBuilder.setMessage(R.string.permission_disable_app_unused);
                            restrictionsDialogBuilder.setPositiveButton(getText(R.string.button_ok), (dialog, which) -> {
                                Intent intent = IntentCompat.createManageUnusedAppRestrictionsIntent(getApplicationContext()
                                        , getPackageName());
                                startActivityForResult(intent, 999, null);
                            });
                            AlertDialog alertDialog2 = restrictionsDialogBuilder.create();
                            alertDialog2.show();
                            permissionsAreVerified();
                            break;
                        default:
                            permissionsAreVerified();
                            break;
                    }
                } catch (ExecutionException | InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        },ContextCompat.getMainExecutor(getApplicationContext()));
    }

    /**
     * Calls onNewActivity first so the stop caused by the new activity keeps the service binding.
     * The record id and a false viewed-later flag travel in the intent extras.
     */
    private void launchRecordActivity(long id) {
        Utilities.LogDetailed("GammaPixActivity", "launchRecordActivity", "id "+ id);
        onNewActivity();
        final Intent recordActivityIntent = new Intent(GammaPixActivity.this, RecordActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putLong("com.alteno.gammapix.recordId", id );
        bundle.putBoolean("com.alteno.gammapix.recordViewedLater", false);
        recordActivityIntent.putExtras(bundle);
        startActivity(recordActivityIntent);
    }

    /**
     * Called by DetectFragment when a measurement finishes: shows its record and refreshes the
     * dose, since the new record may now be counted.
     */
    @Override
    public void onResult(long recordId) {
        launchRecordActivity(recordId);
        calculateDose();
    }

    @Override
    protected void onDestroy(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOnActivityClosed);
        super.onDestroy();
    }

    /**
     * Marks the UI inactive, which the close receiver checks, and drops the preference listener
     * registered in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        Utilities.LogDetailed("GammaPixActivity", "onPause", "entered");
        UIStateFactory.getInstance().deactivate();
        if (AppConfig.get().DOSE_INTEGRATOR) {
            Settings.unregisterListener(this, this);
        }
    }

    /**
     * Registers the preference listener, marks the UI active, refreshes the dose, and retries the
     * camera labels, for example after the camera permission was granted while away.
     */
    @Override
    public void onResume() {
        super.onResume();
        Utilities.LogDetailed("GammaPixActivity", "onResume", "entered");
        if (AppConfig.get().DOSE_INTEGRATOR) {
            Settings.registerListener(this, this);
        }
        UIStateFactory.getInstance().activate();
        calculateDose();
        if (mCameraInfo == null) {
            mCameraInfo = getCameraInfo();
        }
    }


    /**
     * The foreground service is started on every start, but bound only when the previous stop
     * fully closed. Binding uses the application context, and fullyClose unbinds with the same
     * context, as the platform requires.
     */
    @Override
    public void onStart() {
        Utilities.LogDetailed("GammaPixActivity", "onStart", "entered");
        super.onStart();
        if (mDetectFragment != null) {
            mDetectFragment.setShowResultListener(this);
        }
        GammaPixService.startForegroundService(getApplicationContext());
        if (mFullyClose){
            // Bind to GammaPixService
            Intent intent = new Intent(getApplicationContext(), AppConfig.get().SERVICE_CLASS);
            intent.putExtra("com.alteno.gammapix.source", GammaPixService.UI_START_ID);
            Utilities.LogDetailed("GammaPixActivity", "onStart", "startService");
            startService(intent);
            getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            mFullyClose = true;
        }
        // In cargo or radon mode, the app can whitelist itself for lock-task only when it is
        // device owner; the kiosk setting then decides whether the screen is pinned or released on
        // each start.
        if ((AppConfig.get().CARGO_MODE)
            || (AppConfig.get().RADON_MODE)) {
            Utilities.Log("package name is " + getPackageName());
            Utilities.Log("class name is " + GammaPixActivity.class.getName());
            ComponentName adminReceiver = new ComponentName(this, AdminReceiver.class);
            DevicePolicyManager devicePolicyManager
                    = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (!devicePolicyManager.isAdminActive(adminReceiver))
            {
                Utilities.Log("Not device admin");
            }
            if (devicePolicyManager.isDeviceOwnerApp(getPackageName())) {
                devicePolicyManager.setLockTaskPackages(adminReceiver
                        , new String[] {getPackageName() });
            } else {
                Utilities.Log("Not device owner");
            }

            if(Settings.getEnableKioskMode(getApplicationContext())) {
                startLockTask();
            } else {
                stopLockTask();
            }
        }
    }

    /**
     * Unbinds unless onNewActivity marked the stop as caused by one of the app's own activities.
     */
    @Override
    public void onStop() {
        Utilities.LogDetailed("GammaPixActivity", "onStop", "entered");
        super.onStop();
        if (mFullyClose) {
            fullyClose();
        }
    }

    /**
     * Waits 2000 ms after the close broadcast, then fully closes only if the UI is still inactive
     * and the service is bound. Setting mFullyClose true also makes the next onStart rebind.
     */
    private final BroadcastReceiver mOnActivityClosed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.LogDetailed("BroadcastReceiver", "onReceive", "mOnActivityClosed called");
            new Handler().postDelayed( () ->
            {
                Utilities.LogDetailed("BroadcastReceiver", "onReceive", "checking UI");
                if (UIStateFactory.getInstance().isInactive()
                        && mBound) {
                    Utilities.LogDetailed("BroadcastReceiver", "onReceive", "fully closing");
                    mFullyClose = true;
                    fullyClose();
                }
            }, 2000);
        }
    };

    /**
     * A grant moves the permission chain forward; a cancelled request with empty arrays runs no
     * loop iteration and so stops the chain.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==REQUEST_PERMISSIONS_ID) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                // In radon or cargo mode a refused background location is counted as granted, so
                // the chain goes on to the next permission.
                if ((AppConfig.get().RADON_MODE || AppConfig.get().CARGO_MODE)
                        && permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    grantResults[i] = PackageManager.PERMISSION_GRANTED;
                }
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // As soon as fine location is granted, the map page can show the device's own
                    // position.
                    if (AppConfig.get().MAP
                            && permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (mMapFragment != null) {
                            mMapFragment.setMyLocationEnabled();
                        }
                    }
                    doPermissions();
                } else {
                    runOnUiThread(() -> {
                        AlertDialog.Builder permissionDialogBuilder =
                                new AlertDialog.Builder(GammaPixActivity.this);
                        permissionDialogBuilder.setIcon(R.drawable.icon);
                        // When the platform still allows a rationale, the dialog explains and OK
                        // asks again. Otherwise the request is treated as refused for good: an
                        // alert notification and the dialog both lead to this app's system
                        // settings page.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            if (permission.equals(Manifest.permission.CAMERA)) {
                                permissionDialogBuilder.setMessage(R.string.permission_camera_rationale);
                            } else {
                                permissionDialogBuilder.setMessage(R.string.permission_location_rationale);
                            }
                            permissionDialogBuilder.setPositiveButton(getText(R.string.button_ok), (dialog, which) -> {
                                doPermissions();
                            });
                        } else {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getPackageName(), null));
                            Notifications.updateAlertNotification(getApplicationContext(),
                                    getString(R.string.notification_please_grant_permissions),
                                    intent);

                            if (permission.equals(Manifest.permission.CAMERA)) {
                                permissionDialogBuilder.setMessage(R.string.permission_denied_camera);
                            } else {
                                permissionDialogBuilder.setMessage(R.string.permission_denied_location);
                            }
                            permissionDialogBuilder.setPositiveButton(getText(R.string.button_ok), (dialog, which) -> {
                                startActivity(intent);
                            });
                        }
                        AlertDialog alertDialog = permissionDialogBuilder.create();
                        alertDialog.show();
                    });
                }
            }
        }
        // With log writing on, notes in the log when external storage permission is missing.
        if (AppConfig.get().WRITE_LOGS
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Utilities.Log("WRITE_EXTERNAL_STORAGE permission has NOT been granted. Requesting permission.");
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Detaches the service's model callback before unbinding. An unbind that throws is swallowed,
     * and the service reference is always cleared.
     */
    void fullyClose() {
        if (mService != null) {
            mService.unregisterModelCallback();
        }
        try {
            if (mBound) {
                getApplicationContext().unbindService(mConnection);
                Utilities.LogDetailed("GammaPixActivity", "fullyClose", "Service Unbound");
            }
        } catch (Exception ignored) {
        }
        mService = null;
    }

    private long mLastContinueClickTime = 0;
    /**
     * Debounced like buttonDone, sending CONTINUE_BUTTON.
     */
    public void buttonContinue(View v) {
        if ((SystemClock.elapsedRealtime() - mLastContinueClickTime) > MIN_CLICK_INTERVAL) {
            disableButton(v);
            mService.triggerEvent(Event.CONTINUE_BUTTON);
            mLastContinueClickTime = SystemClock.elapsedRealtime();
        }
    }

    private long mLastCancelClickTime = 0;
    /**
     * In radon mode the cancel flag is stored even for a tap ignored by the debounce.
     */
    public void buttonCancel(View v){
        if ((SystemClock.elapsedRealtime() - mLastCancelClickTime) > MIN_CLICK_INTERVAL) {
            disableButton(v);
            mService.triggerEvent(Event.CANCEL_BUTTON);
            mLastCancelClickTime = SystemClock.elapsedRealtime();
        }
        if (AppConfig.get().RADON_MODE) {
            Settings.setCancelReading(getApplicationContext(), true);
        }
    }

    private long mLastDismissClickTime = 0;
    /**
     * Logs the tapped view, then debounces like the other buttons and sends DISMISS_BUTTON.
     */
    public void buttonDismiss(View v){
        Utilities.Log(v.toString());
        if ((SystemClock.elapsedRealtime() - mLastDismissClickTime) > MIN_CLICK_INTERVAL) {
            disableButton(v);
            mService.triggerEvent(Event.DISMISS_BUTTON);
            mLastDismissClickTime = SystemClock.elapsedRealtime();
        }
    }

    private long mLastPauseClickTime = 0;
    /**
     * Debounced pause and resume buttons; each keeps its own timestamp.
     */
    public void buttonPause(View v){
        if ((SystemClock.elapsedRealtime() - mLastPauseClickTime) > MIN_CLICK_INTERVAL) {
            disableButton(v);
            mService.triggerEvent(Event.PAUSE_BUTTON);
            mLastPauseClickTime = SystemClock.elapsedRealtime();
        }
    }

    private long mLastResumeClickTime = 0;
    public void buttonResume(View v){
        if ((SystemClock.elapsedRealtime() - mLastResumeClickTime) > MIN_CLICK_INTERVAL) {
            disableButton(v);
            mService.triggerEvent(Event.RESUME_BUTTON);
            mLastResumeClickTime = SystemClock.elapsedRealtime();
        }
    }
    private long mLastSingleClickTime = 0;
    /**
     * The camera and location usage notification is shown on every tap, including ones the
     * debounce ignores.
     */
    public void buttonSingleStage(View v){
        Notifications.showLocationCameraUsageNotification(this);
        if ((SystemClock.elapsedRealtime() - mLastSingleClickTime) > MIN_CLICK_INTERVAL) {
            disableButton(v);
            mService.triggerEvent(Event.SINGLE_STAGE_BUTTON);
            mLastSingleClickTime = SystemClock.elapsedRealtime();
        }
    }

    private long mLastThreeClickTime = 0;
    public void buttonThreeStage(View v){
        Notifications.showLocationCameraUsageNotification(this);
        if ((SystemClock.elapsedRealtime() - mLastThreeClickTime) > MIN_CLICK_INTERVAL) {
            disableButton(v);
            mService.triggerEvent(Event.THREE_STAGE_BUTTON);
            mLastThreeClickTime = SystemClock.elapsedRealtime();
        }
    }

    private long mLastRealClickTime = 0;
    /**
     * mLastRealClickTime is shared by the real-time, continuous and cargo buttons, so a tap on any
     * of them within a second of an accepted tap on another is ignored.
     */
    public void buttonRealTime(View v){
        Notifications.showLocationCameraUsageNotification(this);
        if ((SystemClock.elapsedRealtime() - mLastRealClickTime) > MIN_CLICK_INTERVAL) {
            disableButton(v);
            mService.triggerEvent(Event.REAL_TIME_BUTTON);
            mLastRealClickTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Clears the cargo metadata, then starts accumulation in radon mode or real-time mode
     * otherwise. In radon mode it also clears the radon metadata before the event, and afterwards
     * resets the cancel flag and the stored reading data so a new reading starts clean.
     */
    public void buttonContinuousMode(View v){
        Notifications.showLocationCameraUsageNotification(this);
        if ((SystemClock.elapsedRealtime() - mLastRealClickTime) > MIN_CLICK_INTERVAL) {
            Settings.setCargoInspectionMetadata(getApplicationContext(), null);
            disableButton(v);
            if (AppConfig.get().RADON_MODE) {
                Settings.setRadonMetadata(getApplicationContext(), null);
                mService.triggerEvent(Event.ACCUMULATE);
            } else {
                mService.triggerEvent(Event.REAL_TIME_BUTTON);
            }
            mLastRealClickTime = SystemClock.elapsedRealtime();
            if (AppConfig.get().RADON_MODE) {
                Settings.setCancelReading(getApplicationContext(), false);
                Settings.clearRadonReadingData(getApplicationContext());
            }
        }
    }

    /**
     * Debounced through the shared real-time timestamp, sending INSPECT_CARGO_BUTTON.
     */
    public void buttonInspectCargo(View v){
        Notifications.showLocationCameraUsageNotification(this);
        if ((SystemClock.elapsedRealtime() - mLastRealClickTime) > MIN_CLICK_INTERVAL) {
            disableButton(v);
            mService.triggerEvent(Event.INSPECT_CARGO_BUTTON);
            mLastRealClickTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * No debounce; the camera preference is forced to camera "0" before the background event is
     * sent, and the progress bar appears only in the START state.
     */
    public void buttonGetRadonBackground(View v) {
        Notifications.showLocationCameraUsageNotification(this);
        disableButton(v);
        Settings.setCurrentCameraPreference(this, "0");
        final State currentState = mService.getState();
        if (currentState == State.START) {
            ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.initProgressBar);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        mService.triggerEvent(Event.AUGMENT_BACKGROUND);
    }
    private long mLastMoreClickTime = 0;
    /**
     * Debounced buttons for more time, more real-time and return to start; each keeps its own
     * timestamp.
     */
    public void buttonMore(View v){
        if ((SystemClock.elapsedRealtime() - mLastMoreClickTime) > MIN_CLICK_INTERVAL) {
            disableButton(v);
            mService.triggerEvent(Event.MORE_BUTTON);
            mLastMoreClickTime = SystemClock.elapsedRealtime();
        }
    }
    private long mLastMoreRealClickTime = 0;
    public void buttonMoreRealtime(View v){
        if ((SystemClock.elapsedRealtime() - mLastMoreRealClickTime) > MIN_CLICK_INTERVAL) {
            disableButton(v);
            mService.triggerEvent(Event.MORE_REALTIME_BUTTON);
            mLastMoreRealClickTime = SystemClock.elapsedRealtime();
        }
    }
    private long mLastGotoClickTime = 0;
    public void buttonGotoStart(View v){
        if ((SystemClock.elapsedRealtime() - mLastGotoClickTime) > MIN_CLICK_INTERVAL) {
            disableButton(v);
            mService.triggerEvent(Event.GOTO_START);
            mLastGotoClickTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Only a change of radiation units recomputes the dose, because the unit decides how the same
     * value is formatted; a null key never matches.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // key is null when the preferences are cleared
        if ("pref_radiation_units".equals(key)) {
            calculateDose();
        }

    }

}
