/*
 * Holds one set of result values read from a flat JSON object and writes them back out as JSON
 * through generate(). Two parsers fill it: the static FromJson7 and the String constructor. Both
 * read keys into locals that start at a sentinel (NaN for doubles, null for objects,
 * Integer.MIN_VALUE for the running time, false for booleans) and stop at the first unguarded
 * failure, keeping what was already read. generate() turns each sentinel back into JSON null and
 * writes every key the String constructor reads, including "reference", which FromJson7 instead
 * builds from a nested background time. equals and hashCode cover the fields, comparing doubles by
 * bit pattern.
 */
package com.alteno.magnesium;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is final and set once per construction, and no method here changes them afterwards.
 */
public final class Result implements Submittable
{
    /**
     * Key names shared by both parsers and generate(), so renaming a key here changes the read
     * side and the write side together. The private constructor throws, so even reflective
     * instantiation of this holder fails.
     */
    private static final class JSON_ID
    {
        /**
         * Keys for the calibration flag, the reference text and the two limits. FromJson7 never
         * reads REFERENCE; it takes the reference from the background time instead.
         */
        private static final String CALIBRATED          = "calibrated";
        private static final String REFERENCE           = "reference";
        private static final String MEAN_LIMIT          = "meanLimit";
        private static final String STD_DEV_LIMIT       = "stddevLimit";

        private static final String LIB_VERSION         = "libVersion";
        private static final String READING             = "reading";
        private static final String RESULT_PRESENTED    = "resultPresented";
        private static final String CALIBRATION_FACTOR  = "calibrationFactor";
        private static final String CALIBRATION_ERROR   = "calibrationError";
        private static final String CALIBRATION_DATE    = "calibrationDate";
        private static final String IS_LIMIT            = "isLimit";
        private static final String RADIATION_UNIT      = "radiationUnit";
        private static final String RADIATION_MODE      = "radiationMode";
        private static final String RADIATION_MIN       = "radiationMin";
        private static final String RADIATION_MAX       = "radiationMax";
        private static final String TIMES_BACKGROUND_MIN= "timesBackgroundMin";
        private static final String TIMES_BACKGROUND_MAX= "timesBackgroundMax";
        private static final String ANNUAL_UNIT         = "annualUnit";
        private static final String ANNUAL_MIN          = "annualMin";
        private static final String ANNUAL_MAX          = "annualMax";
        private static final String FPS                 = "fps";
        private static final String DETECT_MODE         = "detectMode";
        private static final String SIMULATED           = "simulated";
        private static final String RUNNING_TIME        = "runningTime";
        private static final String EXPERIMENTAL        = "experimental";

        private JSON_ID() throws AssertionError { throw new AssertionError(); }
    }




    private final String                mLibVersion;
    private final BackgroundReading     mReading;
    private final ResultPresented       mResultPresented;
    /**
     * Every double field uses NaN for "absent". generate() writes NaN as JSON null, and equals
     * treats two NaN values as equal through doubleToLongBits.
     */
    private final double                mCalibrationFactor;
    private final double                mCalibrationError;
    private final String                mCalibrationDate;
    /**
     * Serialized under the key isLimit. As a primitive it has no absent state, so generate()
     * always writes true or false.
     */
    private final boolean               mLimit;
    private final String                mRadiationUnit;
    private final double                mRadiationMode;
    private final double                mRadiationMin;
    private final double                mRadiationMax;
    private final double                mTimesBackgroundMin;
    private final double                mTimesBackgroundMax;
    private final AnnualUnit             mAnnualUnit;
    private final double                mAnnualMin;
    private final double                mAnnualMax;
    private final double                mFps;
    private final String                mDetectMode;
    private final boolean               mSimulated;
    /**
     * Integer.MIN_VALUE marks an absent running time, and generate() writes JSON null for it, so
     * that exact number is written as null.
     */
    private final int                   mRunningTime;
    private final ExperimentalX          mExperimental;
    private final boolean               mCalibrated;
    /**
     * Timestamp text. The String constructor copies it from the reference key, while FromJson7
     * formats it from the background time.
     */
    private final String                mReference;
    private final double                mMeanLimit;
    private final double                mStdDevLimit;




    /**
     * Stores each argument unchanged, with no checks. Callers pass NaN, null or Integer.MIN_VALUE
     * for absent values so that generate() writes JSON null. The parameter order differs from the
     * field order: calibrated comes fourth, reference follows runningTime, and experimental is
     * last. A positional call such as the one in FromJson7 must follow this list, not the field
     * list.
     */
    public Result(
        final String            libVerion
        , final BackgroundReading reading
        , final ResultPresented resultPresented
        , final boolean           calibrated
        , final double            calibrationFactor
        , final double            calibrationError
        , final String            calibrationDate
        , final boolean           isLimit
        , final String          radiationUnit
        , final double          radiationMode
        , final double          radiationMin
        , final double          radiationMax
        , final double          timesBackroundMin
        , final double          timesBackroundMax
        , final AnnualUnit        annualUnit
        , final double          annualMin
        , final double          annualMax
        , final double          fps
        , final String          detectMode
        , final boolean         simulated
        , final int             runningTime
        , final String reference
        , final double          meanLimit
        , final double          stdDevLimit
        , final ExperimentalX   experimental)
        throws IllegalArgumentException
    {
        mLibVersion         = libVerion;
        mReading            = reading;
        mResultPresented    = resultPresented;
        mCalibrationFactor  = calibrationFactor;
        mCalibrationError   = calibrationError;
        mCalibrationDate    = calibrationDate;
        mLimit              = isLimit;
        mRadiationUnit      = radiationUnit;
        mRadiationMode      = radiationMode;
        mRadiationMin       = radiationMin;
        mRadiationMax       = radiationMax;
        mTimesBackgroundMin = timesBackroundMin;
        mTimesBackgroundMax = timesBackroundMax;
        mAnnualUnit         = annualUnit;
        mAnnualMin          = annualMin;
        mAnnualMax          = annualMax;
        mFps                = fps;
        mDetectMode         = detectMode;
        mSimulated          = simulated;
        mRunningTime        = runningTime;
        mExperimental       = experimental;
        mCalibrated       = calibrated;
        mReference          = reference;
        mMeanLimit          = meanLimit;
        mStdDevLimit        = stdDevLimit;
    }




    /**
     * Builds a Result from JSON and never returns null. On unparseable input, such as a JSON array
     * or plain text, the outer catch prints the stack trace and every field keeps its sentinel.
     * Unlike the String constructor, it decodes the nested reading with
     * BackgroundReading.FromJson7, ignores any reference key, and derives the reference from
     * background.time.
     */
    public static Result FromJson7(String rawJson)
    {
        String libVersion = null;
        BackgroundReading reading = null;
        ResultPresented resultPresented = null;
        double calibrationFactor = Double.NaN;
        double calibrationError = Double.NaN;
        String calibrationDate = null;
        boolean isLimit = false;
        String radiationUnit = null;
        double radiationMode = Double.NaN;
        double radiationMin = Double.NaN;
        double radiationMax = Double.NaN;
        double timesBackroundMin = Double.NaN;
        double timesBackroundMax = Double.NaN;
        AnnualUnit annualUnit = null;
        double annualMin = Double.NaN;
        double annualMax = Double.NaN;
        double fps = Double.NaN;
        String detectMode = null;
        boolean simulated = false;
        // Integer.MIN_VALUE stands for "no running time" and is the value generate() tests for.
        int runningTime = Integer.MIN_VALUE;
        ExperimentalX experimental = null;
        String s_reference = null;
        double meanLimit = Double.NaN;
        double stdDevLimit = Double.NaN;
        boolean calibrated = false;
        // Values parsed before a failure are kept; the rest keep their defaults
        try
        {
            // isNull is true both for a missing key and for an explicit JSON null, so each guarded
            // read treats the two alike and leaves the default in place.
            JSONObject inputJSON = new JSONObject(rawJson);

            if (!inputJSON.isNull(JSON_ID.LIB_VERSION))
            {
                libVersion = inputJSON.getString(JSON_ID.LIB_VERSION);
            }

            if (!inputJSON.isNull(JSON_ID.READING))
            {
                // The nested object is turned back into text because BackgroundReading.FromJson7
                // takes a string.
                reading = BackgroundReading.FromJson7(
                    inputJSON.getJSONObject(JSON_ID.READING).toString());
            }

            if (!inputJSON.isNull(JSON_ID.RESULT_PRESENTED))
            {
                // If fromString throws, the outer catch ends parsing here, and every later key
                // keeps its default.
                resultPresented = ResultPresented.fromString(
                    inputJSON.getString(JSON_ID.RESULT_PRESENTED));
            }

            // This read and a few others sit in their own try. A value that is not a number, for
            // example "calibrationFactor":"n/a", only leaves this field NaN, and parsing goes on.
            // Unguarded reads instead end the whole parse.
            try
            {
                if (!inputJSON.isNull(JSON_ID.CALIBRATION_FACTOR))
                {
                    calibrationFactor = inputJSON.getDouble(
                        JSON_ID.CALIBRATION_FACTOR);
                }
            }
            catch (Exception e) {}

            try
            {
                if (!inputJSON.isNull(JSON_ID.CALIBRATION_ERROR))
                {
                    calibrationError = inputJSON.getDouble(
                        JSON_ID.CALIBRATION_ERROR);
                }
            }
            catch (Exception e) {}

            // Kept as the raw string; no date parsing happens here.
            if (!inputJSON.isNull(JSON_ID.CALIBRATION_DATE))
            {
                calibrationDate = inputJSON.getString(JSON_ID.CALIBRATION_DATE);
            }

            // getBoolean fails on a value it cannot read as a boolean. Because this read is
            // unguarded, that failure stops the parse and leaves later fields, such as
            // radiationUnit, at their defaults.
            if (!inputJSON.isNull(JSON_ID.IS_LIMIT))
            {
                isLimit = inputJSON.getBoolean(JSON_ID.IS_LIMIT);
            }

            if (!inputJSON.isNull(JSON_ID.RADIATION_UNIT))
            {
                radiationUnit = inputJSON.getString(JSON_ID.RADIATION_UNIT);
            }

            if (!inputJSON.isNull(JSON_ID.RADIATION_MODE))
            {
                radiationMode = inputJSON.getDouble(JSON_ID.RADIATION_MODE);
            }

            // Max is read before min. Since unguarded reads stop the parse at the first failure,
            // the order of these blocks decides which fields survive a bad value.
            if (!inputJSON.isNull(JSON_ID.RADIATION_MAX))
            {
                radiationMax = inputJSON.getDouble(JSON_ID.RADIATION_MAX);
            }

            if (!inputJSON.isNull(JSON_ID.RADIATION_MIN))
            {
                radiationMin = inputJSON.getDouble(JSON_ID.RADIATION_MIN);
            }

            try
            {
                if (!inputJSON.isNull(JSON_ID.TIMES_BACKGROUND_MIN))
                {
                    timesBackroundMin = inputJSON.getDouble(
                        JSON_ID.TIMES_BACKGROUND_MIN);
                }
            }
            catch (Exception e) {}

            // annualMin is read ahead of timesBackgroundMax. Each is guarded, so their relative
            // order does not change the outcome.
            try
            {
                if (!inputJSON.isNull(JSON_ID.ANNUAL_MIN))
                {
                    annualMin = inputJSON.getDouble(JSON_ID.ANNUAL_MIN);
                }
            }
            catch (Exception e) {}

            try
            {
                if (!inputJSON.isNull(JSON_ID.TIMES_BACKGROUND_MAX))
                {
                    timesBackroundMax = inputJSON.getDouble(
                        JSON_ID.TIMES_BACKGROUND_MAX);
                }
            }
            catch (Exception e) {}

            if (!inputJSON.isNull(JSON_ID.ANNUAL_UNIT))
            {
                annualUnit = AnnualUnit.fromString(
                    inputJSON.getString(JSON_ID.ANNUAL_UNIT));
            }

            try
            {
                if (!inputJSON.isNull(JSON_ID.ANNUAL_MAX))
                {
                    annualMax = inputJSON.getDouble(JSON_ID.ANNUAL_MAX);
                }
            }
            catch (Exception e) {}

            // Worked case: with {"fps":"abc","simulated":true}, getDouble throws here and the
            // outer catch prints it. simulated stays false because its block is never reached.
            if (!inputJSON.isNull(JSON_ID.FPS))
            {
                fps = inputJSON.getDouble(JSON_ID.FPS);
            }

            if (!inputJSON.isNull(JSON_ID.DETECT_MODE))
            {
                detectMode = inputJSON.getString(JSON_ID.DETECT_MODE);
            }

            if (!inputJSON.isNull(JSON_ID.SIMULATED))
            {
                simulated = inputJSON.getBoolean(JSON_ID.SIMULATED);
            }

            // A missing or null key keeps Integer.MIN_VALUE; any other value goes through getInt,
            // whose failure ends the parse.
            if (!inputJSON.isNull(JSON_ID.RUNNING_TIME))
            {
                runningTime = inputJSON.getInt(JSON_ID.RUNNING_TIME);
            }

            if (!inputJSON.isNull(JSON_ID.EXPERIMENTAL))
            {
                // The experimental block is passed as text to the ExperimentalX constructor.
                experimental = new ExperimentalX(
                    inputJSON.getJSONObject(JSON_ID.EXPERIMENTAL).toString());
            }

            if (!inputJSON.isNull(JSON_ID.CALIBRATED))
            {
                calibrated = inputJSON.getBoolean(JSON_ID.CALIBRATED);
            }

            if (!inputJSON.isNull(JSON_ID.MEAN_LIMIT))
            {
                meanLimit = inputJSON.getDouble(JSON_ID.MEAN_LIMIT);
            }

            if (!inputJSON.isNull(JSON_ID.STD_DEV_LIMIT))
            {
                stdDevLimit = inputJSON.getDouble(JSON_ID.STD_DEV_LIMIT);
            }

            // The reference is the background time (epoch seconds) as a UTC timestamp
            if (!inputJSON.isNull("background"))
            {
                // getJSONObject throws if background is not an object. This happens in the outer
                // try, but because it is the last step, no other field is lost.
                JSONObject node =
                    inputJSON.getJSONObject("background");

                if (!node.isNull("time"))
                {
                    // The inner catch keeps a bad time from reaching the outer catch, and the
                    // reference just stays null. Long.parseLong accepts only an optional sign and
                    // decimal digits, so a value like "12.5" or "abc" also leaves it null.
                    try
                    {
                        // Epoch seconds become an instant fixed at UTC. The pattern handed to
                        // JsonUpdater.formatODT asks for millis, which are always zero here
                        // because only whole seconds come in, and for X, which prints Z for the
                        // zero offset.
                        s_reference = JsonUpdater.formatODT(OffsetDateTime
                            .ofInstant(
                                Instant.ofEpochSecond(
                                    Long.parseLong(node.getString("time")))
                                , ZoneOffset.UTC)
                            , DateTimeFormatter.ofPattern(
                                "yyyy-MM-dd'T'HH:mm:ss.SSSX"));
                    }
                    catch (Exception e) { }
                }
            }
        }

        catch (Exception e)
        {
            // Any other failure only prints its trace, and the method still returns a Result built
            // from whatever was read before it.
            e.printStackTrace();
        }

        // Arguments follow the constructor's order, with calibrated fourth and experimental last.
        // s_reference is the derived timestamp, or null.
        return new Result(
            libVersion,
            reading,
            resultPresented,
            calibrated,
            calibrationFactor,
            calibrationError,
            calibrationDate,
            isLimit,
            radiationUnit,
            radiationMode,
            radiationMin,
            radiationMax,
            timesBackroundMin,
            timesBackroundMax,
            annualUnit,
            annualMin,
            annualMax,
            fps,
            detectMode,
            simulated,
            runningTime,
            s_reference,
            meanLimit,
            stdDevLimit,
            experimental);

    }


    /**
     * Parses JSON into this instance with the same guards as FromJson7. It differs in two ways: it
     * copies the reference key as is, and it builds the reading with the BackgroundReading string
     * constructor. It reads every key that generate() writes, so generate() output fed back here
     * sets each field from its own key.
     */
    public Result(String rawJson) throws IllegalArgumentException
    {
        JSONObject inputJSON;

        String libVersion = null;
        BackgroundReading reading = null;
        ResultPresented resultPresented = null;
        double calibrationFactor = Double.NaN;
        double calibrationError = Double.NaN;
        String calibrationDate = null;
        boolean isLimit = false;
        String radiationUnit = null;
        double radiationMode = Double.NaN;
        double radiationMin = Double.NaN;
        double radiationMax = Double.NaN;
        double timesBackroundMin = Double.NaN;
        double timesBackroundMax = Double.NaN;
        AnnualUnit annualUnit = null;
        double annualMin = Double.NaN;
        double annualMax = Double.NaN;
        double fps = Double.NaN;
        String detectMode = null;
        boolean simulated = false;
        int runningTime = Integer.MIN_VALUE;
        ExperimentalX experimental = null;
        String s_reference = null;
        double meanLimit = Double.NaN;
        double stdDevLimit = Double.NaN;
        boolean calibrated = false;
        // Values parsed before a failure are kept; the rest keep their defaults
        try
        {
            inputJSON = new JSONObject(rawJson);

            if (!inputJSON.isNull(JSON_ID.LIB_VERSION))
            {
                libVersion = inputJSON.getString(JSON_ID.LIB_VERSION);
            }

            if (!inputJSON.isNull(JSON_ID.READING))
            {
                reading = new BackgroundReading(
                    inputJSON.getJSONObject(JSON_ID.READING).toString());
            }

            if (!inputJSON.isNull(JSON_ID.RESULT_PRESENTED))
            {
                resultPresented = ResultPresented.fromString(
                    inputJSON.getString(JSON_ID.RESULT_PRESENTED));
            }

            try
            {
                if (!inputJSON.isNull(JSON_ID.CALIBRATION_FACTOR))
                {
                    calibrationFactor = inputJSON.getDouble(
                        JSON_ID.CALIBRATION_FACTOR);
                }
            }
            catch (Exception e) {}

            try
            {
                if (!inputJSON.isNull(JSON_ID.CALIBRATION_ERROR))
                {
                    calibrationError = inputJSON.getDouble(
                        JSON_ID.CALIBRATION_ERROR);
                }
            }
            catch (Exception e) {}

            if (!inputJSON.isNull(JSON_ID.CALIBRATION_DATE))
            {
                calibrationDate = inputJSON.getString(JSON_ID.CALIBRATION_DATE);
            }

            if (!inputJSON.isNull(JSON_ID.IS_LIMIT))
            {
                isLimit = inputJSON.getBoolean(JSON_ID.IS_LIMIT);
            }

            // The ternary form has the same effect as the guarded blocks: null or NaN when the key
            // is missing or null.
            radiationUnit = inputJSON.isNull(JSON_ID.RADIATION_UNIT) ?
                null : inputJSON.getString(JSON_ID.RADIATION_UNIT);

            radiationMode = inputJSON.isNull(JSON_ID.RADIATION_MODE)
                ? Double.NaN: inputJSON.getDouble(JSON_ID.RADIATION_MODE);

            if (!inputJSON.isNull(JSON_ID.RADIATION_MAX))
            {
                radiationMax = inputJSON.getDouble(JSON_ID.RADIATION_MAX);
            }

            if (!inputJSON.isNull(JSON_ID.RADIATION_MIN))
            {
                radiationMin = inputJSON.getDouble(JSON_ID.RADIATION_MIN);
            }

            try
            {
                if (!inputJSON.isNull(JSON_ID.TIMES_BACKGROUND_MIN))
                {
                    timesBackroundMin = inputJSON.getDouble(
                        JSON_ID.TIMES_BACKGROUND_MIN);
                }
            }
            catch (Exception e) {}

            try
            {
                if (!inputJSON.isNull(JSON_ID.ANNUAL_MIN))
                {
                    annualMin = inputJSON.getDouble(JSON_ID.ANNUAL_MIN);
                }
            }
            catch (Exception e) {}

            try
            {
                if (!inputJSON.isNull(JSON_ID.TIMES_BACKGROUND_MAX))
                {
                    timesBackroundMax = inputJSON.getDouble(JSON_ID.TIMES_BACKGROUND_MAX);
                }
            }
            catch (Exception e) {}

            if (!inputJSON.isNull(JSON_ID.ANNUAL_UNIT))
            {
                annualUnit = AnnualUnit.fromString(
                    inputJSON.getString(JSON_ID.ANNUAL_UNIT));
            }

            try
            {
                if (!inputJSON.isNull(JSON_ID.ANNUAL_MAX))
                {
                    annualMax = inputJSON.getDouble(JSON_ID.ANNUAL_MAX);
                }
            }
            catch (Exception e) {}

            if (!inputJSON.isNull(JSON_ID.FPS))
            {
                fps = inputJSON.getDouble(JSON_ID.FPS);
            }

            if (!inputJSON.isNull(JSON_ID.DETECT_MODE))
            {
                detectMode = inputJSON.getString(JSON_ID.DETECT_MODE);
            }

            if (!inputJSON.isNull(JSON_ID.SIMULATED))
            {
                simulated = inputJSON.getBoolean(JSON_ID.SIMULATED);
            }

            if (!inputJSON.isNull(JSON_ID.RUNNING_TIME))
            {
                runningTime = inputJSON.getInt(JSON_ID.RUNNING_TIME);
            }

            if (!inputJSON.isNull(JSON_ID.EXPERIMENTAL))
            {
                experimental = new ExperimentalX(
                    inputJSON.getJSONObject(JSON_ID.EXPERIMENTAL).toString());
            }

            // Copied as stored, with no format check. FromJson7, by contrast, builds this text
            // from a time value.
            if (!inputJSON.isNull(JSON_ID.REFERENCE))
            {
                s_reference = inputJSON.getString(JSON_ID.REFERENCE);
            }

            if (!inputJSON.isNull(JSON_ID.CALIBRATED))
            {
                calibrated = inputJSON.getBoolean(JSON_ID.CALIBRATED);
            }

            // The else branch sets NaN, which is already the default, so a missing limit and an
            // explicit null end up the same.
            if (!inputJSON.isNull(JSON_ID.MEAN_LIMIT))
            {
                meanLimit = inputJSON.getDouble(JSON_ID.MEAN_LIMIT);
            }
            else
            {
                meanLimit =  Double.NaN;
            }

            if (!inputJSON.isNull(JSON_ID.STD_DEV_LIMIT))
            {
                stdDevLimit = inputJSON.getDouble(JSON_ID.STD_DEV_LIMIT);
            }
        }

        catch (Exception e)
        {
            // A failure leaves the later locals at their defaults. Construction still completes,
            // because every parsing step, including the nested constructors, runs inside this try.
            e.printStackTrace();
        }

        // Fields are copied from locals only after the try, so each final field is assigned
        // exactly once on every path, including after a caught failure.
        mLibVersion         = libVersion;
        mReading            = reading;
        mResultPresented    = resultPresented;
        mCalibrationFactor  = calibrationFactor;
        mCalibrationError   = calibrationError;
        mCalibrationDate    = calibrationDate;
        mLimit              = isLimit;
        mRadiationUnit      = radiationUnit;
        mRadiationMode      = radiationMode;
        mRadiationMin       = radiationMin;
        mRadiationMax       = radiationMax;
        mTimesBackgroundMin = timesBackroundMin;
        mTimesBackgroundMax = timesBackroundMax;
        mAnnualUnit         = annualUnit;
        mAnnualMin          = annualMin;
        mAnnualMax          = annualMax;
        mFps                = fps;
        mDetectMode         = detectMode;
        mSimulated          = simulated;
        mRunningTime        = runningTime;
        mExperimental       = experimental;
        mCalibrated         = calibrated;
        mReference          = s_reference;
        mMeanLimit          = meanLimit;
        mStdDevLimit        = stdDevLimit;
    }



    public String getLibVersion()
    {
        return mLibVersion;
    }


    /**
     * Null when the reading key was missing or null, or when the parse stopped before reaching it.
     */
    public BackgroundReading getReading()
    {
        return mReading;
    }

    public ResultPresented getResultPresented()
    {
        return mResultPresented;
    }


    /**
     * Returns NaN when the value was absent or could not be read as a number.
     */
    public double getCalibrationFactor()
    {
        return mCalibrationFactor;
    }


    public double getCalibrationError()
    {
        return mCalibrationError;
    }


    public String getCalibrationDate()
    {
        return mCalibrationDate;
    }


    public boolean isLimit()
    {
        return mLimit;
    }


    public String getRadiationUnit()
    {
        return mRadiationUnit;
    }

    public double getRadiationMode()
    {
        return mRadiationMode;
    }


    public double getRadiationMin()
    {
        return mRadiationMin;
    }


    public double getRadiationMax()
    {
        return mRadiationMax;
    }


    public double getTimesBackgroundMin()
    {
        return mTimesBackgroundMin;
    }


    public double getTimesBackgroundMax()
    {
        return mTimesBackgroundMax;
    }


    public AnnualUnit getAnnualUnit()
    {
        return mAnnualUnit;
    }


    public double getAnnualMin()
    {
        return mAnnualMin;
    }


    public double getAnnualMax()
    {
        return mAnnualMax;
    }


    public double getFPS()
    {
        return mFps;
    }


    public String getDetectMode()
    {
        return mDetectMode;
    }


    public boolean isSimulated()
    {
        return mSimulated;
    }


    /**
     * Integer.MIN_VALUE means no running time was read.
     */
    public int getRunningTime()
    {
        return mRunningTime;
    }


    /**
     * Builds a new sensor on each call from the radiation fields, the caller's type and the
     * presentation mode. The sensor constructor takes min, max, then mode, which is not the field
     * order. Any NaN or null is passed through as is.
     */
    public DoseRateSensor getDoseRateSensor(String sensorType)
    {
        return new DoseRateSensor(
            mRadiationUnit
            , mRadiationMin
            , mRadiationMax
            , mRadiationMode
            , sensorType
            , mResultPresented);
    }

    public ExperimentalX getExperimental()
    {
        return mExperimental;
    }


    public boolean isCalibrated()
    {
        return mCalibrated;
    }


    /**
     * The text depends on which parser made this object: the stored reference string, or a UTC
     * timestamp from FromJson7.
     */
    public String getReference()
    {
        return mReference;
    }

    /**
     * NaN when no limit was read; the same holds for the standard deviation limit below.
     */
    public double getMeanLimit()
    {
        return mMeanLimit;
    }

    public double getStdDevLimit()
    {
        return mStdDevLimit;
    }


    /**
     * Writes every key on each call. Absent values become JSONObject.NULL rather than being left
     * out, so readers always find the key. The reading and experimental parts are re-parsed from
     * their own generate() text so they nest as objects, not as quoted strings.
     */
    @Override
    public String generate() throws IllegalStateException
    {
        try
        {
            final JSONObject outputJSON = new JSONObject();

            if (null != mLibVersion)
            {
                outputJSON.put(JSON_ID.LIB_VERSION, mLibVersion);
            }
            else
            {
                outputJSON.put(JSON_ID.LIB_VERSION, JSONObject.NULL);
            }

            if (null != mReading)
            {
                outputJSON.put(JSON_ID.READING, new JSONObject(mReading.generate()));
            }
            else
            {
                outputJSON.put(JSON_ID.READING, JSONObject.NULL);
            }

            if (null != mResultPresented)
            {
                outputJSON.put(
                    JSON_ID.RESULT_PRESENTED, mResultPresented.toString());
            }
            else
            {
                outputJSON.put(JSON_ID.RESULT_PRESENTED, JSONObject.NULL);
            }

            // org.json rejects non-finite numbers in put, so NaN is mapped to null here. An
            // infinite value has no such branch, and its JSONException surfaces as
            // IllegalStateException.
            if (Double.isNaN(mCalibrationFactor))
            {
                outputJSON.put(
                    JSON_ID.CALIBRATION_FACTOR,  JSONObject.NULL);
            }
            else
            {
                outputJSON.put(
                    JSON_ID.CALIBRATION_FACTOR
                    , mCalibrationFactor);
            }

            if (Double.isNaN(mCalibrationError))
            {
                outputJSON.put(JSON_ID.CALIBRATION_ERROR, JSONObject.NULL);
            }
            else
            {
                outputJSON.put(
                    JSON_ID.CALIBRATION_ERROR
                    , mCalibrationError);
            }

            if (null != mCalibrationDate)
            {
                outputJSON.put(
                    JSON_ID.CALIBRATION_DATE
                    , mCalibrationDate);
            }
            else
            {
                outputJSON.put(
                    JSON_ID.CALIBRATION_DATE
                    , JSONObject.NULL);
            }

            // Booleans have no absent state, so they are written without a null branch.
            outputJSON.put(JSON_ID.IS_LIMIT, mLimit);

            if (null != mRadiationUnit)
            {
                outputJSON.put(JSON_ID.RADIATION_UNIT, mRadiationUnit);
            }
            else
            {
                outputJSON.put(JSON_ID.RADIATION_UNIT, JSONObject.NULL);
            }

            if (Double.isNaN(mRadiationMode))
            {
                outputJSON.put(JSON_ID.RADIATION_MODE, JSONObject.NULL);
            }
            else
            {
                outputJSON.put(
                    JSON_ID.RADIATION_MODE
                    , mRadiationMode);
            }

            if (Double.isNaN(mRadiationMin))
            {
                outputJSON.put(JSON_ID.RADIATION_MIN, JSONObject.NULL);
            }
            else
            {
                outputJSON.put(JSON_ID.RADIATION_MIN, mRadiationMin);
            }

            if (Double.isNaN(mRadiationMax))
            {
                outputJSON.put(JSON_ID.RADIATION_MAX, JSONObject.NULL);
            }
            else
            {
                outputJSON.put(
                    JSON_ID.RADIATION_MAX
                    , mRadiationMax);
            }

            if (Double.isNaN(mTimesBackgroundMin))
            {
                outputJSON.put(JSON_ID.TIMES_BACKGROUND_MIN, JSONObject.NULL);
            }
            else
            {
                outputJSON.put(
                    JSON_ID.TIMES_BACKGROUND_MIN
                    , mTimesBackgroundMin);
            }

            if (Double.isNaN(mTimesBackgroundMax))
            {
                outputJSON.put(JSON_ID.TIMES_BACKGROUND_MAX, JSONObject.NULL);
            }
            else
            {
                outputJSON.put(
                    JSON_ID.TIMES_BACKGROUND_MAX
                    , mTimesBackgroundMax);
            }

            if (null != mAnnualUnit)
            {
                outputJSON.put(JSON_ID.ANNUAL_UNIT, mAnnualUnit.toString());
            }
            else
            {
                outputJSON.put(JSON_ID.ANNUAL_UNIT, JSONObject.NULL);
            }

            if (Double.isNaN(mAnnualMin))
            {
                outputJSON.put(JSON_ID.ANNUAL_MIN, JSONObject.NULL);
            }
            else
            {
                outputJSON.put(JSON_ID.ANNUAL_MIN, mAnnualMin);
            }

            if (Double.isNaN(mAnnualMax))
            {
                outputJSON.put(JSON_ID.ANNUAL_MAX, JSONObject.NULL);
            }
            else
            {
                outputJSON.put(JSON_ID.ANNUAL_MAX, mAnnualMax);
            }

            if (Double.isNaN(mFps))
            {
                outputJSON.put(JSON_ID.FPS, JSONObject.NULL);
            }
            else
            {
                outputJSON.put(JSON_ID.FPS, mFps);
            }

            if (null != mDetectMode)
            {
                outputJSON.put(JSON_ID.DETECT_MODE, mDetectMode);
            }
            else
            {
                outputJSON.put(JSON_ID.DETECT_MODE, JSONObject.NULL);
            }

            outputJSON.put(JSON_ID.SIMULATED, mSimulated);

            // Only the sentinel maps to null. Any other int, negative ones included, is written as
            // a number.
            if (Integer.MIN_VALUE != mRunningTime)
            {
                outputJSON.put(JSON_ID.RUNNING_TIME, mRunningTime);
            }
            else
            {
                outputJSON.put(JSON_ID.RUNNING_TIME, JSONObject.NULL);
            }

            if (null != mExperimental)
            {
                outputJSON.put(JSON_ID.EXPERIMENTAL, new JSONObject(mExperimental.generate()));
            }
            else
            {
                outputJSON.put(JSON_ID.EXPERIMENTAL, JSONObject.NULL);
            }

            if (null != mReference)
            {
                outputJSON.put(JSON_ID.REFERENCE, mReference);
            }
            else
            {
                outputJSON.put(JSON_ID.REFERENCE, JSONObject.NULL);
            }

            outputJSON.put(JSON_ID.CALIBRATED, mCalibrated);

            if (Double.isNaN(mMeanLimit))
            {
                outputJSON.put(JSON_ID.MEAN_LIMIT, JSONObject.NULL);
            }
            else
            {
                outputJSON.put(JSON_ID.MEAN_LIMIT, mMeanLimit);
            }

            if (Double.isNaN(mStdDevLimit))
            {
                outputJSON.put(JSON_ID.STD_DEV_LIMIT, JSONObject.NULL);
            }
            else
            {
                outputJSON.put(JSON_ID.STD_DEV_LIMIT, mStdDevLimit);
            }

            return outputJSON.toString();
        }

        catch (JSONException e)
        {
            // Any JSONException, such as one raised when a nested generate() text is not a JSON
            // object, becomes an IllegalStateException carrying the original exception's text.
            throw new IllegalStateException("" + e.toString());
        }
    }


    /**
     * Mixes the fields with the usual 31 multiplier so results agree with equals. Doubles go
     * through doubleToLongBits and fold their high and low 32 bits with XOR, booleans add 1231 or
     * 1237, and null objects add 0. Because bit patterns are used, NaN fields hash alike, while
     * 0.0 and -0.0 hash differently.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(mAnnualMax);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mAnnualMin);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((mAnnualUnit == null) ? 0 : mAnnualUnit.hashCode());
        result = prime * result + (mCalibrated ? 1231 : 1237);
        result = prime * result + ((mCalibrationDate == null) ? 0 : mCalibrationDate.hashCode());
        temp = Double.doubleToLongBits(mCalibrationError);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mCalibrationFactor);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((mDetectMode == null) ? 0 : mDetectMode.hashCode());
        result = prime * result + ((mExperimental == null) ? 0 : mExperimental.hashCode());
        temp = Double.doubleToLongBits(mFps);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((mLibVersion == null) ? 0 : mLibVersion.hashCode());
        result = prime * result + (mLimit ? 1231 : 1237);
        temp = Double.doubleToLongBits(mRadiationMax);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mRadiationMin);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mRadiationMode);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((mRadiationUnit == null) ? 0 : mRadiationUnit.hashCode());
        result = prime * result + ((mReading == null) ? 0 : mReading.hashCode());
        result = prime * result + ((mReference == null) ? 0 : mReference.hashCode());
        result = prime * result + ((mResultPresented == null) ? 0 : mResultPresented.hashCode());
        // The int is added directly, so the Integer.MIN_VALUE sentinel contributes like any other
        // value, and overflow just wraps.
        result = prime * result + mRunningTime;
        result = prime * result + (mSimulated ? 1231 : 1237);
        temp = Double.doubleToLongBits(mTimesBackgroundMax);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mTimesBackgroundMin);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mMeanLimit);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mStdDevLimit);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }


    /**
     * Compares every field. Because the class is final, the getClass check behaves like
     * instanceof. Doubles are compared by bit pattern, so two NaN fields match while 0.0 and -0.0
     * do not.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Result other = (Result) obj;
        if (Double.doubleToLongBits(mAnnualMax) != Double.doubleToLongBits(other.mAnnualMax))
            return false;
        if (Double.doubleToLongBits(mAnnualMin) != Double.doubleToLongBits(other.mAnnualMin))
            return false;
        // Unit and presentation values are compared by reference identity, not through equals.
        if (mAnnualUnit != other.mAnnualUnit)
            return false;
        if (mCalibrated != other.mCalibrated)
            return false;
        // Null-safe string comparison: two nulls match, and null against a value does not.
        if (mCalibrationDate == null)
        {
            if (other.mCalibrationDate != null)
                return false;
        }
        else if (!mCalibrationDate.equals(other.mCalibrationDate))
            return false;
        if (Double.doubleToLongBits(mCalibrationError) != Double.doubleToLongBits(other.mCalibrationError))
            return false;
        if (Double.doubleToLongBits(mCalibrationFactor) != Double.doubleToLongBits(other.mCalibrationFactor))
            return false;
        if (mDetectMode == null)
        {
            if (other.mDetectMode != null)
                return false;
        }
        else if (!mDetectMode.equals(other.mDetectMode))
            return false;
        // The experimental and reading parts rely on their own equals methods.
        if (mExperimental == null)
        {
            if (other.mExperimental != null)
                return false;
        }
        else if (!mExperimental.equals(other.mExperimental))
            return false;
        if (Double.doubleToLongBits(mFps) != Double.doubleToLongBits(other.mFps))
            return false;
        if (mLibVersion == null)
        {
            if (other.mLibVersion != null)
                return false;
        }
        else if (!mLibVersion.equals(other.mLibVersion))
            return false;
        if (mLimit != other.mLimit)
            return false;
        if (Double.doubleToLongBits(mRadiationMax) != Double.doubleToLongBits(other.mRadiationMax))
            return false;
        if (Double.doubleToLongBits(mRadiationMin) != Double.doubleToLongBits(other.mRadiationMin))
            return false;
        if (Double.doubleToLongBits(mRadiationMode) != Double.doubleToLongBits(other.mRadiationMode))
            return false;
        if (mRadiationUnit == null)
        {
            if (other.mRadiationUnit != null)
                return false;
        }
        else if (!mRadiationUnit.equals(other.mRadiationUnit))
            return false;
        if (mReading == null)
        {
            if (other.mReading != null)
                return false;
        }
        else if (!mReading.equals(other.mReading))
            return false;
        if (mReference == null)
        {
            if (other.mReference != null)
                return false;
        }
        else if (!mReference.equals(other.mReference))
            return false;
        if (mResultPresented != other.mResultPresented)
            return false;
        // The running time compares as a plain int, so two absent times (both Integer.MIN_VALUE)
        // match.
        if (mRunningTime != other.mRunningTime)
            return false;
        if (mSimulated != other.mSimulated)
            return false;
        if (Double.doubleToLongBits(mTimesBackgroundMax) != Double.doubleToLongBits(other.mTimesBackgroundMax))
            return false;
        if (Double.doubleToLongBits(mTimesBackgroundMin) != Double.doubleToLongBits(other.mTimesBackgroundMin))
            return false;
        if (Double.doubleToLongBits(mMeanLimit) != Double.doubleToLongBits(other.mMeanLimit))
            return false;
        if (Double.doubleToLongBits(mStdDevLimit) != Double.doubleToLongBits(other.mStdDevLimit))
            return false;
        return true;
    }
}
