/*
 * Records why a detection was called off: the library version, a FailureMode, an optional JSON
 * message and an optional reference string, all fixed at construction. Instances come from the
 * four-argument constructor, from the String constructor that reads the same four-key layout
 * generate() writes, or from FromJson7, which reads a layout where the message is a string and the
 * reference comes from a nested background time. Missing, null or unreadable keys leave their
 * fields null instead of failing. equals and hashCode compare the message by its string form, so
 * two instances built from equal text match.
 */
package com.alteno.magnesium;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/*** Holds information on the reason a {@link Detection} was called off. */
public final class Failure implements Submittable
{
    /**
     * Key names shared by the String constructor, FromJson7 and generate(), so reading and writing
     * stay in step; the private constructor throws, so the holder is never instantiated.
     */
    private static final class JSON_ID
    {
        private static final String LIB_VERSION = "libVersion";
        private static final String FAILURE_MODE = "failureMode";
        private static final String FAILURE_MESSAGE = "failureMessage";
        private static final String REFERENCE = "reference";

        private JSON_ID() throws AssertionError { throw new AssertionError(); }
    }

    private final String mLibVersion;
    private final FailureMode mFailureMode;
    private final JSONObject mFailureMessage;
    private final String mReference;

    /** Constructs a new Failure based on a JSON String. */
    public Failure(String jsonString) throws IllegalArgumentException
    {
        /* Initialize class fields */
        String libVersion = null;
        FailureMode failureMode = null;
        JSONObject failureMessage = null;
        String reference = null;

        // Keys are read in a fixed order and a JSONException stops the rest, so a failureMessage
        // that is not a JSON object leaves reference null even when reference is present.
        try
        {
            final JSONObject json = new JSONObject(jsonString);

            /* Read libVersion if present */
            if (false == json.isNull(JSON_ID.LIB_VERSION))
            {
                libVersion = json.getString(JSON_ID.LIB_VERSION);
            }

            /* Read FailureMode if present */
            if (false == json.isNull(JSON_ID.FAILURE_MODE))
            {
                final String failureModeStr = json.getString(JSON_ID.FAILURE_MODE);
                // fromString returns null for text that matches no mode's display string, e.g.
                // "HIGH_MEDIAN" rather than "bias mismatch", and that null is kept without an
                // exception.
                failureMode = FailureMode.fromString(failureModeStr);
            }

            /* Read Failure Message if present */
            if (false == json.isNull(JSON_ID.FAILURE_MESSAGE))
            {
                failureMessage = json.getJSONObject(JSON_ID.FAILURE_MESSAGE);
            }

            /* Read the reference if present */
            if (false == json.isNull(JSON_ID.REFERENCE))
            {
                reference = json.getString(JSON_ID.REFERENCE);
            }

        }
        catch (JSONException jsonException)
        {
            // Keep the values read so far.
        }

        // Assigning after the try gives each final field exactly one value whether or not parsing
        // stopped early.
        this.mLibVersion = libVersion;
        this.mFailureMode = failureMode;
        this.mFailureMessage = failureMessage;
        this.mReference = reference;
    }

    /**
     * Builds a Failure from a layout where failureMessage is a string and the reference is
     * background.time in epoch seconds, turned into a UTC timestamp; absent or null keys leave
     * their fields null.
     */
    public static Failure FromJson7(String jsonString)
    {

        String libVersion = null;
        String back = null;
        FailureMode failureMode = null;
        JSONObject failureMessage = null;

        try
        {
            final JSONObject json = new JSONObject(jsonString);
            /* Read libVersion if present */
            if (false == json.isNull(JSON_ID.LIB_VERSION))
            {
                libVersion = json.getString(JSON_ID.LIB_VERSION);
            }

            /** load background time from the json as the reference */
            if ( ! json.isNull("background") )
            {
                final JSONObject background = json.getJSONObject("background");
                if(!background.isNull("time"))
                {
                    // Any failure here, such as time text that is not a whole number, is
                    // swallowed, so the reference stays null while the mode and message are still
                    // read.
                    try
                    {
                        long time = Long.parseLong(background.getString("time"));
                        // Because the offset is UTC, the single-X pattern prints "Z", which
                        // formatODT leaves unchanged; milliseconds are always 000 since the source
                        // holds whole seconds.
                        OffsetDateTime originalDetectedOn = OffsetDateTime.ofInstant(Instant.ofEpochSecond(time), ZoneOffset.UTC);
                        back = JsonUpdater.formatODT(originalDetectedOn,
                                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX"));
                    }
                    catch (Exception e) { /* NOP */ }
                }
            }

            /* Read FailureMode if present */
            if (false == json.isNull(JSON_ID.FAILURE_MODE))
            {
                final String failureModeStr = json.getString(JSON_ID.FAILURE_MODE);
                failureMode = FailureMode.fromString(failureModeStr);
            }

            /* Read Failure Message, wrapping plain text in a JSON object */
            if (false == json.isNull(JSON_ID.FAILURE_MESSAGE))
            {
                String fms = json.getString(JSON_ID.FAILURE_MESSAGE);

                // Text that parses as a JSON object is kept as that object; anything else, e.g.
                // "timeout", becomes {"message":"timeout"}, so getFailureJson always yields an
                // object when a message exists.
                try {
                    failureMessage = new JSONObject(fms);
                } catch (Exception e) {
                    failureMessage = new JSONObject();
                    failureMessage.put("message", fms);
                }
            }

        }
        catch (JSONException jsonException)
        {
            // Keep the values read so far.
        }

        return new Failure(libVersion, failureMode, failureMessage, back);
    }

    /** Constructs a new Failure from parameters, failureMessage can be null. */
    public Failure(String libVersion, FailureMode failureMode, JSONObject failureMessage, String reference) throws IllegalArgumentException
    {
        // No checks are made; any argument may be null, and generate() writes null fields as JSON
        // null.
        this.mLibVersion = libVersion;
        this.mFailureMode = failureMode;
        this.mFailureMessage = failureMessage;
        this.mReference = reference;
    }

    /** Get the version of the Magnesium library that generated this Failure. */
    public String getLibVersion() { return this.mLibVersion; }

    /** Get the FailureMode that was triggered to cause this Failure. */
    public FailureMode getFailureMode() { return this.mFailureMode; }

    /** Get the JSON failure message, or null if none was provided. */
    public JSONObject getFailureJson() { return this.mFailureMessage; }

    /** Get the failure message as a String, or null if none was provided. */
    public String getFailureMessage()
    {
        return mFailureMessage == null ? null : mFailureMessage.toString();
    }

    /** Get the reference associated with this Failure if one was provided */
    public String getReference() { return this.mReference; }

    /**
     * Always writes all four keys, using JSON null for null fields, so the String constructor
     * reads the output back into equal fields because isNull treats JSON null as absent; the
     * message goes in as a nested object, the form that constructor expects.
     */
    @Override
	public String generate() throws IllegalStateException
	{
        try
        {
            JSONObject root = new JSONObject();
            
            /* Add libVersion, field is optional */
            if (null != this.mLibVersion)
            {
                root.put(JSON_ID.LIB_VERSION, this.mLibVersion);
            }
            else
            {
                root.put(JSON_ID.LIB_VERSION, JSONObject.NULL);
            }
            
            /* Add FailureMode */
            if (null != this.mFailureMode)
            {
                root.put(JSON_ID.FAILURE_MODE, this.mFailureMode.toString());
            }
            else
            {
                root.put(JSON_ID.FAILURE_MODE, JSONObject.NULL);
            }
            
            /* Add FailureMessage */
            if (null != this.mFailureMessage)
            {
                root.put(JSON_ID.FAILURE_MESSAGE, this.mFailureMessage);
            }
            else
            {
                root.put(JSON_ID.FAILURE_MESSAGE, JSONObject.NULL);
            }

            /* Add referrence, field is optional */
            if (null != this.mReference)
            {
                root.put(JSON_ID.REFERENCE, this.mReference);
            }
            else
            {
                root.put(JSON_ID.REFERENCE, JSONObject.NULL);
            }
            
            return root.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // JSON errors become an unchecked IllegalStateException after the trace is printed.
            throw new IllegalStateException(e.toString());
        }
	}


    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes the message's string form, matching equals, which compares that form rather than
        // the JSONObject instances.
        result = prime * result + ((mFailureMessage == null) ? 0 : this.getFailureMessage().hashCode());
        result = prime * result + ((mFailureMode == null) ? 0 : mFailureMode.hashCode());
        result = prime * result + ((mLibVersion == null) ? 0 : mLibVersion.hashCode());
        result = prime * result + ((mReference == null) ? 0 : mReference.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) { return true; }
        if (null == obj) { return false; }
        if (getClass() != obj.getClass()) { return false; }
        final Failure other = (Failure) obj;
        if (mFailureMessage == null)
        {
            if (other.mFailureMessage != null) { return false; }
        }
        else if (false == this.getFailureMessage().equals(other.getFailureMessage())) { return false; }
        // Enum constants are singletons, so identity comparison suffices and two null modes match.
        if (mFailureMode != other.mFailureMode) { return false; }
        if (mLibVersion == null)
        {
            if (other.mLibVersion != null) { return false; }
        }
        else if (false == mLibVersion.equals(other.mLibVersion)) { return false; }
        if (mReference == null)
        {
            if (other.mReference != null) { return false; }
        }
        else if (false == mReference.equals(other.mReference)) { return false; }
        return true;
    }
}
