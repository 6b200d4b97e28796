/*
 * Holds seven summary statistics of examined pixel values and converts them to and from a flat
 * JSON object whose keys match the fields. NaN marks a statistic that is absent: the String
 * constructor starts every field at NaN and leaves it there when the key is missing, null or
 * unreadable, and generate() writes NaN fields as JSON null. equals and hashCode work on each
 * double's bit pattern, so two instances with the same statistics missing still compare equal.
 */
package com.alteno.magnesium;

import org.json.JSONException;
import org.json.JSONObject;

/** Represents statistics of the examined images. */
public class ImageStats implements Submittable
{
    /**
     * Key names used both when reading and writing, so renaming a key changes both sides together.
     */
    private static final class JSON_ID
    {
        private static final String MEAN = "mean";
        private static final String STD_DEV = "stdDev";
        private static final String MODE = "mode";
        private static final String MEDIAN = "median";
        private static final String IQ_RANGE = "iqRange";
        private static final String SKEW = "skew";
        private static final String KURTOSIS = "kurtosis";
        
        private JSON_ID() throws AssertionError { throw new AssertionError(); }
    }
    
    /** The average pixel value across all frames examined. */
    private final double mMean;
    
    /** The standard deviation of pixel values for all frames examined. */
    private final double mStdDev;

    /** The most frequently observed pixel value in the image. */
    private final double mMode;

    /** The pixel value at the middle of the data set. */
    private final double mMedian;

    /** Difference between upper and lower quartiles */
    private final double mIqRange;

    /** Symmetry of the image’s pixel distribution relative to its mean */
    private final double mSkew;

    /** The "pointiness" of the image’s pixel distribution relative to its mean. */
    private final double mKurtosis;

    /** ImageStats constructor. */
    public ImageStats(double mean, double stdDev, double mode, double median, double iqRange, double skew, double kurtosis)
    {
        // Values are stored without checks; NaN passed here is later written as JSON null, as if
        // the statistic were absent.
        this.mMean = mean;
        this.mStdDev = stdDev;
        this.mMode = mode;
        this.mMedian = median;
        this.mIqRange = iqRange;
        this.mSkew = skew;
        this.mKurtosis = kurtosis;
    }

    /** JSON constructor. */
    public ImageStats(final String jsonString)
    {
        JSONObject json = null;

        double mean = Double.NaN;
        double stdDev = Double.NaN;
        double mode = Double.NaN;
        double median = Double.NaN;
        double iqRange = Double.NaN;
        double skew = Double.NaN;
        double kurtosis = Double.NaN;

        // Keys are read in declaration order and any exception ends reading, so with a stdDev of
        // "abc" the mean is kept while stdDev and every later field remain NaN.
        try
        {
            json = new JSONObject(jsonString);

            // isNull is true both for a missing key and for an explicit JSON null, so either
            // leaves the field at NaN.
            if (false == json.isNull(JSON_ID.MEAN)) { mean = json.getDouble(JSON_ID.MEAN); }
            if (false == json.isNull(JSON_ID.STD_DEV)) { stdDev = json.getDouble(JSON_ID.STD_DEV); }
            if (false == json.isNull(JSON_ID.MODE)) { mode = json.getDouble(JSON_ID.MODE); }
            if (false == json.isNull(JSON_ID.MEDIAN)) { median = json.getDouble(JSON_ID.MEDIAN); }
            if (false == json.isNull(JSON_ID.IQ_RANGE)) { iqRange = json.getDouble(JSON_ID.IQ_RANGE); }
            if (false == json.isNull(JSON_ID.SKEW)) { skew = json.getDouble(JSON_ID.SKEW); }
            if (false == json.isNull(JSON_ID.KURTOSIS)) { kurtosis = json.getDouble(JSON_ID.KURTOSIS); }
        }
        catch (Exception e){
            // ...fall back to defaults
        }

        // Assigning after the try gives each final field exactly one value whether or not parsing
        // stopped early.
        this.mMean = mean;
        this.mStdDev = stdDev;
        this.mMode = mode;
        this.mMedian = median;
        this.mIqRange = iqRange;
        this.mSkew = skew;
        this.mKurtosis = kurtosis;
    }

    /** The average pixel value across all frames examined. */
    public double getMean() { return this.mMean; }

    /** The standard deviation of pixel values for all frames examined. */
    public double getStdDev() { return this.mStdDev; }

    /** The most frequently observed pixel value in the image. */
    public double getMode() { return this.mMode; }

    /** The pixel value at the middle of the data set. */
    public double getMedian() { return this.mMedian; }

    /**
     * Upper quartile minus lower quartile, or NaN when the statistic was absent.
     */
    public double getIqRange() { return this.mIqRange; }

    /** Symmetry of the image’s pixel distribution relative to its mean */
    public double getSkew() { return this.mSkew; }

    /** The "pointiness" of the image’s pixel distribution relative to its mean. */
    public double getKurtosis() { return this.mKurtosis; }

	@Override
	public String generate() throws IllegalStateException
	{
        try
        {
            JSONObject json = new JSONObject();

            // JSON has no NaN, so the absent marker is written as null; the String constructor
            // reads that null back as NaN, giving an equal object.
            if (false == Double.isNaN(this.mMean))
            {
                json.put(JSON_ID.MEAN, this.mMean);
            }
            else
            {
                json.put(JSON_ID.MEAN, JSONObject.NULL);
            }
            
            if (false == Double.isNaN(this.mStdDev))
            {
                json.put(JSON_ID.STD_DEV, this.mStdDev);
            }
            else
            {
                json.put(JSON_ID.STD_DEV, JSONObject.NULL);
            }

            if (false == Double.isNaN(this.mMode))
            {
                json.put(JSON_ID.MODE, this.mMode);
            }
            else
            {
                json.put(JSON_ID.MODE, JSONObject.NULL);
            }

            if (false == Double.isNaN(this.mMedian))
            {
                json.put(JSON_ID.MEDIAN, this.mMedian);
            }
            else
            {
                json.put(JSON_ID.MEDIAN, JSONObject.NULL);
            }

            if (false == Double.isNaN(this.mIqRange))
            {
                json.put(JSON_ID.IQ_RANGE, this.mIqRange);
            }
            else
            {
                json.put(JSON_ID.IQ_RANGE, JSONObject.NULL);
            }

            if (false == Double.isNaN(this.mSkew))
            {
                json.put(JSON_ID.SKEW, this.mSkew);
            }
            else
            {
                json.put(JSON_ID.SKEW, JSONObject.NULL);
            }

            if (false == Double.isNaN(this.mKurtosis))
            {
                json.put(JSON_ID.KURTOSIS, this.mKurtosis);
            }
            else
            {
                json.put(JSON_ID.KURTOSIS, JSONObject.NULL);
            }

            return json.toString();
        }
        catch (JSONException e)
        {
            // org.json rejects infinite doubles in put, so an infinite statistic ends here as an
            // IllegalStateException.
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }
	}

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        long temp;
        // Each double is folded from its 64-bit pattern as high half XOR low half, the same mix
        // Double.hashCode uses, so values equal under equals hash alike.
        temp = Double.doubleToLongBits(mIqRange);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mMean);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mMedian);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mMode);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mStdDev);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mSkew);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mKurtosis);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }
        ImageStats other = (ImageStats) obj;
        // Bit comparison makes NaN equal to NaN, unlike ==, but treats 0.0 and -0.0 as different;
        // hashCode uses the same bits, so the two agree.
        if (Double.doubleToLongBits(mIqRange) != Double.doubleToLongBits(other.mIqRange)) { return false; }
        if (Double.doubleToLongBits(mMean) != Double.doubleToLongBits(other.mMean)) { return false; }
        if (Double.doubleToLongBits(mMedian) != Double.doubleToLongBits(other.mMedian)) { return false; }
        if (Double.doubleToLongBits(mMode) != Double.doubleToLongBits(other.mMode)) { return false; }
        if (Double.doubleToLongBits(mStdDev) != Double.doubleToLongBits(other.mStdDev)) { return false; }
        if (Double.doubleToLongBits(mSkew) != Double.doubleToLongBits(other.mSkew)) { return false; }
        if (Double.doubleToLongBits(mKurtosis) != Double.doubleToLongBits(other.mKurtosis)) { return false; }
        return true;
    }
}
