/*
 * Serves as the abstract base Application for a puzzle family. Crash reporting is set up before
 * creation; onCreate then seeds the rating preferences, applies the stored dark mode and registers
 * process and activity lifecycle listeners. The first activity created schedules appInitialize,
 * which runs the shared managers' timed actions and asks the subclass to build its built-in
 * volumes. The first resumed non-splash activity triggers either the first-run actions or an
 * auto-backup suggestion. Static state holds the application context, cached resource flags, the
 * rating-prompt gate and the class substitution map, and the static accessors assume onCreate has
 * already stored the context.
 */
package com.valvodex.generic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.DialogConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.config.ToastConfigurationBuilder;
import org.acra.data.StringFormat;
import org.xml.sax.SAXException;

public abstract class GenericApplication extends Application implements IPuzzleProgressCalculator, AppiraterDelegate {

    /** Usually here will be placed addition classes for the puzzle family in format: <br>
     * concreteClasses.put(GenGameSettings.class.getName(), FamilyGameSettings.class);*/
    protected static HashMap<String, Class<?>> concreteClasses = new HashMap<>();

    /**
     * Bound to the main looper, so the delayed start-up jobs run on the UI thread after the
     * current lifecycle callback returns.
     */
    private final Handler initHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate; every static accessor below dereferences it, so calling one earlier throws
     * a NullPointerException.
     */
    private static Context context;
    /**
     * Starts true and is cleared by the first consumeActiveFlag call.
     */
    private static Boolean appActiveFlag = true;
    /**
     * Cached value of the isBackupAndRestoreSupported resource, meaningful only once the flag
     * below is set.
     */
    private static Boolean isBackupAndRestoreSupported = false;
    /**
     * Set by the first getIsBackupAndRestoreSupported call, so the resource is read only once.
     */
    private static Boolean isBackupAndRestoreSupportedChecked = false;
    /**
     * Gate for the rating prompt: set by setCanPromptForRating, cleared on process pause and
     * consumed by appiraterShouldDisplayAlert.
     */
    private static boolean canPromptForRating = false;
    /**
     * Kept up to date by the process lifecycle observer registered in onCreate.
     */
    private static boolean isAppInForground = true;
    /**
     * Written by subclasses and returned unchanged by getBuiltinVolumesCount.
     */
    protected static int builtinVolumesCount = 0;

    /**
     * Three-state cache: -1 means not yet read, 1 true and 0 false, so the resource lookup happens
     * once.
     */
    private static int isMultiSudokuFlag = -1;
    public static boolean isMultiSudoku() {
        if(isMultiSudokuFlag == -1) isMultiSudokuFlag = GenericApplication.getAppContext().getResources().getBoolean(R.bool.isMultiSudoku)?1:0;
        return (isMultiSudokuFlag == 1);
    }

    /**
     * Uses the same -1/1/0 caching as isMultiSudokuFlag; getPuzzleSize in the info parser branches
     * on this value.
     */
    private static int isDotAPixFlag = -1;
    public static boolean isDotAPix() {
        if(isDotAPixFlag == -1) isDotAPixFlag = GenericApplication.getAppContext().getResources().getBoolean(R.bool.isDot_a_Pix)?1:0;
        return (isDotAPixFlag == 1);
    }

    /**
     * Written through setCurrentActivity; the reachability observer in appInitialize reads it to
     * skip refreshes while a puzzle screen is current.
     */
    private Activity currentActivity = null;


    /**
     * Runs before onCreate, so crash reporting is configured before any start-up code below
     * executes. Reports are key-value lists holding only the listed fields, with a crash toast, a
     * dialog asking for a comment and an HTTP sender as plugins.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Set up ACRA.
        ACRA.init(
                this,
                new CoreConfigurationBuilder()
                        .withBuildConfigClass(BuildConfig.class)
                        .withReportFormat(StringFormat.KEY_VALUE_LIST)
                        .withPluginConfigurations(
                                new ToastConfigurationBuilder()
                                        .withText(getString(R.string.AcraCrashToastText))
                                        .build(),
                                new DialogConfigurationBuilder()
                                        .withTitle("")
                                        .withText(getString(R.string.AcraCrashDialogText))
                                        .withCommentPrompt(getString(R.string.AcraCrashCommentPrompt))
                                        .build(),
                                new HttpSenderConfigurationBuilder()
                                        .withUri("http://mobile.crashreports.example/acra_report.aspx")
                                        .build())
                        .withReportContent(
                                ReportField.REPORT_ID,
                                ReportField.PACKAGE_NAME,
                                ReportField.APP_VERSION_CODE,
                                ReportField.APP_VERSION_NAME,
                                ReportField.ANDROID_VERSION,
                                ReportField.BRAND,
                                ReportField.PHONE_MODEL,
                                ReportField.USER_COMMENT,
                                ReportField.STACK_TRACE,
                                ReportField.DISPLAY,
                                ReportField.CRASH_CONFIGURATION,
                                ReportField.AVAILABLE_MEM_SIZE,
                                ReportField.TOTAL_MEM_SIZE,
                                ReportField.PRODUCT,
                                ReportField.USER_APP_START_DATE,
                                ReportField.USER_CRASH_DATE),
                false);
    }

    /**
     * The context is stored first because every static helper used later in this method reads it;
     * the remaining steps only register listeners or schedule work.
     */
    @SuppressLint("CommitPrefEdits")
    @SuppressWarnings("ConstantConditions"/*""getApplicationContext()" always non-null!*/)
    @Override
    public void onCreate() {

        super.onCreate();

        context = getApplicationContext();

        // Rating data lives in a store named after the package, separate from getUserDefaults,
        // which is named after the family.
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // Seeds the last prompt time only on the first launch; commit writes synchronously, so the
        // value exists before the rating setup below runs.
        if (!preferences.contains("cpAppiraterLastPromptDate")) {

            // ensure we don't trigger the Rating prompt at once
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("cpAppiraterLastPromptDate", new Date().getTime());
            editor.commit();
        }

        //===============================================================================
        // Rating prompt setup.
        {
            Appirater.setUsesUntilPrompt(0);
            Appirater.setDaysUntilPrompt(0);
            Appirater.setSigEventsUntilPrompt(3);

            Appirater.setTimeBeforeReminding(5);
            // Registers this application as the delegate; the delegate methods at the end of this
            // class read and update the same package-named preferences.
            Appirater.setDelegate(this);
            Appirater.appLaunched(false);
        }

        //===============================================================================
        // Apply the stored dark mode setting if it differs from the current one.
        {
            int darkMode = GenSettingsActivity.getDarkMode();
            if (darkMode != GenAppUtils.getAppDarkMode()) {
                GenAppUtils.setAppDarkMode(darkMode);
            }
        }

        // Track whether the app is in the foreground; going to the background cancels
        // any pending rating prompt.
        ProcessLifecycleOwner.get().getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {

            // A pause revokes any pending permission to prompt, so a new
            // setCanPromptForRating(true) is needed after returning to the foreground.
            if(event == Lifecycle.Event.ON_PAUSE) {

                canPromptForRating = false;
                isAppInForground = false;

            } else if(event == Lifecycle.Event.ON_RESUME) {

                isAppInForground = true;
            }
        });


        //===============================================================================
        // Callbacks for all activities of the app, used for one-time start-up jobs.

        registerActivityLifecycleCallbacks( new ActivityLifecycleCallbacks() {

            // appStarted turns true once a non-splash activity has resumed. appInitialized ensures
            // appInitialize is scheduled once, even if several activities are created before that.
            boolean appStarted = false;
            boolean appInitialized = false;

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                if (!appStarted) {

                    if(!appInitialized) {

                        //===========================================================================
                        // Set external progress calculator into volume manager.
                        GenVolumesManager.getSharedManager().setPuzzleProgressCalculator( GenericApplication.this );

                        //===========================================================================
                        // Run the app initialization shortly after the first activity is created.

                        initHandler.postDelayed(() -> {
                            // initialization routines
                            appInitialize();

                        }, 500);

                        appInitialized = true;
                    }
                }
            }

            public void onActivityStarted(Activity a) { }

            public void onActivityResumed(Activity activity) {

                if (!appStarted) {

                    // This is read on every resume until appStarted is set. Resumes of the splash
                    // screen only write the backup suggestion time; the first non-splash resume
                    // decides the first-run path.
                    boolean alreadyRun = GenericApplication.getUserDefaults().getBoolean("AppWasRun", false);

                    // Example: a first run at T seconds stores T + 604800 as the suggestion time,
                    // which the else branch below compares against on later launches.
                    if(!alreadyRun && GenericApplication.getIsBackupAndRestoreSupported()) {
                        // Setup the first auto backup suggestion in 7 days.
                        GenCloudBackupManager.getSharedManager().setAutoBackupSuggestTime((new Date().getTime() / 1000) + 604800L);
                    }

                    // Start-up jobs are done once the splash screen activity has passed.
                    if(!(activity instanceof GenSplashActivity)) {

                        // firstTimeActions is posted rather than called, so it runs after this
                        // resume callback returns. AppWasRun is written right away, so later
                        // launches take the backup branch instead.
                        if(!alreadyRun) { // is the first running?

                            initHandler.postDelayed(() -> {
                                // one time activities
                                firstTimeActions(activity);

                            }, 0);

                            SharedPreferences.Editor editor = GenericApplication.getUserDefaults().edit();
                            editor.putBoolean("AppWasRun", true);
                            editor.apply();

                        } else if(GenericApplication.getIsBackupAndRestoreSupported()) {

                            // Suggest enabling auto backup if it is off and the suggestion time has come.

                            long currentSeconds = new Date().getTime() / 1000;
                            long suggestAutoBackupTime = GenCloudBackupManager.getSharedManager().getAutoBackupSuggestTime();

                            // An interval of Long.MAX_VALUE is treated as auto backup being off.
                            // Example: with a suggestion time of 1000 and a current time of 1500
                            // seconds, the dialog is posted and the next time becomes 1500 +
                            // 7776000.
                            if (GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == Long.MAX_VALUE && currentSeconds > suggestAutoBackupTime) {
                                initHandler.postDelayed(() -> {
                                    // Suggest auto backup activity
                                    suggestAutoBackup(activity);

                                }, 0);

                                // Next suggestion in 90 days.
                                GenCloudBackupManager.getSharedManager().setAutoBackupSuggestTime(currentSeconds + 7776000L);
                            }
                        }
                        // Set only inside the non-splash branch, so a splash activity leaves the
                        // start-up checks pending for the next resume.
                        appStarted = true;
                    }
                }
            }

            public void onActivityPaused(Activity a) { }

            public void onActivityStopped(Activity a) { }

            public void onActivitySaveInstanceState(Activity a, Bundle b) { }

            public void onActivityDestroyed(Activity a) { }
        });
    } // onCreate()

    //======================================================================================================
    protected void appInitialize() {

        // Runs on the main thread 500 ms after the first activity is created. An override that
        // skips super loses the manager timed actions, the reachability observer and the volume
        // setup.
        Log.d("Generic Application: initial create started");

        //===========================================================================
        // Perform timed actions by all shared managers.

        GenConfigurationManager.getSharedManager().performTimedActions();
        GenInAppPurchaseManager.getSharedManager().performTimedActions();
        GenServerInfoManager.getSharedManager().performTimedActions();
        // Cloud backup timed actions run only when the resource flag allows backup.
        if(GenericApplication.getIsBackupAndRestoreSupported()) {
            GenCloudBackupManager.getSharedManager().performTimedActions();
        }
        GenNetworkManager.getSharedManager().startMonitoring();

        // Each reachability change that ends in a reachable network re-runs the configuration and
        // purchase timed actions, unless a puzzle screen is current.
        GenNotificationCenter.getSharedCenter().addObserver("systemReachabilityChanged", null, notification -> {
            if (GenNetworkManager.getSharedManager().isReachable())
                if(!(getCurrentActivity() instanceof GenPuzzleActivity)) {

                    GenConfigurationManager.getSharedManager().performTimedActions();
                    GenInAppPurchaseManager.getSharedManager().performTimedActions();
                }
        });

        //===========================================================================
        // To build and load up the volumes, if it is necessary.

        GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();

        try {

            // Subclass hook that builds the built-in volumes. Any of its declared exceptions, or
            // any other exception in this block, is logged, and the first-volume defaults are then
            // left unset.
            GenericApplication.this.builtinVolumes();

            //===========================================================================
            // Set the first volume id and puzzle id properties for the given application.

            if(volumesManager.getCurrentVolume() == null) {

                // This runs only when no volume is current yet: the first volume in the family
                // database and its first puzzle become current.
                GenVolumesManager.Volume firstVolume = volumesManager.getFamily().getVolumesDatabase().get(0);

                volumesManager.setCurrentVolumeId(firstVolume.getVolumeId());
                volumesManager.setCurrentPuzzleId(firstVolume.getPuzzleAtIndex(0).getPuzzleId());
            }

        } catch (Exception e) {

            Log.e("Generic Application: Failed to build internal volumes. Error: %s", e.getMessage());
        }

        Log.d("Generic Application: initial create and load completed");

    } // appInitialize()

    //======================================================================================================
    protected void firstTimeActions(Activity activity) {
        // Some essential job related to the application specific
        // needs to be done one time on the first run.
    }

    //======================================================================================================
    protected void suggestAutoBackup(Activity activity) {

        // The dialog can't be dismissed by back or an outside tap. Cancel closes it, so the
        // suggestion returns only at the next scheduled time. Open Settings starts the family's
        // concrete auto-backup settings screen with a slide-down transition.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.GenAutoBackupAlertTitle)
                .setMessage(R.string.GenAutoBackupAlertMessage)
                .setCancelable(false)

                .setNegativeButton(R.string.GenButtonTitleCancel, null)

                .setPositiveButton(R.string.GenButtonTitleOpenSettings, (dialog, id) -> {

                    Class<?> concreteCls = GenericApplication.getConcreteClass( GenSettingsAutoBackupActivity.class );

                    Intent intent = new Intent(activity, concreteCls);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    //===========================================================
    protected abstract void builtinVolumes()
            throws ParserConfigurationException, IOException, SAXException, XPathExpressionException;

    // Logs the path of the given file and, recursively, of everything below it.
    private void printDir(File dir) {

        // Prints each path before descending, so the output is in pre-order. listFiles returns
        // null for non-directories or on I/O errors, and the null check treats that as having no
        // children.
        Log.d(dir.getAbsolutePath());

        if(!dir.isFile()) {

            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {

                    printDir(file);
                }
            }
        }
    }


    //===========================================================
    public static Context getAppContext() {
        return GenericApplication.context;
    }

    public static SharedPreferences getUserDefaults() {
        // Opens the family-named store on each call; this requires onCreate to have stored the
        // context.
        return GenericApplication.context.getSharedPreferences(GenAppUtils.getFamilyName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns true only on the first call in the process and false afterwards, so one caller can
     * act on app activation.
     */
    public static Boolean consumeActiveFlag() {
        Boolean value           = GenericApplication.appActiveFlag;
        GenericApplication.appActiveFlag = false;
        return value;
    }

    /**
     * The foreground check happens at call time; a later pause clears the gate again through the
     * lifecycle observer.
     */
    public static void setCanPromptForRating(boolean mode) {
        // Rating prompts are only allowed while the app is in the foreground.
        canPromptForRating = (mode && isAppInForground);
    }

    public static Boolean getIsBackupAndRestoreSupported() {

        // Lazily reads the resource once; the two Boolean fields act as the cached value and its
        // filled marker.
        if(!GenericApplication.isBackupAndRestoreSupportedChecked) {

            GenericApplication.isBackupAndRestoreSupported =
                (GenericApplication.context.getResources()).getBoolean(R.bool.isBackupAndRestoreSupported);
            GenericApplication.isBackupAndRestoreSupportedChecked = true;
        }
        return GenericApplication.isBackupAndRestoreSupported;
    }

    public static Resources getAppResources() {
        return GenericApplication.context.getResources();
    }

    public static Activity getCurrentActivity() {
        // Casts the stored application context back to this class; this works because
        // getApplicationContext returns the Application instance stored in onCreate.
        return ((GenericApplication) context).currentActivity;
    }
    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    //===========================================================
    public static Class<?> getConcreteClass(Class<?> cls) {

        // Lookup is by fully qualified name, and with no mapping the argument itself is returned.
        // Example: if the map ties GenGameSettings's name to FamilyGameSettings, passing
        // GenGameSettings.class yields FamilyGameSettings.class.
        String className = cls.getName();

        if(GenericApplication.concreteClasses.containsKey(className)) {

            return GenericApplication.concreteClasses.get(className);

        } else return cls;
    }

    /**
     * Null args selects the public no-argument constructor. Otherwise it uses the public
     * constructor whose parameter types are exactly the runtime classes of the arguments: an
     * Integer argument matches an Integer parameter but not an int or Number one. Any reflection
     * failure, including a null element in args, is logged and yields null, so callers must check
     * the result.
     */
    public static Object createConcreteObject(Class<?> exampleClass, Object[] args) {

        Class<?> concreteClass = GenericApplication.getConcreteClass( exampleClass );

        try {
            Object object;
            if (args == null) {
                object = concreteClass.getConstructor().newInstance();
            } else {
                Class[] types = new Class[args.length];
                for (int i = 0; i < types.length; i++) {
                    types[i] = args[i].getClass();
                }
                Constructor<?> constructor = concreteClass.getConstructor(types);
                object = constructor.newInstance(args);
            }
            return object;

        } catch (Exception exc) {
            Log.e("Concrete object creation failed for %s (%s)", exampleClass.getName(), (args != null) ? Arrays.toString(args) : "");
            return null;
        }
    }

    public static int getBuiltinVolumesCount() {
        return GenericApplication.builtinVolumesCount;
    }

    /**
     * Example: orders 3, 2, 1 stay as they are, while 1, 2, 3 or 2, 2, 1 become -1, -2, -3 by list
     * position. Lists of zero or one volume are never renumbered.
     */
    protected void orderBuiltinVolumes(List<GenVolumesManager.Volume> volumes) {

        // Keep the orders only if they are strictly descending; otherwise renumber them -1, -2, ...
        boolean isAutosort = true;
        {
            // The loop stops at the first adjacent pair that is not strictly descending.
            for(int i = 0; i < (volumes.size() - 1) && isAutosort; i++) {

                GenVolumesManager.Volume volume1 = volumes.get(i + 0);
                GenVolumesManager.Volume volume2 = volumes.get(i + 1);

                if (volume1.getOrder() <= volume2.getOrder()) {
                    isAutosort = false;
                }
            }
        }

        if(!isAutosort) {
            for (int i = 0; i < volumes.size(); i++) {

                GenVolumesManager.Volume volume1 = volumes.get(i);

                volume1.setOrder(-(i + 1));
            }
        }
    } // orderBuiltinVolumes()


    //-------------------------------------------------------------------------------
    // return true if the message should popup

    @Override
    public boolean appiraterShouldDisplayAlert(Appirater appirater) {

        // The flag is consumed even when the date check below rejects the prompt, so each
        // setCanPromptForRating(true) allows one attempt.
        if (!canPromptForRating) {
            return false;
        }

        // Automatically reset back to false.
        canPromptForRating = false;

        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        long lastPromptDate = preferences.getLong("cpAppiraterLastPromptDate", 0);
        boolean alreadyPrompt = preferences.getBoolean("cpAppiraterAlreadyPrompt", false);

        // Example: a prompt answered 30 days ago gives 30 < 90 days, so no prompt; after 91 days
        // one is allowed. Before any prompt the wait is zero, so the stored date does not block
        // it.
        int daysBetween = alreadyPrompt ? 90 : 0; // wait 90 days after a previous prompt

        long now = new Date().getTime();

        if ((now - lastPromptDate) < 86400000L * daysBetween) {
            return false;
        }

        return true;
    } // appiraterShouldDisplayAlert()

    //-------------------------------------------------------------------------------

    @Override
    public void appiraterDidDeclineToRate(Appirater appirater) {

        // Declining and opting to rate store the same values, so both start the 90-day wait;
        // commit writes synchronously.
        Context context = GenericApplication.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("cpAppiraterLastPromptDate", new Date().getTime());
        editor.putBoolean("cpAppiraterAlreadyPrompt", true);
        editor.commit();
    }


    @Override
    public void appiraterDidOptToRate(Appirater appirater) {

        Context context = GenericApplication.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("cpAppiraterLastPromptDate", new Date().getTime());
        editor.putBoolean("cpAppiraterAlreadyPrompt", true);
        editor.commit();
    }
}
