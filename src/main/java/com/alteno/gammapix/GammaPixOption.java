package com.alteno.gammapix;

/**
 * Option codes for the reading engine. They are plain ints, not bit flags. DEBUG_INFO is 0x03,
 * which equals MEASURE_BACKGROUND | TEST_MODE, so codes cannot be combined with OR. Every code
 * must stay distinct, because toString switches on them and duplicate case labels do not compile.
 */
public class GammaPixOption {

    /**
     * Constants defining the various options that can be configured for execution of the underlying reading algorithm.
     */

    /* Reading Parameters */

    /**
     * Set the measure_background flag
     */
    public static final int MEASURE_BACKGROUND = 0x01;

    /**
     * Set to test mode
     */
    public static final int TEST_MODE = 0x02;

    /**
     * Set to output debugging information
     */
    public static final int DEBUG_INFO = 0x03;

    /**
     * Ignore ambient radiation measured by the sensor
     */
    public static final int IGNORE_NOISE = 0x05;

    /**
     * Code 0x04 is not assigned among the reading parameters.
     */
    public static final int FIND_PEAKS_ONLY = 0x06;

    /**
     * Typically the algorithm will stop processing when one event is
     * detected. This parameter disables that behavior and continues
     * past the limits of the buffer.
     */
    public static final int FINISH_REGARDLESS = 0x07;

    /**
     * This parameter tells the algorithm not to adjust it's threshold
     * based on the noise level detected.
     * TODO: does it disable data reduction as well or that separate?
     */
    public static final int DISABLE_AUTOMATIC_THRESHOLD_AND_REDUCTION = 0x08;


    /**
     * If peaks above threshold are being detected when they shouldn't
     * be (even when automatic threshold and reduction is disabled)
     * this instructs the algorithm to ignore them.  If this happens
     * it is a good idea to file a bug report to have the device
     * added to an ignore list, and the algorithm also normally
     * adjusts for such a device if the ambient-noise has been
     * measured as well (e.g. after setting the
     * DISABLE_AUTOMATIC_THRESHOLD_AND_REDUCTION parameter).
     */
    public static final int USE_RAW_HIT_RATE = 0x9;

    /* Image Settings */

    /**
     * The width's of the image frames/columns to hint for algorithmic purposes
     */
    public static final int FRAME_WIDTH = 0x441;

    /**
     * The height of the image frames/rows to hint for algorithmic purposes
     */
    public static final int FRAME_HEIGHT = 0x442;

    /**
     * Assume that each plane of color contains a separate image
     */
    public static final int PLANAR_CHANNELS = 0x800;

    /**
     * Assume that each color triplet contains a color pixel
     */
    public static final int INTERWOVEN_CHANNELS = 0x801;

    /**
     * Assume that the data leads with the alpha triplet
     */
    public static final int ALPHA_LEADING = 0x401;

    /**
     * The corner x value of where the image starts
     */
    public static final int LOWER_X = 0x241;

    /**
     * The corner y value of where the image starts
     */
    public static final int LOWER_Y = 0x243;

    /**
     * The corner x value of where the image ends
     */
    public static final int UPPER_X = 0x242;

    /**
     * The corner y value of where the image ends
     */
    public static final int UPPER_Y = 0x244;


    /**
     * Shares the 0x24x block with the crop corners. The corners are not numbered in declaration
     * order: UPPER_X is 0x242 and LOWER_Y is 0x243.
     */
    public static final int EXPECTED_NUMBER_OF_FRAMES = 0x245;

    /// Calibration Settings ///

    /**
     * How much energy is needed to trigger a positive detection
     *
     * The value of this is determined at calibration time.  *docs needed!*
     * TODO: find out what this parameter means
     */
    public static final int THRESHOLD_F = 0x281;

    /**
     * The maximum energy a single pixel must reach for it to be
     * considered part of an event rather than noise
     *
     * The value of this is determined at calibration time.  *docs needed!*  TODO: improve docs
     */
    public static final int THRESHOLD_A = 0x282;

    /**
     * Total energy required for a positive to be detected
     *
     * The value of this is determined at calibration time.  *docs needed!*  TODO: improve docs
     */
    public static final int THRESHOLD_S = 0x283;


    /// Color Channel Ordering ///

    /**
     * This option specifies the given order of the color channels in
     * the bitmap.
     */
    public static final int CHANNEL_ARRANGEMENT = 0x444;

    /**
     * This option specifies the amount of data to be thrown out before
     * the data set is given to the algorithm.
     */
    public static final int DATA_REDUCTION = 0x445;

    /**
     * The number of times the image will be redrawn if its an
     * interwoven channel.
     */
    public static final int ACCUMULATE_COUNT = 0x446;

    /// Scaling Options ///

    /**
     * The ratio of width to height of pixels current capture device
     * If the pixels are square, the ratio is 1.0.
     * If pixels are rectangular, the ratio can be less than or more than 1.0.
     *
     * Examples:
     * 0.50 means each pixel is half as wide as it is tall
     * 2.00 means each pixel is twice as wide as it is tall
     * 1.33 means each pixel is 133% as wide as it is tall
     */
    public static final int PIXEL_SIZE_RATIO = 0x448;

    /// Device Information ///

    public static final int CAMERA_NUMBER = 0x501;
    /**
     * Code 0x502 is not assigned between CAMERA_NUMBER and MANUFACTURER.
     */
    public static final int MANUFACTURER = 0x503;
    public static final int MODEL = 0x504;
    public static final int CAMERA_IDENTIFIER = 0x505;
    public static final int MODE_ID = 0x506;


    /// Calibration options ///
    public static final int DEVICE_CALIBRATION = 0xc01;

    /**
     * How much thermal noise is on the sensor
     */
    public static final int SENSITIVITY_LEVEL = 0x600;


    /// Scripting options ///
    public static final int SCRIPT = 0xa00;
    public static final int SCRIPT_OPTION = 0xa01;


    /// Debugging options ///
    public static final int KEEP_LOGS = 0xc00;
    public static final int LOG_PATH = 0xc80;
    /**
     * INIT_PHASES sits at 0x41, outside the 0xc00 range of the other debugging options it is
     * grouped with.
     */
    public static final int INIT_PHASES = 0x41;


    /**
     * How the image data is formatted.
     */
    public static final int IMAGE_FORMAT = 0x50A;

    // Engineering options
    public static final int                SIMULATION_MODE    = 0xc40;
    /**
     * SIMULATION_MODE and SIMULATION_RESULT are adjacent codes in the 0xc4x block.
     */
    public static final int                SIMULATION_RESULT = 0xc41;

    /**
     * A collection of options that are so new that the opcode that will
     * interpret the option is unspecified. These are exposed anyway
     * since when users are throwing new features onto the engine at a high
     * rate, having to go through a "what option code should I use"
     * converstion can be a pain.
     */
    public static final int UNKNOWN = 0xfff;


    /**
     * Returns the name of the given option code.
     * @param option the option code
     * @return the option's name, or "INVALID(code)" if it is not known
     */
    public static String toString(int option) {
        // A new constant needs a case here. Without one, toString reports it as INVALID even
        // though it is a defined option.
        switch(option) {
            case MEASURE_BACKGROUND: return "MEASURE_BACKGROUND";
            case TEST_MODE: return "TEST_MODE";
            case DEBUG_INFO: return "DEBUG_INFO";
            case IGNORE_NOISE: return "IGNORE_NOISE";
            case FIND_PEAKS_ONLY: return "FIND_PEAKS_ONLY";
            case FINISH_REGARDLESS: return "FINISH_REGARDLESS";
            case DISABLE_AUTOMATIC_THRESHOLD_AND_REDUCTION: return "DISABLE_AUTOMATIC_THRESHOLD_AND_REDUCTION";
            case USE_RAW_HIT_RATE: return "USE_RAW_HIT_RATE";
            case FRAME_WIDTH: return "FRAME_WIDTH";
            case FRAME_HEIGHT: return "FRAME_HEIGHT";
            case PLANAR_CHANNELS: return "PLANAR_CHANNELS";
            case INTERWOVEN_CHANNELS: return "INTERWOVEN_CHANNELS";
            case ALPHA_LEADING: return "ALPHA_LEADING";
            case LOWER_X: return "LOWER_X";
            case LOWER_Y: return "LOWER_Y";
            case UPPER_X: return "UPPER_X";
            case UPPER_Y: return "UPPER_Y";
            case EXPECTED_NUMBER_OF_FRAMES: return "EXPECTED_NUMBER_OF_FRAMES";
            case THRESHOLD_F: return "THRESHOLD_F";
            case THRESHOLD_A: return "THRESHOLD_A";
            case THRESHOLD_S: return "THRESHOLD_S";
            case CHANNEL_ARRANGEMENT: return "CHANNEL_ARRANGEMENT";
            case DATA_REDUCTION: return "DATA_REDUCTION";
            case ACCUMULATE_COUNT: return "ACCUMULATE_COUNT";
            case PIXEL_SIZE_RATIO: return "PIXEL_SIZE_RATIO";
            case CAMERA_NUMBER: return "CAMERA_NUMBER";
            case MANUFACTURER: return "MANUFACTURER";
            case MODEL: return "MODEL";
            case CAMERA_IDENTIFIER: return "CAMERA_IDENTIFIER";
            case MODE_ID: return "MODE_ID";
            case DEVICE_CALIBRATION: return "DEVICE_CALIBRATION";
            case SENSITIVITY_LEVEL: return "SENSITIVITY_LEVEL";
            case SCRIPT: return "SCRIPT";
            case SCRIPT_OPTION: return "SCRIPT_OPTION";
            case KEEP_LOGS: return "KEEP_LOGS";
            case LOG_PATH: return "LOG_PATH";
            case INIT_PHASES: return "INIT_PHASES";
            case IMAGE_FORMAT: return "IMAGE_FORMAT";
            case SIMULATION_MODE: return "SIMULATION_MODE";
            case SIMULATION_RESULT: return "SIMULATION_RESULT";
            // UNKNOWN is a named code, so 0xfff gives "UNKNOWN" rather than the INVALID form.
            case UNKNOWN: return "UNKNOWN";
        }
        // Unlisted codes print in decimal, not hex. For example, 0x04 gives "INVALID(4)" and 0x502
        // gives "INVALID(1282)".
        return "INVALID".concat("(").concat(Integer.toString(option)).concat(")");
    }
}
