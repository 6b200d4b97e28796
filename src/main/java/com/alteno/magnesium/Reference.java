/*
 * Holds one reference configuration as immutable fields and converts it to and from JSON. Two
 * readers exist. FromJson7 handles the older flat layout, and the String constructor handles the
 * nested layout that generate writes. Both readers fill locals with sentinel defaults, read keys
 * in a fixed order inside one try block, and then build the instance. generate maps each sentinel
 * back to JSON null, and equals and hashCode compare all seventeen fields.
 */
package com.alteno.magnesium;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reference model for the Magnesium framework. An instance contains data about how the library
 * was used and configured.
 *
 */
public final class Reference implements Submittable {

    /**
     * Every field is set once by a constructor. Absent values use sentinels: null for objects and
     * strings, NaN for the doubles, Integer.MIN_VALUE for the ints, and -1 for mQuality.
     */
    private final PointList mHotPixels;
    private final String mPreprocessMode;
    private final String mLibVersion;
    private final String mTime;
    private final BackgroundReading mBackground;
    private final DetectionParameters mDetectionParameters;
    private final Preassessment mPreAssessment;
    private final int mAccumulate;
    private final double mPxSizeRatio;
    private final double mFps;
    private final int mHotCount;
    private final int mWidth;
    private final int mHeight;
    private final double mThresholdA;
    private final double mThresholdS;
    private final int mQuality;
    private final double mAdditionalRequired;

    /**
     * Create a reference model from the older JSON layout, where the detection parameters
     * sit at the top level of the document. Parsing stops at the first failure; the fields
     * read before it are kept and the rest keep their defaults.
     * @param json The JSON document.
     * @return The reference model.
     */
    public static Reference FromJson7(String json) {
        String libVersion = null;
        String detectMode = null;
        BackgroundReading background = null;
        String time = null;
        // These defaults are the same sentinels the String constructor uses, so a key that is
        // missing or never reached reads as absent.
        double fps = Double.NaN, thresholdS = Double.NaN, thresholdA = Double.NaN;
        int accumulate = Integer.MIN_VALUE, hotCount = Integer.MIN_VALUE;
        int width = Integer.MIN_VALUE, height = Integer.MIN_VALUE;
        DetectionParameters detectionParameters = null;
        double pxSizeRatio = Double.NaN;
        double additionalRequired = Double.NaN;

        try {
            // If the text is not valid JSON, this throws before any field is read, and the result
            // is a Reference with every field absent.
            JSONObject root = new JSONObject(json);
            // isNull is true both when the key is missing and when it holds JSON null, so both
            // cases keep the default.
            libVersion = root.isNull(JSON_ID.LIB_VERSION) ? null :
                    root.getString(JSON_ID.LIB_VERSION);
            // The older key "detectMode" has no JSON_ID constant. Its value is passed in the
            // preprocessMode slot of the constructor.
            detectMode = root.isNull("detectMode") ? null : root.getString("detectMode");
            fps = root.isNull(JSON_ID.FPS) ? Double.NaN : root.getDouble(JSON_ID.FPS);
            width = root.isNull(JSON_ID.WIDTH) ? Integer.MIN_VALUE
                    : root.getInt(JSON_ID.WIDTH);
            height = root.isNull(JSON_ID.HEIGHT) ? Integer.MIN_VALUE
                    : root.getInt(JSON_ID.HEIGHT);
            hotCount = root.isNull(JSON_ID.HOT_COUNT) ? Integer.MIN_VALUE
                    : root.getInt(JSON_ID.HOT_COUNT);
            if (!root.isNull(JSON_ID.HEIGHT)) {
                height = root.getInt(JSON_ID.HEIGHT);
            }
            thresholdS = root.isNull(JSON_ID.THRESHOLD_S) ? Double.NaN
                    : root.getDouble(JSON_ID.THRESHOLD_S);
            thresholdA = root.isNull(JSON_ID.THRESHOLD_A) ? Double.NaN
                    : root.getDouble(JSON_ID.THRESHOLD_A);
            if (!root.isNull(JSON_ID.ACCUMULATE)) {
                accumulate = root.getInt(JSON_ID.ACCUMULATE);
            }
            pxSizeRatio = root.isNull(JSON_ID.PX_SIZE_RATIO) ?
                    Double.NaN : root.getDouble(JSON_ID.PX_SIZE_RATIO);
            // The nested object is turned back into text and parsed by
            // BackgroundReading.FromJson7, not by the BackgroundReading String constructor that
            // the newer layout uses.
            background = root.isNull(JSON_ID.BACKGROUND) ? null :
                    BackgroundReading.FromJson7(root.getJSONObject(JSON_ID.BACKGROUND).toString());
            // This layout has no top-level time key. The time comes from the background's ISO
            // time, and it stays null when there is no background.
            if (background != null) {
                time = background.getTimeIso();
            }
            // DetectionParameters gets the whole document text, not a nested object, because its
            // values are read from the same top level.
            detectionParameters = new DetectionParameters(json);
            // This is read last, so a failure in any earlier step, such as a malformed background,
            // leaves it NaN.
            additionalRequired = root.isNull(JSON_ID.ADDITIONAL_REQUIRED) ? Double.NaN
                    : root.getDouble(JSON_ID.ADDITIONAL_REQUIRED);
        } catch (Exception e) {
            // Keep the fields parsed before the failure
        }

        // The older layout carries no hot pixel list, quality or pre-assessment. null, -1 and null
        // are passed, and generate writes them as JSON null.
        return new Reference(libVersion, detectMode, background, time, fps, accumulate,
                pxSizeRatio, detectionParameters, thresholdS, thresholdA, null, hotCount,
                width, height, -1, null, additionalRequired);
    }

    /**
     * Create a reference model.
     * @param libVersion The library version.
     * @param preprocessMode The reference scene preprocessing mode.
     * @param background Background readings.
     * @param time The time of reference.
     * @param fps Frames per second.
     * @param accumulate Number of accumulated frames.
     * @param pxSizeRatio Pixel size compensation ratio.
     * @param detectParams Detection parameters used.
     * @param thresholdS Threshold for pixel detection.
     * @param thresholdA Threshold for area detection.
     * @param hotPixels Pixels determined to be hot.
     * @param hotCount Total number of hot pixels in reference.
     * @param width Width of reference in pixels.
     * @param height Height of reference in pixels.
     * @param quality Pre-assessment quality of visual reference scene.
     * @param pre Pre-assessment readings for visual reference scene.
     * @param additionalRequired Additional required amount.
     */

    public Reference(
            final String libVersion,
            final String preprocessMode,
            final BackgroundReading background, final String time,
            final double fps, final int accumulate,
            final double pxSizeRatio,
            final DetectionParameters detectParams,
            final double thresholdS, final double thresholdA,
            final PointList hotPixels, final int hotCount,
            final int width, final int height,
            final int quality, final Preassessment pre,
            final double additionalRequired) throws IllegalArgumentException {
        // No argument is checked or copied. In particular, mHotPixels refers to the caller's list
        // itself.
        mLibVersion = libVersion;
        mPreprocessMode = preprocessMode;
        mBackground = background;
        mTime = time;
        mFps = fps;
        mAccumulate = accumulate;
        mPxSizeRatio = pxSizeRatio;
        mDetectionParameters = detectParams;
        mThresholdS = thresholdS;
        mThresholdA = thresholdA;
        mHotPixels = hotPixels;
        mHotCount = hotCount;
        mWidth = width;
        mHeight = height;
        mQuality = quality;
        mPreAssessment = pre;
        mAdditionalRequired = additionalRequired;

    }

    /**
     * Reads the layout that generate writes, where detection parameters, background and
     * pre-assessment are nested objects under their own keys. Keys are read in a fixed order, and
     * the first exception ends parsing. For example, a malformed preAssessment object leaves
     * detectionParameters, background, hotPixels, quality and additionalRequired at their
     * defaults, while libVersion through accumulate keep their parsed values.
     */
    @SuppressWarnings("all")
    public Reference(String json) throws IllegalArgumentException {
        String libVersion = null;
        String preprocessMode = null;
        BackgroundReading background = null;
        String time = null;
        double fps = Double.NaN, thresholdS = Double.NaN, thresholdA = Double.NaN;
        int accumulate = Integer.MIN_VALUE, hotCount = Integer.MIN_VALUE;
        int width = Integer.MIN_VALUE, height = Integer.MIN_VALUE;
        DetectionParameters detectionParameters = null;
        PointList hotPixels = null;
        double pxSizeRatio = Double.NaN;
        int quality = -1;
        Preassessment preassessment = null;
        double additionalRequired = Double.NaN;

        try {
            // Invalid JSON throws here, so every field keeps its default.
            JSONObject root = new JSONObject(json);
            libVersion = root.isNull(JSON_ID.LIB_VERSION) ? null :
                    root.getString(JSON_ID.LIB_VERSION);
            preprocessMode = root.isNull(JSON_ID.PREPROCESS_MODE) ? null :
                    root.getString(JSON_ID.PREPROCESS_MODE);
            // Unlike FromJson7, time has its own top-level key here.
            time = root.isNull(JSON_ID.TIME) ? null : root.getString(JSON_ID.TIME);
            fps = root.isNull(JSON_ID.FPS) ? Double.NaN : root.getDouble(JSON_ID.FPS);
            pxSizeRatio = root.isNull(JSON_ID.PX_SIZE_RATIO) ?
                    Double.NaN : root.getDouble(JSON_ID.PX_SIZE_RATIO);
            thresholdS = root.isNull(JSON_ID.THRESHOLD_S) ? Double.NaN
                    : root.getDouble(JSON_ID.THRESHOLD_S);
            thresholdA = root.isNull(JSON_ID.THRESHOLD_A) ? Double.NaN
                    : root.getDouble(JSON_ID.THRESHOLD_A);
            width = root.isNull(JSON_ID.WIDTH) ? Integer.MIN_VALUE
                    : root.getInt(JSON_ID.WIDTH);
            height = root.isNull(JSON_ID.HEIGHT) ? Integer.MIN_VALUE
                    : root.getInt(JSON_ID.HEIGHT);
            hotCount = root.isNull(JSON_ID.HOT_COUNT) ? Integer.MIN_VALUE
                    : root.getInt(JSON_ID.HOT_COUNT);
            height = root.isNull(JSON_ID.HEIGHT) ? Integer.MIN_VALUE
                    : root.getInt(JSON_ID.HEIGHT);
            accumulate = root.isNull(JSON_ID.ACCUMULATE) ? Integer.MIN_VALUE
                    : root.getInt(JSON_ID.ACCUMULATE);
            // Each nested object is turned back into text and handed to its own String
            // constructor, so a failure inside one of them also ends parsing here.
            preassessment = root.isNull(JSON_ID.PREASSESSMENT) ? null :
                    new Preassessment(root.getJSONObject(JSON_ID.PREASSESSMENT).toString());
            detectionParameters = root.isNull(JSON_ID.DETECTION_PARAMETERS) ? null :
                    new DetectionParameters(root.getJSONObject(JSON_ID.DETECTION_PARAMETERS).toString());
            background = root.isNull(JSON_ID.BACKGROUND) ? null :
                    new BackgroundReading(root.getJSONObject(JSON_ID.BACKGROUND).toString());
            // A missing or null hotPixels key leaves the list null, not empty.
            if (!root.isNull(JSON_ID.HOT_PIXELS)) {
                JSONArray jsonArray = root.getJSONArray(JSON_ID.HOT_PIXELS);
                hotPixels = new PointList(jsonArray);
            }
            // quality keeps -1 unless the key holds a value, and generate writes -1 as JSON null.
            if (!root.isNull(JSON_ID.QUALITY)) {
                quality = root.getInt(JSON_ID.QUALITY);
            }
            if (!root.isNull(JSON_ID.ADDITIONAL_REQUIRED)) {
                additionalRequired = root.getDouble(JSON_ID.ADDITIONAL_REQUIRED);
            }
        } catch (Exception e) {
            // Keep the fields parsed before the failure
        }

        // The final fields are assigned after the try block. Each one must be definitely assigned
        // exactly once, which could not be guaranteed on the catch path if they were set inside
        // the try.
        mLibVersion = libVersion;
        mPreprocessMode = preprocessMode;
        mBackground = background;
        mTime = time;
        mFps = fps;
        mAccumulate = accumulate;
        mPxSizeRatio = pxSizeRatio;
        mDetectionParameters = detectionParameters;
        mThresholdS = thresholdS;
        mThresholdA = thresholdA;
        mHotPixels = hotPixels;
        mHotCount = hotCount;
        mWidth = width;
        mHeight = height;
        mQuality = quality;
        mPreAssessment = preassessment;
        mAdditionalRequired = additionalRequired;
    }

    /**
     * Key names shared by both readers and by generate. Changing a value here changes both what is
     * written and what is read back.
     */
    private static final class JSON_ID {
        private static final String LIB_VERSION = "libVersion";
        private static final String PREPROCESS_MODE = "preprocessMode";
        private static final String BACKGROUND = "background";
        private static final String TIME = "time";
        private static final String FPS = "fps";
        private static final String ACCUMULATE = "accumulate";
        private static final String PX_SIZE_RATIO = "pxSizeRatio";
        private static final String DETECTION_PARAMETERS = "detectionParameters";
        private static final String THRESHOLD_S = "thresholdS";
        private static final String THRESHOLD_A = "thresholdA";
        private static final String HOT_PIXELS = "hotPixels";
        private static final String HOT_COUNT = "hotCount";
        private static final String WIDTH = "width";
        private static final String HEIGHT = "height";
        private static final String QUALITY = "quality";
        private static final String PREASSESSMENT = "preAssessment";
        private static final String ADDITIONAL_REQUIRED = "additionalRequired";

        /**
         * Throwing from the private constructor means this holder is never instantiated, even
         * through reflection.
         */
        private JSON_ID() throws AssertionError {
            throw new AssertionError();
        }
    }

    public String getLibVersion() {
        return mLibVersion;
    }

    /**
     * For an instance built by FromJson7, this holds the value of the older "detectMode" key.
     */
    public String getPreprocessMode() {
        return mPreprocessMode;
    }

    /**
     * Get the background part of the reference.
     * @return The background part of the reference.
     */
    public BackgroundReading getBackground() {
        return mBackground;
    }

    /**
     * Get the reference date and time.
     * @return The reference date and time.
     */
    public String getTime() {
        // For an instance built by FromJson7, this is the background's ISO time, or null without a
        // background.
        return mTime;
    }

    /**
     * Get the reference frames per second.
     * @return Frames per second.
     */
    public double getFps() {
        // NaN when the value was absent.
        return mFps;
    }

    /**
     * Get the reference number of accumulated frames.
     * @return Number of accumulated frames.
     */
    public int getAccumulate() {
        // Integer.MIN_VALUE when the value was absent.
        return mAccumulate;
    }

    /**
     * Get the reference pixel size ratio.
     * @return The reference pixel size ratio.
     */
    public double getPixelSizeRatio() {
        return mPxSizeRatio;
    }

    /**
     * Get the reference detection parameters.
     * @return The reference detection parameters.
     */
    public DetectionParameters getDetectionParameters() {
        return mDetectionParameters;
    }

    /**
     * Get the reference detection threshold for pixels.
     * @return The reference detection threshold for pixels.
     */

    public double getThresholdS() {
        return mThresholdS;
    }

    /**
     * Get the reference detection threshold for area.
     * @return The reference detection threshold for area.
     */
    public double getThresholdA() {
        return mThresholdA;
    }

    /**
     * Get the hot pixels in the reference.
     * @return The hot pixels in the reference.
     */
    public ArrayList<Integer[]> getHotPixels() {
        // PointList is returned through its ArrayList type. This is the stored list itself, not a
        // copy, and it is null when absent.
        return mHotPixels;
    }

    /**
     * Get the total number of hot pixels in the reference.
     * @return Hot pixel count.
     */
    public int getHotCount() {
        // Integer.MIN_VALUE when the value was absent.
        return mHotCount;
    }

    /**
     * Get the width of the reference.
     * @return The width of the reference.
     */
    public int getWidth() {
        // Integer.MIN_VALUE when the value was absent.
        return mWidth;
    }

    /**
     * Get the height of the reference.
     * @return The height of the reference.
     */
    public int getHeight() {
        // Integer.MIN_VALUE when the value was absent.
        return mHeight;
    }

    /**
     * Get the pre-assessment part of visual reference scenes, if present.
     * @return The pre-assessment part of visual reference scenes, or null.
     */
    public Preassessment getPreAssessment() {
        return mPreAssessment;
    }

    /**
     * Get the pre-assessment quality of visual reference scenes.
     * @return The pre-assessment quality of visual reference scenes.
     */
    public int getQuality() {
        // -1 when the value was absent.
        return mQuality;
    }

    /**
     * Get the additional required amount of the reference.
     * @return The additional required amount, or NaN if absent.
     */
    public double getAdditionalRequired() {
        return mAdditionalRequired;
    }

    /**
     * Writes every key every time, putting JSON null where a field holds its sentinel, so the
     * output always has the full key set and uses the nested layout the String constructor reads.
     */
    @Override
    public String generate() throws IllegalStateException {
        try {
            JSONObject root = new JSONObject();
            if (mLibVersion != null) {
                root.put(JSON_ID.LIB_VERSION, mLibVersion);
            } else {
                root.put(JSON_ID.LIB_VERSION, JSONObject.NULL);
            }
            if (mBackground != null) {
                // The child's generate text is parsed back into a JSONObject so it is nested as an
                // object rather than a quoted string, which is what getJSONObject expects when the
                // text is read again.
                root.put(JSON_ID.BACKGROUND, new JSONObject(mBackground.generate()));
            } else {
                root.put(JSON_ID.BACKGROUND, JSONObject.NULL);
            }
            if (mDetectionParameters != null) {
                root.put(JSON_ID.DETECTION_PARAMETERS,
                        new JSONObject(mDetectionParameters.generate()));
            } else {
                root.put(JSON_ID.DETECTION_PARAMETERS, JSONObject.NULL);
            }
            if (mPreAssessment != null) {
                root.put(JSON_ID.PREASSESSMENT, new JSONObject(mPreAssessment.generate()));
            } else {
                root.put(JSON_ID.PREASSESSMENT, JSONObject.NULL);
            }
            // Integer.MIN_VALUE is the absent marker, so a stored width of exactly that value is
            // written as null.
            if (Integer.MIN_VALUE != mWidth) {
                root.put(JSON_ID.WIDTH, mWidth);
            } else {
                root.put(JSON_ID.WIDTH, JSONObject.NULL);
            }
            if (Integer.MIN_VALUE != mHeight) {
                root.put(JSON_ID.HEIGHT, mHeight);
            } else {
                root.put(JSON_ID.HEIGHT, JSONObject.NULL);
            }
            if (Integer.MIN_VALUE != mAccumulate) {
                root.put(JSON_ID.ACCUMULATE, mAccumulate);
            } else {
                root.put(JSON_ID.ACCUMULATE, JSONObject.NULL);
            }
            // org.json's put rejects NaN with a JSONException, so NaN must become JSON null first.
            // An infinite value still reaches put and ends up as an IllegalStateException.
            if (!Double.isNaN(mThresholdS)) {
                root.put(JSON_ID.THRESHOLD_S, mThresholdS);
            } else {
                root.put(JSON_ID.THRESHOLD_S, JSONObject.NULL);
            }
            if (!Double.isNaN(mThresholdA)) {
                root.put(JSON_ID.THRESHOLD_A, mThresholdA);
            } else {
                root.put(JSON_ID.THRESHOLD_A, JSONObject.NULL);
            }
            if (!Double.isNaN(mFps)) {
                root.put(JSON_ID.FPS, mFps);
            } else {
                root.put(JSON_ID.FPS, JSONObject.NULL);
            }
            if (!Double.isNaN(mPxSizeRatio)) {
                root.put(JSON_ID.PX_SIZE_RATIO, mPxSizeRatio);
            } else {
                root.put(JSON_ID.PX_SIZE_RATIO, JSONObject.NULL);
            }
            if (Integer.MIN_VALUE != mHotCount) {
                root.put(JSON_ID.HOT_COUNT, mHotCount);
            } else {
                root.put(JSON_ID.HOT_COUNT, JSONObject.NULL);
            }
            if (mTime != null) {
                root.put(JSON_ID.TIME, mTime);
            } else {
                root.put(JSON_ID.TIME, JSONObject.NULL);
            }
            if (mPreprocessMode != null) {
                root.put(JSON_ID.PREPROCESS_MODE, mPreprocessMode);
            } else {
                root.put(JSON_ID.PREPROCESS_MODE, JSONObject.NULL);
            }

            // An empty list is written as null, as a null one is. Reading the output back then
            // gives a null list, and that copy is not equal to an instance holding an empty list.
            if (mHotPixels != null && !mHotPixels.isEmpty()) {
                root.put(JSON_ID.HOT_PIXELS, mHotPixels.toJSONArray());
            } else {
                root.put(JSON_ID.HOT_PIXELS, JSONObject.NULL);
            }
            // Because -1 is the absent marker, a quality of -1 cannot be told apart from a missing
            // one.
            if (mQuality != -1) {
                root.put(JSON_ID.QUALITY, mQuality);
            } else {
                root.put(JSON_ID.QUALITY, JSONObject.NULL);
            }
            if (!Double.isNaN(mAdditionalRequired)) {
                root.put(JSON_ID.ADDITIONAL_REQUIRED, mAdditionalRequired);
            } else {
                root.put(JSON_ID.ADDITIONAL_REQUIRED, JSONObject.NULL);
            }
            return root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // Only the exception's text is carried over. The original JSONException is not
            // attached as the cause.
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Mixes the same seventeen fields that equals compares, using multiplier 31. Each double is
     * folded from its doubleToLongBits pattern, so two NaN values hash alike, matching equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mAccumulate;
        result = prime * result + (mBackground == null ? 0 : mBackground.hashCode());
        result = prime * result + (mDetectionParameters == null ? 0 : mDetectionParameters.hashCode());
        long temp;
        temp = Double.doubleToLongBits(mFps);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + mHeight;
        result = prime * result + mQuality;
        result = prime * result + mHotCount;
        result = prime * result + (mHotPixels == null ? 0 : mHotPixels.hashCode());
        result = prime * result + (mLibVersion == null ? 0 : mLibVersion.hashCode());
        result = prime * result + (mPreAssessment == null ? 0 : mPreAssessment.hashCode());
        result = prime * result + (mPreprocessMode == null ? 0 : mPreprocessMode.hashCode());
        temp = Double.doubleToLongBits(mPxSizeRatio);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mThresholdA);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mThresholdS);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + (mTime == null ? 0 : mTime.hashCode());
        result = prime * result + mWidth;
        temp = Double.doubleToLongBits(mAdditionalRequired);
        // XOR does not depend on operand order, so this folds the bits the same way as the other
        // doubles.
        result = prime * result + (int) ((temp >>> 32) ^ temp);
        return result;
    }

    /**
     * Compares all seventeen fields, with null-safe checks for the object fields. Since the class
     * is final, the getClass test behaves like an instanceof test.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Reference other = (Reference) obj;
        if (mAccumulate != other.mAccumulate) {
            return false;
        }
        if (mBackground == null) {
            if (other.mBackground != null) {
                return false;
            }
        } else if (!mBackground.equals(other.mBackground)) {
            return false;
        }
        if (mDetectionParameters == null) {
            if (other.mDetectionParameters != null) {
                return false;
            }
        } else if (!mDetectionParameters.equals(other.mDetectionParameters)) {
            return false;
        }
        // Comparing bit patterns makes NaN equal to NaN, so two readings with fps absent compare
        // equal. It also makes 0.0 and -0.0 unequal.
        if (Double.doubleToLongBits(mFps) != Double.doubleToLongBits(other.mFps)) {
            return false;
        }
        if (mHeight != other.mHeight) {
            return false;
        }
        if (mHotCount != other.mHotCount) {
            return false;
        }
        // List equality is delegated to PointList.equals.
        if (mHotPixels == null) {
            if (other.mHotPixels != null) {
                return false;
            }
        } else if (!mHotPixels.equals(other.mHotPixels)) {
            return false;
        }
        if (mLibVersion == null) {
            if (other.mLibVersion != null) {
                return false;
            }
        } else if (!mLibVersion.equals(other.mLibVersion)) {
            return false;
        }
        if (mPreAssessment == null) {
            if (other.mPreAssessment != null) {
                return false;
            }
        } else if (!mPreAssessment.equals(other.mPreAssessment)) {
            return false;
        }
        if (mPreprocessMode == null) {
            if (other.mPreprocessMode != null) {
                return false;
            }
        } else if (!mPreprocessMode.equals(other.mPreprocessMode)) {
            return false;
        }
        if (Double.doubleToLongBits(mPxSizeRatio) != Double.doubleToLongBits(other.mPxSizeRatio)) {
            return false;
        }
        if (Double.doubleToLongBits(mThresholdA) != Double.doubleToLongBits(other.mThresholdA)) {
            return false;
        }
        if (Double.doubleToLongBits(mThresholdS) != Double.doubleToLongBits(other.mThresholdS)) {
            return false;
        }
        if (mTime == null) {
            if (other.mTime != null) {
                return false;
            }
        } else if (!mTime.equals(other.mTime)) {
            return false;
        }
        if (mWidth != other.mWidth) {
            return false;
        }
        if (mQuality != other.mQuality) {
            return false;
        }
        return Double.doubleToLongBits(mAdditionalRequired)
                == Double.doubleToLongBits(other.mAdditionalRequired);
    }
}
