/*
 * Describes a build and its runtime (builder, build time and number, app version and variant, OS,
 * platform) and converts it to and from a JSON object string. The value constructors and the JSON
 * constructor all fill the same seven final fields, and generate() writes them back under the same
 * keys. Absent values are null, or Integer.MIN_VALUE for the build number, and appear as JSON null
 * in the output. Build times are parsed and written with one shared pattern, and equals and
 * hashCode cover all seven fields.
 */
package com.alteno.magnesium;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public final class App implements Submittable
{
    /**
     * Three-digit milliseconds and a single X offset, which writes Z for UTC and an hour offset
     * such as +01 otherwise; parsing requires exactly this shape, so text without milliseconds
     * fails.
     */
    private static final DateTimeFormatter IsoFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX");

    /**
     * Key names used by both the JSON constructor and generate(); the private constructor throws,
     * so the holder is never instantiated.
     */
    private static final class JSON_ID
    {
        private static final String BUILT_BY = "BUILT_BY";
        private static final String BUILD_TIMESTAMP = "BUILD_TIMESTAMP";
        private static final String BUILD_NUMBER = "BUILD_NUMBER";
        private static final String APP_VERSION = "appVersion";
        private static final String APP_VARIANT = "appVariant";
        private static final String OS = "os";
        private static final String PLATFORM = "platform";

        private JSON_ID() throws AssertionError
        {
            throw new AssertionError();
        }
    }

    private final String mBuildBy;
    private final OffsetDateTime mBuildTime;
    private final int mBuildNumber;
    private final String mAppVersion;
    private final String mAppVariant;
    private final String mOsVersion;
    private final String mPlatform;


    // order args: buildBy, buildTimeStamp, buildNumber, appVer, appVariant, osVer, platform
    // an unparsable timestamp leaves the build time null
    public App(String buildBy, String buildTimestampString, int buildNumber, String appVersion,
               String appVariant, String osVersion, String platform)
        throws IllegalArgumentException
    {
        // Stays null unless parsing succeeds; the catch below takes every exception, including the
        // one a null string causes, so this constructor never fails on the timestamp.
        OffsetDateTime buildTimestamp = null;

        try
        {
            buildTimestamp = OffsetDateTime.parse(buildTimestampString, IsoFormatter);
        }
        catch (Exception e)
        {
        }

        mBuildBy = buildBy;
        mBuildTime = buildTimestamp;
        mBuildNumber = buildNumber;
        mAppVersion = appVersion;
        mAppVariant = appVariant;
        mOsVersion = osVersion;
        mPlatform = platform;
    }
    
    /**
     * Stores each value as given without checks; a null time or a build number of
     * Integer.MIN_VALUE is later written as JSON null.
     */
    public App(String buildBy, OffsetDateTime buildTime, int buildNumber, String appVersion,
               String appVariant, String osVersion, String platform)
        throws IllegalArgumentException
    {
        mBuildBy = buildBy;
        mBuildTime = buildTime;
        mBuildNumber = buildNumber;
        mAppVersion = appVersion;
        mAppVariant = appVariant;
        mOsVersion = osVersion;
        mPlatform = platform;
    }

    /**
     * Reads keys in field order and stops at the first failure, such as malformed JSON, a value of
     * the wrong type or a timestamp outside the pattern; fields read before it keep their values
     * and the rest stay at the defaults below. For example, a bad BUILD_TIMESTAMP keeps only the
     * builder and leaves every later field unset. No exception reaches the caller.
     */
    public App(String jsonString) throws IllegalArgumentException
    {
        String buildBy                = null;
        String buildTimestampString   = null;
        OffsetDateTime buildTimestamp = null;

        // Integer.MIN_VALUE marks a missing build number, matching the check in generate().
        int buildNumber               = Integer.MIN_VALUE;

        String appVersion             = null;
        String appVariant             = null;
        String osVersion              = null;
        String platform               = null;

        try
        {
            JSONObject json = new JSONObject(jsonString);

            // isNull is true both for a missing key and for an explicit JSON null, so either gives
            // a null field.
            buildBy = json.isNull(JSON_ID.BUILT_BY)
                    ? null
                    : json.getString(JSON_ID.BUILT_BY);

            buildTimestampString = json.isNull(JSON_ID.BUILD_TIMESTAMP)
                                   ? null
                                   : json.getString(JSON_ID.BUILD_TIMESTAMP);
            // Unlike the string-timestamp constructor, a bad timestamp here throws inside the try
            // and skips every remaining key.
            buildTimestamp = buildTimestampString == null
                             ? null
                             : OffsetDateTime.parse(buildTimestampString, IsoFormatter);

            buildNumber = json.isNull(JSON_ID.BUILD_NUMBER)
                          ? Integer.MIN_VALUE
                          : json.getInt(JSON_ID.BUILD_NUMBER);

            appVersion = json.isNull(JSON_ID.APP_VERSION)
                         ? null
                         : json.getString(JSON_ID.APP_VERSION);

            appVariant = json.isNull(JSON_ID.APP_VARIANT)
                         ? null
                         : json.getString(JSON_ID.APP_VARIANT);

            osVersion = json.isNull(JSON_ID.OS)
                        ? null
                        : json.getString(JSON_ID.OS);

            platform  = json.isNull(JSON_ID.PLATFORM)
                        ? null
                        : json.getString(JSON_ID.PLATFORM);
        }
        catch (Exception e)
        {
        }

        mBuildBy        = buildBy;
        mBuildTime      = buildTimestamp;
        mBuildNumber    = buildNumber;
        mAppVersion     = appVersion;
        mAppVariant     = appVariant;
        mOsVersion      = osVersion;
        mPlatform       = platform;
    }

    public String getBuildBy()
    {
       return mBuildBy;
    }

    public OffsetDateTime getBuildTimestamp()
    {
        return mBuildTime;
    }

    /**
     * Returns Integer.MIN_VALUE when no build number was known.
     */
    public int getBuildNumber()
    {
        return mBuildNumber;
    }

    public String getAppVersion()
    {
        return mAppVersion;
    }

    public String getAppVariant()
    {
        return mAppVariant;
    }

    public String getOsVersion()
    {
        return mOsVersion;
    }

    public String getPlatform()
    {
        return mPlatform;
    }

    /**
     * Writes all seven keys every time, using JSONObject.NULL for absent values so the key is
     * present with a null value rather than omitted. Any JSONException is printed and rethrown as
     * IllegalStateException.
     */
    @Override
    public String generate() throws IllegalStateException
    {
        try
        {
          JSONObject json = null;
            
             try {
                 json = new JSONObject();
             }
             catch (Exception e) {
                 System.out.println("can't make JSONObject");
             }
          
          json = new JSONObject();
          

            if (mBuildBy != null)
            {
                json.put(JSON_ID.BUILT_BY, mBuildBy);
            }
            else
            {
                json.put(JSON_ID.BUILT_BY, JSONObject.NULL);
            }

            // Passes the shared formatter to JsonUpdater.formatODT, so the text follows the
            // pattern the JSON constructor parses.
            if (mBuildTime != null)
            {
                json.put(JSON_ID.BUILD_TIMESTAMP,
                         JsonUpdater.formatODT(mBuildTime, IsoFormatter));
            }
            else
            {
                json.put(JSON_ID.BUILD_TIMESTAMP, JSONObject.NULL);
            }

            // A real build number equal to Integer.MIN_VALUE cannot be told apart from a missing
            // one and is written as null.
            if (mBuildNumber != Integer.MIN_VALUE)
            {
                json.put(JSON_ID.BUILD_NUMBER, mBuildNumber);
            }
            else
            {
                json.put(JSON_ID.BUILD_NUMBER, JSONObject.NULL);
            }

            if (mAppVersion != null)
            {
                json.put(JSON_ID.APP_VERSION, mAppVersion);
            }
            else
            {
                json.put(JSON_ID.APP_VERSION, JSONObject.NULL);
            }

            if (mAppVariant != null)
            {
                json.put(JSON_ID.APP_VARIANT, mAppVariant);
            }
            else
            {
                json.put(JSON_ID.APP_VARIANT, JSONObject.NULL);
            }

            if (mOsVersion != null)
            {
                json.put(JSON_ID.OS, mOsVersion);
            }
            else
            {
                json.put(JSON_ID.OS, JSONObject.NULL);
            }

            if (mPlatform != null)
            {
                json.put(JSON_ID.PLATFORM, mPlatform);
            }
            else
            {
                json.put(JSON_ID.PLATFORM, JSONObject.NULL);
            }

            return json.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();

            throw new IllegalStateException(e.toString());
        }
    }

  /**
   * Combines the fields with multiplier 31 in the order variant, version, builder, number, time,
   * OS, platform, with null counting as 0; int overflow wraps, and equal objects give equal codes.
   */
  @Override
  public int hashCode()
  {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((mAppVariant == null) ? 0 : mAppVariant.hashCode());
      result = prime * result + ((mAppVersion == null) ? 0 : mAppVersion.hashCode());
      result = prime * result + ((mBuildBy == null) ? 0 : mBuildBy.hashCode());
      result = prime * result + mBuildNumber;
      result = prime * result + ((mBuildTime == null) ? 0 : mBuildTime.hashCode());
      result = prime * result + ((mOsVersion == null) ? 0 : mOsVersion.hashCode());
      result = prime * result + ((mPlatform == null) ? 0 : mPlatform.hashCode());
      return result;
  }

    /**
     * Requires the exact same class and compares every field, nulls matching only nulls.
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
        App other = (App) obj;
        if (mAppVariant == null)
        {
            if (other.mAppVariant != null)
                return false;
        }
        else if (!mAppVariant.equals(other.mAppVariant))
            return false;
        if (mAppVersion == null)
        {
            if (other.mAppVersion != null)
                return false;
        }
        else if (!mAppVersion.equals(other.mAppVersion))
            return false;
        if (mBuildBy == null)
        {
            if (other.mBuildBy != null)
                return false;
        }
        else if (!mBuildBy.equals(other.mBuildBy))
            return false;
        if (mBuildNumber != other.mBuildNumber)
            return false;
        // OffsetDateTime.equals compares local time and offset, so the same instant written with
        // different offsets is unequal.
        if (mBuildTime == null)
        {
            if (other.mBuildTime != null)
                return false;
        }
        else if (!mBuildTime.equals(other.mBuildTime))
            return false;
        if (mOsVersion == null)
        {
            if (other.mOsVersion != null)
                return false;
        }
        else if (!mOsVersion.equals(other.mOsVersion))
            return false;
        if (mPlatform == null)
        {
            if (other.mPlatform != null)
                return false;
        }
        else if (!mPlatform.equals(other.mPlatform))
            return false;
        return true;
      }
}
