package com.alteno.gammapix.state;

/**
 * Inputs to the state machine; each one is passed to StateImpl.handleEvent. Analysis statuses map
 * onto RADIATION_DETECTED, NO_RADIATION_DETECTED and INSUFFICIENT_DATA, and a marginal detection
 * becomes RESULTS_UNCLEAR.
 */
public enum Event
{
    ACCUMULATE,                 // Measure radiation
    ANALYSIS_FAILED,
    APP_UPGRADE_DONE,
    AUGMENT_BACKGROUND,
    BACKGROUND_READY,
    BACKGROUND_UNUSABLE,
    BACKGROUND_USABLE,
    BACK_BUTTON,                // User clicked back button
    BAD_CAMERA,
    BAD_FRAME,
    CALIBRATION_UPDATED,
    CAMERA_READY,
    CANCEL_BUTTON,              // Back out of a measurement
    CONTINUE_BUTTON,
    COUNTDOWN_CANCELLED,
    /**
     * SimWakeAndTakeReading raises this as soon as its countdown starts.
     */
    COUNTDOWN_EXPIRED,          // Independent of any user action
    DIMENSION_MISMATCH,         // Picture size doesn't match what we ask for
    DISMISS_BUTTON,
    DONE_BUTTON,
    END_SERIES_BUTTON,
    GAIN_CHANGE,
    GAIN_ERROR,
    GOTO_START,
    INITIALIZED,
    INITIALIZE_BUTTON,          // Start initialization process
    INITIALIZE_LIBRARY,
    INSPECT_CARGO_BUTTON,
    INSUFFICIENT_DATA,
    LIBRARY_CREATED,
    LIBRARY_INITIALIZED,
    LICENSE_DONE,
    LICENSE_INVALID,            // License lookup fails
    LICENSE_VALID,              // License lookup succeeded
    LOADING,
    MEASUREMENT_COMPLETE,
    MORE_BUTTON,                // User interface
    MORE_REALTIME_BUTTON,       // User interface
    NEEDS_INITIALIZATION,
    /**
     * SimRealTimeReading also raises this when a stage ends with an unexpected analysis status.
     */
    NETWORK_LICENSE_FAILED,     // Background
    NETWORK_LICENSE_READY,      // Background
    NEW_LICENSE,                // Background
    NOISY_DEVICE,               // Background
    NO_LICENSE,                 // Background
    NO_RADIATION_DETECTED,
    PAUSE_BUTTON,
    RADIATION_DETECTED,
    REAL_TIME_BUTTON,           // User interface
    REGISTERED,                 // Background
    REGISTERED_UI,              // User interface
    REINITIALIZATION_REQUIRED,  // Library error
    REINITIALIZE_LIBRARY,
    RESULTS_READY,
    RESULTS_UNCLEAR,
    RESUME,                     // Restart after pause/cancel
    RESUME_BUTTON,
    SINGLE_STAGE_BUTTON,
    /**
     * SimWakeAndTakeReading raises this itself once its posting thread ends.
     */
    STAGE_COMPLETE,             // Internal generated at the end of each stage
    START_MEASUREMENT,          // Kicks off first stage
    START_MEASURING,
    THREE_STAGE_BUTTON,         // User interface
    UNKNOWN_BUTTON,
    UNREGISTERED_UI,
    UPDATE_DATABASE,
    UPGRADE_DATABASE,
    UPGRADE_SETTINGS,
    WAKE_AND_TAKE,
    WAKE_AND_TAKE_REAL_TIME,
    CLOSE_MANAGERS,
    BAD_MOMENTS,
    PREWARM_START,
    PREWARM_STOP,
    NETWORK_INVALID_LICENSE,
    RESTART_CAMERA
}
