/*
 * Records a consent: the app and device it came from, when it was given and uploaded, a free-form
 * choices JSON object, a uid and a format version, and converts it to and from a JSON object
 * string. generate() nests the App and Device by embedding their own generate() output as objects,
 * and the JSON constructor hands each nested object back to the App and Device JSON constructors.
 * Times use the same millisecond-and-offset pattern as App. The value constructors set the version
 * to JSON_VERSION, the JSON constructor keeps whatever version the input carries, and generate()
 * always writes JSON_VERSION.
 */
package com.alteno.magnesium;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public final class Consent implements Submittable
{
    /**
     * Written as the version key by every generate() call, whatever mVersion holds.
     */
    public static final int JSON_VERSION = 8;

    private static final DateTimeFormatter IsoFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX");

    /**
     * Key names shared by the JSON constructor and generate(); the holder is never instantiated.
     */
    private static final class JSON_ID
    {
        private static final String APP              = "app";
        private static final String CHOICES          = "choices";
        private static final String DEVICE           = "device";
        private static final String TIME_OF_CONSENT  = "timeOfConsent";
        private static final String TIME_OF_UPLOAD   = "timeOfUpload";
        private static final String UID              = "uid";
        private static final String VERSION          = "version";

        private JSON_ID()
        {
            throw new AssertionError();
        }
    }

    private final App              mApp;
    private final Device           mDevice;
    private final OffsetDateTime   mTimeOfConsent;
    private final OffsetDateTime   mTimeOfUpload;
    private final int              mVersion;
    /**
     * Holds the object passed in, not a copy, so later changes to it show in getChoices and in
     * generate() output.
     */
    private final JSONObject       mChoices;
    private final String           mUid;

    /**
     * Stores the values without checks and stamps the current JSON_VERSION.
     */
    public Consent(App app, Device device, OffsetDateTime timeOfConsent,
                   OffsetDateTime timeOfUpload, JSONObject choices, String uid)
        throws IllegalArgumentException
    {
        mApp            = app;
        mDevice         = device;
        mTimeOfUpload   = timeOfUpload;
        mVersion        = JSON_VERSION;
        mTimeOfConsent = timeOfConsent;
        mChoices        = choices;
        mUid            = uid;
    }

    //unparsable time strings leave the corresponding time null
    public Consent(App app, Device device, String timeOfConsentString, String timeOfUploadString,
                   JSONObject choices, String uid) throws IllegalArgumentException
    {
        // Each time has its own try, so an unparsable or null consent time still lets the upload
        // time parse.
        OffsetDateTime timeOfConsent    = null;
        OffsetDateTime timeOfUpload     = null;

        try
        {
            timeOfConsent = OffsetDateTime.parse(timeOfConsentString, IsoFormatter);
        }
        catch (Exception e)
        {
        }

        try
        {
            timeOfUpload = OffsetDateTime.parse(timeOfUploadString, IsoFormatter);
        }
        catch (Exception e)
        {
        }

        mApp            = app;
        mDevice         = device;
        mTimeOfConsent  = timeOfConsent;
        mTimeOfUpload   = timeOfUpload;
        mVersion        = JSON_VERSION;
        mChoices        = choices;
        mUid            = uid;
    }

    //parsing consent constructor that take in a string and instantiates the consent object bu populating member variables, and going as deep into the class structure as possible
    public Consent(String jsonString) throws IllegalArgumentException
    {
        App app                       = null;
        Device device                 = null;
        OffsetDateTime timeOfConsent  = null;
        OffsetDateTime timeOfUpload   = null;
        JSONObject choices            = null;
        String uid                    = null;
        // Integer.MIN_VALUE stays when the version key is absent or the input cannot be parsed.
        int version                   = Integer.MIN_VALUE;

        try
        {
            // Keys are read in order version, app, device, consent time, upload time, choices,
            // uid, and the first failure stops the rest; for example, an upload time outside the
            // pattern keeps version, app, device and consent time but leaves choices and uid null.
            // No exception reaches the caller.
            JSONObject json = new JSONObject(jsonString);

            version = json.isNull(JSON_ID.VERSION)
                      ? Integer.MIN_VALUE
                      : json.getInt(JSON_ID.VERSION);

            // The nested object is turned back into text for App's JSON constructor, which
            // swallows its own errors, so a bad nested app yields an App with unset fields rather
            // than stopping here; a value that is not an object does stop here.
            app = json.isNull(JSON_ID.APP)
                  ? null
                  : new App(json.getJSONObject(JSON_ID.APP).toString());

            device = json.isNull(JSON_ID.DEVICE)
                     ? null
                     : new Device(json.getJSONObject(JSON_ID.DEVICE).toString());

            // Parsed with IsoFormatter, the format generate() writes.
            timeOfConsent = json.isNull(JSON_ID.TIME_OF_CONSENT)
                      ? null
                      : OffsetDateTime.parse(json.getString(JSON_ID.TIME_OF_CONSENT), IsoFormatter);

            timeOfUpload = json.isNull(JSON_ID.TIME_OF_UPLOAD)
            ? null
            : OffsetDateTime.parse(json.getString(JSON_ID.TIME_OF_UPLOAD), IsoFormatter);

            // Keeps the parsed JSONObject itself as the choices, with no check of its contents.
            choices = json.isNull(JSON_ID.CHOICES)
                     ? null
                     : json.getJSONObject(JSON_ID.CHOICES);

            version = json.isNull(JSON_ID.VERSION)
                      ? Integer.MIN_VALUE
                      : json.getInt(JSON_ID.VERSION);

            uid = json.isNull(JSON_ID.UID)
                  ? null
                  : json.getString(JSON_ID.UID);
        }
        catch (Exception e)
        {
        }

        mApp            = app;
        mDevice         = device;
        mTimeOfConsent  = timeOfConsent;
        mTimeOfUpload   = timeOfUpload;
        mVersion        = version;
        mChoices        = choices;
        mUid            = uid;
    }

    public App getApp()
    {
        return mApp;
    }

    public Device getDevice()
    {
        return mDevice;
    }

        public OffsetDateTime getTimeOfConsent()
        {
            return mTimeOfConsent;
        }

    public OffsetDateTime getTimeOfUpload()
    {
        return mTimeOfUpload;
    }

    public int getVersion()
    {
        return mVersion;
    }

        /**
         * Formats with the shared pattern through JsonUpdater.formatODT; generate() uses this text
         * for the consent time.
         */
        public String getTimeOfConsentString() {
            // return null
            if (mTimeOfConsent == null) {
                return null;
            }
            // return the time of consent actually recored if non null
            else {
                return JsonUpdater.formatODT(mTimeOfConsent, IsoFormatter);
            }

        }

        /**
         * Gives other code the pattern consent times are written and parsed in.
         */
        public static DateTimeFormatter getFormatter() {
            return IsoFormatter;
        }

    public JSONObject getChoices()
    {
       return mChoices;
    }

    public String getUid()
    {
        return mUid;
    }

    /**
     * Writes all seven keys, with JSONObject.NULL for absent values. The version key always takes
     * JSON_VERSION, so a consent parsed with version 5 regenerates as 8 and no longer equals its
     * re-parsed form. A JSONException becomes an IllegalStateException, and one thrown by the
     * nested App generate() passes through.
     */
    @Override
    public String generate() throws IllegalArgumentException
    {
        try
        {
            JSONObject json = new JSONObject();

            if (mApp != null)
            {
                // Parsing the App's output back into a JSONObject nests it as an object instead of
                // a quoted string.
                json.put(JSON_ID.APP, new JSONObject(mApp.generate()));
            }
            else
            {
                json.put(JSON_ID.APP, JSONObject.NULL);
            }

            if (mDevice != null)
             {
                 json.put(JSON_ID.DEVICE, new JSONObject(mDevice.generate()));
             }
             else
             {
                 json.put(JSON_ID.DEVICE, JSONObject.NULL);
             }
        
            if (getTimeOfConsentString() != null)
            {
                json.put(JSON_ID.TIME_OF_CONSENT, getTimeOfConsentString());
            }
            else
            {
                json.put(JSON_ID.TIME_OF_CONSENT, JSONObject.NULL);
            }

            if (getTimeOfUploadString() != null)
            {
                json.put(JSON_ID.TIME_OF_UPLOAD, getTimeOfUploadString());
            }
            else
            {
                json.put(JSON_ID.TIME_OF_UPLOAD, JSONObject.NULL);
            }

            if (mChoices != null)
            {
               json.put(JSON_ID.CHOICES, mChoices);
            }
            else
            {
                json.put(JSON_ID.CHOICES, JSONObject.NULL);
            }

            if (mUid != null)
            {
                json.put(JSON_ID.UID, mUid);
            }
            else
            {
                json.put(JSON_ID.UID, JSONObject.NULL);
            }

            json.put(JSON_ID.VERSION, JSON_VERSION);

            return json.toString();
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

        /**
         * Mirrors getTimeOfConsentString for the upload time: null when unset, otherwise the
         * shared pattern.
         */
        public String getTimeOfUploadString() {
            if (mTimeOfUpload == null) {
                return null;
            }
            else {
                return JsonUpdater.formatODT(mTimeOfUpload, IsoFormatter);
            }
        }

    /**
     * Hashes choices by their toString text, matching how equals compares them; null fields count
     * as 0 and overflow wraps.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mApp == null) ? 0 : mApp.hashCode());
        result = prime * result + ((mChoices == null) ? 0 : mChoices.toString().hashCode());
        result = prime * result + ((mDevice == null) ? 0 : mDevice.hashCode());
        result = prime *
                 result +
                 ((mTimeOfConsent == null) ? 0 : mTimeOfConsent.hashCode());
        result = prime *
                 result +
                 ((mTimeOfUpload == null) ? 0 : mTimeOfUpload.hashCode());
        result = prime * result + ((mUid == null) ? 0 : mUid.hashCode());
        result = prime * result + mVersion;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Consent other = (Consent) obj;
        if (mApp == null)
        {
            if (other.mApp != null)
                return false;
        }
        else if (!mApp.equals(other.mApp))
            return false;
        // Choices count as equal when their JSON text matches exactly.
        if (mChoices == null)
        {
            if (other.mChoices != null)
                return false;
        }
        else if (other.mChoices == null || !mChoices.toString().equals(other.mChoices.toString()))
            return false;
        if (mDevice == null)
        {
            if (other.mDevice != null)
                return false;
        }
        else if (!mDevice.equals(other.mDevice))
            return false;
        if (mTimeOfConsent == null)
        {
            if (other.mTimeOfConsent != null)
                return false;
        }
        else if (!mTimeOfConsent.equals(other.mTimeOfConsent))
            return false;
        if (mTimeOfUpload == null)
        {
            if (other.mTimeOfUpload != null)
                return false;
        }
        else if (!mTimeOfUpload.equals(other.mTimeOfUpload))
            return false;
        if (mUid == null)
        {
            if (other.mUid != null)
                return false;
        }
        else if (!mUid.equals(other.mUid))
            return false;
        // The stored version, not JSON_VERSION, is compared, so a consent parsed from an older
        // version differs from a freshly built one with the same data.
        if (mVersion != other.mVersion)
            return false;
        return true;
    }
}
