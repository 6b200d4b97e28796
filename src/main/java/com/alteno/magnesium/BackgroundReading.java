/*
 * Holds one immutable background reading (a time string, an area, counts, several ImageStats
 * summaries, a scale, two histograms, moments and pixel locations) and converts it to and from
 * JSON text. The String constructor reads every key and FromJson7 reads a subset; both keep
 * defaults for absent or null keys and swallow parse errors. Unset values are marked by null, NaN
 * or Integer.MIN_VALUE, and generate writes each marker as JSON null under the same keys the
 * String constructor reads. Nested values go through their own generate methods, and equals and
 * hashCode compare all nineteen fields.
 */
package com.alteno.magnesium;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Submittable side of this class is generate, which writes all nineteen values as one JSON
 * object.
 */
public final class BackgroundReading implements Submittable {

	/**
	 * Key names shared by both parsers and by generate, so renaming a constant changes the wire
	 * format in both directions at once.
	 */
	private static final class JSON_ID {
		private static final String TIME = "time";
		private static final String AREA = "area";
		private static final String EXAMINED = "examined";
		private static final String CLASSIFIED = "classified";
		private static final String NUMBER = "number";
		private static final String SEEN = "seen";
		private static final String GOOD = "good";
		private static final String SPAN = "span";
		private static final String MEDIAN_R = "medianR";
		private static final String MEAN_R = "meanR";
		private static final String GAIN_R = "gainR";
		private static final String STD_DEV_R = "stdDevR";
		private static final String SD_CROSS_R = "sdcrossR";
		private static final String G_CROSS_R = "gcrossR";
		private static final String SCALE = "scale";
		private static final String HISTOGRAM_G = "histogramG";
		private static final String HISTOGRAM_S = "histogramS";
		private static final String MOMENTS = "moments";
		private static final String PIXEL_LOCATIONS = "pixelLocations";
		/**
		 * Throwing here blocks any instance, even one made by reflection; the class only holds
		 * constants.
		 */
		private JSON_ID() throws AssertionError { throw new AssertionError(); }
	}



	private final String 		 mTime;
	/**
	 * NaN marks an unknown area; generate writes it as JSON null, and getLimit divides by it.
	 */
	private final double		 mArea;
	private final ImageStats	 mExamined;
	private final ImageStats	 mClassified;
	/**
	 * Integer.MIN_VALUE marks an unset count here and in the other int fields, so a real value of
	 * Integer.MIN_VALUE cannot be told from unset and is written as JSON null.
	 */
	private final int			 mNumber;
	private final int			 mSeen;
	private final int			 mGood;
	private final int			 mSpan;
	private final ImageStats	 mMedianR;
	private final ImageStats	 mMeanR;
	private final ImageStats	 mGainR;
	private final ImageStats	 mStdDevR;
	private final ImageStats	 mGcrossR;
	private final ImageStats	 mSdcrossR;
	private final int			 mScale;
	private final Histogram		 mHistogramG;
	private final Histogram		 mHistogramS;
	private final Moments		 mMoments;
	private final PointList		 mPixelLocations;

	/**
	 * Reads only time, area, examined, number, seen, good, span, medianR, meanR, gainR and
	 * stdDevR; classified, sdcrossR, gcrossR, both histograms, moments and pixel locations always
	 * come out null.
	 */
	public static BackgroundReading FromJson7(String jsonString) {
		String time;
		double area;
		ImageStats examined, classified, medianR, meanR, gainR, stdDevR, gcrossR, sdcrossR;
		int number, seen, good, span, scale;
		// Unlike the String constructor, scale starts at 1000 here and is never read from the
		// JSON, so every reading built by this method reports and generates scale 1000.
		time = null; area = Double.NaN; examined = null; classified = null; number = Integer.MIN_VALUE;
		seen = Integer.MIN_VALUE; good = Integer.MIN_VALUE; span = Integer.MIN_VALUE; medianR = null;
		meanR = null; gainR = null; stdDevR = null; gcrossR = null; sdcrossR = null; scale = 1000;
		final JSONObject j;
		// Any exception stops parsing at that key while earlier values are kept; org.json's isNull
		// is true both for a missing key and for JSON null, so either leaves the default.
		try {
			j = new JSONObject(jsonString);
			if (!j.isNull(JSON_ID.TIME)) {
				time = j.getString(JSON_ID.TIME);
			}
			if (!j.isNull(JSON_ID.AREA)) {
				area = j.getDouble(JSON_ID.AREA);
			}
			if (!j.isNull(JSON_ID.EXAMINED)) {
				examined = new ImageStats(j.getJSONObject(JSON_ID.EXAMINED).toString());
			}
			if (!j.isNull(JSON_ID.NUMBER)) {
				number = j.getInt(JSON_ID.NUMBER);
			}
			if (!j.isNull(JSON_ID.SEEN)) {
				seen = j.getInt(JSON_ID.SEEN);
			}
			if (!j.isNull(JSON_ID.GOOD)) {
				good = j.getInt(JSON_ID.GOOD);
			}
			if (!j.isNull(JSON_ID.SPAN)) {
				span = j.getInt(JSON_ID.SPAN);
			}
			if (!j.isNull(JSON_ID.MEDIAN_R)) {
				medianR = new ImageStats(j.getJSONObject(JSON_ID.MEDIAN_R).toString());
			}
			if (!j.isNull(JSON_ID.MEAN_R)) {
				meanR = new ImageStats(j.getJSONObject(JSON_ID.MEAN_R).toString());
			}
			if (!j.isNull(JSON_ID.GAIN_R)) {
				gainR = new ImageStats(j.getJSONObject(JSON_ID.GAIN_R).toString());
			}
			if (!j.isNull(JSON_ID.STD_DEV_R)) {
				stdDevR = new ImageStats(j.getJSONObject(JSON_ID.STD_DEV_R).toString());
			}
		} catch (Exception e) {
			// ignored _on_purpose_
		}
		// Arguments follow the constructor's parameter order, in which sdcrossR comes before
		// gcrossR, the reverse of the field order.
		return new BackgroundReading(time, area, examined, classified, number, seen, good, span, medianR, meanR, gainR, stdDevR, sdcrossR, gcrossR, scale, null, null, null, null);
	}
	/** Construct a BackgroundReading from its field values; unknown values
	 * are null, NaN or Integer.MIN_VALUE.*/
	public BackgroundReading(String time, double area, ImageStats examined,
			ImageStats classified, int number, int seen, int good,
			int span, ImageStats medianR, ImageStats meanR, ImageStats gainR,
			ImageStats stdDevR, ImageStats sdcrossR, ImageStats gcrossR,
			int scale, Histogram histogramG, Histogram histogramS,
			Moments moments, PointList pixelLocations) {
		mTime = time;
		mArea = area;
		mExamined = examined;
		mClassified = classified;
		mNumber = number;
		mSeen = seen;
		mGood = good;
		mSpan = span;
		mMedianR = medianR;
		mMeanR = meanR;
		mGainR = gainR;
		mStdDevR = stdDevR;
		// mGcrossR takes the later parameter gcrossR and mSdcrossR the earlier sdcrossR, so
		// swapping arguments at a call site swaps these two silently.
		mGcrossR = gcrossR;
		mSdcrossR = sdcrossR;
		mScale = scale;
		mHistogramG = histogramG;
		mHistogramS = histogramS;
		mMoments = moments;
		mPixelLocations = pixelLocations;
	}

	/**
	 * Parses the full key set written by generate; unknown values stay as in the field-value
	 * constructor, with scale defaulting to Integer.MIN_VALUE here rather than 1000.
	 */
	public BackgroundReading(final String jsonString) throws IllegalArgumentException {
		String time;
		double area;
		ImageStats examined, classified, medianR, meanR, gainR, stdDevR, gcrossR, sdcrossR;
		int number, seen, good, span, scale;
		Histogram histogramG, histogramS;
		Moments moments;
		PointList pixelLocations;
		// Every local gets its unset marker first, so a parse that stops early still leaves each
		// one defined.
		time = null; area = Double.NaN; examined = null; classified = null; number = Integer.MIN_VALUE;
		seen = Integer.MIN_VALUE; good = Integer.MIN_VALUE; span = Integer.MIN_VALUE; medianR = null;
		meanR = null; gainR = null; stdDevR = null; gcrossR = null; sdcrossR = null; scale = Integer.MIN_VALUE;
		histogramG = null; histogramS = null; moments = null; pixelLocations = null;

		final JSONObject j;
		try {
			// Keys are read in a fixed order, and the first failure ends reading: if "examined"
			// holds a non-object value, time and area are kept but classified and every later
			// value keep their defaults. Failures inside the ImageStats, Histogram, Moments or
			// PointList constructors end it the same way.
			j = new JSONObject(jsonString);
			if (!j.isNull(JSON_ID.TIME)) {
				time = j.getString(JSON_ID.TIME);
			}
			if (!j.isNull(JSON_ID.AREA)) {
				area = j.getDouble(JSON_ID.AREA);
			}
			if (!j.isNull(JSON_ID.EXAMINED)) {
				examined = new ImageStats(j.getJSONObject(JSON_ID.EXAMINED).toString());
			}
			if (!j.isNull(JSON_ID.CLASSIFIED)) {
				classified = new ImageStats(j.getJSONObject(JSON_ID.CLASSIFIED).toString());
			}
			if (!j.isNull(JSON_ID.NUMBER)) {
				number = j.getInt(JSON_ID.NUMBER);
			}
			if (!j.isNull(JSON_ID.SEEN)) {
				seen = j.getInt(JSON_ID.SEEN);
			}
			if (!j.isNull(JSON_ID.GOOD)) {
				good = j.getInt(JSON_ID.GOOD);
			}
			if (!j.isNull(JSON_ID.SPAN)) {
				span = j.getInt(JSON_ID.SPAN);
			}
			if (!j.isNull(JSON_ID.MEDIAN_R)) {
				medianR = new ImageStats(j.getJSONObject(JSON_ID.MEDIAN_R).toString());
			}
			if (!j.isNull(JSON_ID.MEAN_R)) {
				meanR = new ImageStats(j.getJSONObject(JSON_ID.MEAN_R).toString());
			}
			if (!j.isNull(JSON_ID.GAIN_R)) {
				gainR = new ImageStats(j.getJSONObject(JSON_ID.GAIN_R).toString());
			}
			if (!j.isNull(JSON_ID.STD_DEV_R)) {
				stdDevR = new ImageStats(j.getJSONObject(JSON_ID.STD_DEV_R).toString());
			}
			if (!j.isNull(JSON_ID.SD_CROSS_R)) {
				sdcrossR = new ImageStats(j.getJSONObject(JSON_ID.SD_CROSS_R).toString());
			}
			if (!j.isNull(JSON_ID.G_CROSS_R)) {
				gcrossR = new ImageStats(j.getJSONObject(JSON_ID.G_CROSS_R).toString());
			}
			if (!j.isNull(JSON_ID.SCALE)) {
				scale = j.getInt(JSON_ID.SCALE);
			}
			if (!j.isNull(JSON_ID.HISTOGRAM_G)) {
				histogramG = new Histogram(j.getJSONObject(JSON_ID.HISTOGRAM_G).toString());
			}
			if (!j.isNull(JSON_ID.HISTOGRAM_S)) {
				histogramS = new Histogram(j.getJSONObject(JSON_ID.HISTOGRAM_S).toString());
			}
			if (!j.isNull(JSON_ID.MOMENTS)) {
				moments = new Moments(j.getJSONObject(JSON_ID.MOMENTS).toString());
			}
			if (!j.isNull(JSON_ID.PIXEL_LOCATIONS)) {
				// Pixel locations are built from a JSON array, unlike the other nested values,
				// which are rebuilt from their object's text.
				final JSONArray json_array = j.getJSONArray(JSON_ID.PIXEL_LOCATIONS);
				pixelLocations = new PointList(json_array);
			}
		} catch (Exception e) {
			// ignored _on_purpose_: fields parsed so far are kept, the rest stay unset
		}
		// The final fields are assigned once here, after the try, because assigning them inside it
		// would leave them not definitely assigned on the catch path.
		mTime = time;
		mArea = area;
		mExamined = examined;
		mClassified = classified;
		mNumber = number;
		mSeen = seen;
		mGood = good;
		mSpan = span;
		mMedianR = medianR;
		mMeanR = meanR;
		mGainR = gainR;
		mStdDevR = stdDevR;
		mGcrossR = gcrossR;
		mSdcrossR = sdcrossR;
		mScale = scale;
		mHistogramG = histogramG;
		mHistogramS = histogramS;
		mMoments = moments;
		mPixelLocations = pixelLocations;
	}

	public String getTime() {
		return mTime;
	}
	/**
	 * Treats mTime as whole seconds since the epoch and passes that UTC instant with a millisecond
	 * ISO pattern to JsonUpdater.formatODT; for example "60" is the instant one minute after
	 * 1970-01-01T00:00Z. A null or non-numeric time, or any exception from the formatting, gives
	 * null.
	 */
	public String getTimeIso() {
		if (mTime != null) {
			try {
				return JsonUpdater.formatODT(
						OffsetDateTime.ofInstant(Instant.ofEpochSecond(Long.parseLong(mTime)), ZoneOffset.UTC),
						DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX"));
			} catch (Exception e) {
				// _on_purpose_
			}
		}
		return null;
	}
	public double getArea() {
		return mArea;
	}
	public ImageStats getExamined() {
		return mExamined;
	}
	public ImageStats getClassified() {
		return mClassified;
	}
	public int getNumber() {
		return mNumber;
	}
	public int getSeen() {
		return mSeen;
	}
	public int getGood() {
		return mGood;
	}
	public int getSpan() {
		return mSpan;
	}
	public ImageStats getMedianR() {
		return mMedianR;
	}
	public ImageStats getMeanR() {
		return mMeanR;
	}
	public ImageStats getGainR() {
		return mGainR;
	}
	public ImageStats getStdDevR() {
		return mStdDevR;
	}
	public ImageStats getSdcrossR() {
		return mSdcrossR;
	}
	public ImageStats getGcrossR() {
		return mGcrossR;
	}
	public int getScale() {
		return mScale;
	}
	/**
	 * Divides good by area in double arithmetic: good 50 and area 2.5 give 20.0, a NaN area gives
	 * NaN, and an area of 0 with good 50 gives positive infinity.
	 */
	public double getLimit() {
		return mGood / mArea;
	}
	public Histogram getHistogramG() {
		return mHistogramG;
	}
	public Histogram getHistogramS() {
		return mHistogramS;
	}
	public Moments getMoments() {
		return mMoments;
	}
	public PointList getPixelLocations() {
		return mPixelLocations;
	}
	@Override
	public String generate() throws IllegalStateException {
		JSONObject j;
		try {
			j = new JSONObject();
			if (mTime != null) {
				j.put(JSON_ID.TIME, mTime);
			} else {
				j.put(JSON_ID.TIME, JSONObject.NULL);
			}
			if (!Double.isNaN(mArea)) {
				j.put(JSON_ID.AREA, mArea);
			} else {
				j.put(JSON_ID.AREA, JSONObject.NULL);
			}
			if (mExamined != null) {
				// Nested values are generated as JSON text and reparsed into a JSONObject, so they
				// embed as objects rather than quoted strings.
				j.put(JSON_ID.EXAMINED, new JSONObject(mExamined.generate()));
			} else {
				j.put(JSON_ID.EXAMINED, JSONObject.NULL);
			}
			if (mClassified != null) {
				j.put(JSON_ID.CLASSIFIED, new JSONObject(mClassified.generate()));
			} else {
				j.put(JSON_ID.CLASSIFIED, JSONObject.NULL);
			}
			if (Integer.MIN_VALUE != mNumber) {
				j.put(JSON_ID.NUMBER, mNumber);
			} else {
				j.put(JSON_ID.NUMBER, JSONObject.NULL);
			}
			if (Integer.MIN_VALUE != mSeen) {
				j.put(JSON_ID.SEEN, mSeen);
			} else {
				j.put(JSON_ID.SEEN, JSONObject.NULL);
			}
			if (Integer.MIN_VALUE != mGood) {
				j.put(JSON_ID.GOOD, mGood);
			} else {
				j.put(JSON_ID.GOOD, JSONObject.NULL);
			}
			if (Integer.MIN_VALUE != mSpan) {
				j.put(JSON_ID.SPAN, mSpan);
			} else {
				j.put(JSON_ID.SPAN, JSONObject.NULL);
			}
			if (mMedianR != null) {
				j.put(JSON_ID.MEDIAN_R, new JSONObject(mMedianR.generate()));
			} else {
				j.put(JSON_ID.MEDIAN_R, JSONObject.NULL);
			}
			if (mMeanR != null) {
				j.put(JSON_ID.MEAN_R, new JSONObject(mMeanR.generate()));
			} else {
				j.put(JSON_ID.MEAN_R, JSONObject.NULL);
			}
			if (mGainR != null) {
				j.put(JSON_ID.GAIN_R, new JSONObject(mGainR.generate()));
			} else {
				j.put(JSON_ID.GAIN_R, JSONObject.NULL);
			}
			if (mStdDevR != null) {
				j.put(JSON_ID.STD_DEV_R, new JSONObject(mStdDevR.generate()));
			} else {
				j.put(JSON_ID.STD_DEV_R, JSONObject.NULL);
			}
			if (mGcrossR != null) {
				j.put(JSON_ID.G_CROSS_R, new JSONObject(mGcrossR.generate()));
			} else {
				j.put(JSON_ID.G_CROSS_R, JSONObject.NULL);
			}
			if (mSdcrossR != null) {
				j.put(JSON_ID.SD_CROSS_R, new JSONObject(mSdcrossR.generate()));
			} else {
				j.put(JSON_ID.SD_CROSS_R, JSONObject.NULL);
			}
			if (Integer.MIN_VALUE != mScale) {
				j.put(JSON_ID.SCALE, mScale);
			} else {
				j.put(JSON_ID.SCALE, JSONObject.NULL);
			}
			if (mHistogramG != null) {
				j.put(JSON_ID.HISTOGRAM_G, new JSONObject(mHistogramG.generate()));
			} else {
				j.put(JSON_ID.HISTOGRAM_G, JSONObject.NULL);
			}
			if (mHistogramS != null) {
				j.put(JSON_ID.HISTOGRAM_S, new JSONObject(mHistogramS.generate()));
			} else {
				j.put(JSON_ID.HISTOGRAM_S, JSONObject.NULL);
			}
			if (mMoments != null) {
				j.put(JSON_ID.MOMENTS, new JSONObject(mMoments.generate()));
			} else {
				j.put(JSON_ID.MOMENTS, JSONObject.NULL);
			}
			// An empty pixel list is written as JSON null, so reading this output back with the
			// String constructor yields a null list rather than an empty one.
			if (mPixelLocations != null && !mPixelLocations.isEmpty()) {
				j.put(JSON_ID.PIXEL_LOCATIONS, mPixelLocations.toJSONArray());
			} else {
				j.put(JSON_ID.PIXEL_LOCATIONS, JSONObject.NULL);
			}
			return j.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(mArea);
		// Folds the 64 bits of the area into 32 by xoring the high half into the low half,
		// matching the bitwise area comparison in equals.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + (mClassified == null ? 0 : mClassified.hashCode());
		result = prime * result + (mExamined == null ? 0 : mExamined.hashCode());
		result = prime * result + (mGainR == null ? 0 : mGainR.hashCode());
		result = prime * result + (mGcrossR == null ? 0 : mGcrossR.hashCode());
		result = prime * result + mGood;
		result = prime * result + (mHistogramG == null ? 0 : mHistogramG.hashCode());
		result = prime * result + (mHistogramS == null ? 0 : mHistogramS.hashCode());
		result = prime * result + (mMeanR == null ? 0 : mMeanR.hashCode());
		result = prime * result + (mMedianR == null ? 0 : mMedianR.hashCode());
		result = prime * result + (mMoments == null ? 0 : mMoments.hashCode());
		result = prime * result + mNumber;
		result = prime * result + (mPixelLocations == null ? 0 : mPixelLocations.hashCode());
		result = prime * result + mScale;
		result = prime * result + (mSdcrossR == null ? 0 : mSdcrossR.hashCode());
		result = prime * result + mSeen;
		result = prime * result + mSpan;
		result = prime * result + (mStdDevR == null ? 0 : mStdDevR.hashCode());
		result = prime * result + (mTime == null ? 0 : mTime.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The exact-class check rejects any other type before the cast below.
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		BackgroundReading other = (BackgroundReading) obj;
		// Comparing raw bits makes two NaN areas equal, which keeps equals consistent with
		// hashCode, but it treats 0.0 and -0.0 as different.
		if (Double.doubleToLongBits(mArea) != Double.doubleToLongBits(other.mArea)) {
			return false;
		}
		// Each nullable field is equal only when both sides are null or the non-null side's equals
		// accepts the other.
		if (mClassified == null) {
			if (other.mClassified != null) {
				return false;
			}
		} else if (!mClassified.equals(other.mClassified)) {
			return false;
		}
		if (mExamined == null) {
			if (other.mExamined != null) {
				return false;
			}
		} else if (!mExamined.equals(other.mExamined)) {
			return false;
		}
		if (mGainR == null) {
			if (other.mGainR != null) {
				return false;
			}
		} else if (!mGainR.equals(other.mGainR)) {
			return false;
		}
		if (mGcrossR == null) {
			if (other.mGcrossR != null) {
				return false;
			}
		} else if (!mGcrossR.equals(other.mGcrossR)) {
			return false;
		}
		if (mGood != other.mGood) {
			return false;
		}
		if (mHistogramG == null) {
			if (other.mHistogramG != null) {
				return false;
			}
		} else if (!mHistogramG.equals(other.mHistogramG)) {
			return false;
		}
		if (mHistogramS == null) {
			if (other.mHistogramS != null) {
				return false;
			}
		} else if (!mHistogramS.equals(other.mHistogramS)) {
			return false;
		}
		if (mMeanR == null) {
			if (other.mMeanR != null) {
				return false;
			}
		} else if (!mMeanR.equals(other.mMeanR)) {
			return false;
		}
		if (mMedianR == null) {
			if (other.mMedianR != null) {
				return false;
			}
		} else if (!mMedianR.equals(other.mMedianR)) {
			return false;
		}
		if (mMoments == null) {
			if (other.mMoments != null) {
				return false;
			}
		} else if (!mMoments.equals(other.mMoments)) {
			return false;
		}
		if (mNumber != other.mNumber) {
			return false;
		}
		if (mPixelLocations == null) {
			if (other.mPixelLocations != null) {
				return false;
			}
		} else if (!mPixelLocations.equals(other.mPixelLocations)) {
			return false;
		}
		if (mScale != other.mScale) {
			return false;
		}
		if (mSdcrossR == null) {
			if (other.mSdcrossR != null) {
				return false;
			}
		} else if (!mSdcrossR.equals(other.mSdcrossR)) {
			return false;
		}
		if (mSeen != other.mSeen) {
			return false;
		}
		if (mSpan != other.mSpan) {
			return false;
		}
		if (mStdDevR == null) {
			if (other.mStdDevR != null) {
				return false;
			}
		} else if (!mStdDevR.equals(other.mStdDevR)) {
			return false;
		}
		if (mTime == null) {
			if (other.mTime != null) {
				return false;
			}
		} else if (!mTime.equals(other.mTime)) {
			return false;
		}
		// Reached only when all nineteen fields matched.
		return true;
	}

}
