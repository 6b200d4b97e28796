package com.alteno.magnesium;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stage objects correspond to Background Stages and related data.
 * These are constant once created.
 */
public final class Stage implements Submittable
{

    /** background stage JSON object field IDs */
    private static final class JSON_ID
    {
        /**
         * Throws so that even code inside this class cannot create an instance; the class holds
         * only key constants.
         */
        private JSON_ID( ) throws AssertionError
        {
            throw new AssertionError( );
        }

        /** background reading object */
        private static final String READING = "reading";

        /** detection parameters object associated with background stage */
        private static final String FINAL_PARAMETERS = "finalParameters";

        /** short description of currently executing phase */
        private static final String PHASE_DESCRIPTION = "phaseDescription";

        /** background stage number */
        private static final String PHASE_NUMBER = "phaseNumber";

        private static final String FPS = "fps";
    }

    private final double                mFps;

    private final BackgroundReading     mReading;

    private final int                   mPhaseNumber;

    private final String                mPhaseDescription;

    private final DetectionParameters   mFinalParameters;

    /**
     * initializes a new instance of the {@code Stage} class
     *
     * @param phaseNumber
     *            background stage number, or <i>Integer.MIN_VALUE</i> if unset
     * @param phaseDescription
     *            short description of currently executing phase
     * @param fps
     *            fps rate of the background stage, or <i>NaN</i> if unset
     * @param reading
     *            background reading for the stage
     * @param finalParameters
     *            detection parameters value for the stage
     */
    public Stage(final int phaseNumber,
                 final String phaseDescription,
                 final double fps,
                 final BackgroundReading reading,
                 final DetectionParameters finalParameters ) throws IllegalArgumentException
    {
        this.mPhaseNumber = phaseNumber;
        this.mPhaseDescription = phaseDescription;
        this.mFps = fps;
        this.mReading = reading;
        this.mFinalParameters = finalParameters;
    }

    /**
     * initializes a new instance of the {@code Stage} class
     * <p>
     * Fields that are missing or can't be parsed keep their default values.
     *
     * @param json
     *            json formatted string to de-serialize
     *
     * @see Stage#generate()
     */
    public Stage(final String json) throws IllegalArgumentException
    {
        JSONObject jobj;

        BackgroundReading reading = null;
        DetectionParameters finalParameters = null;
        String phaseDescription = null;
        int phaseNumber = Integer.MIN_VALUE;
        double fps = Double.NaN;

        // Fields are read in this order: reading, fps, final parameters, description, phase
        // number. A failure on one field leaves it and every later field at its default, while
        // earlier fields keep their parsed values.
        try
        {
            jobj = new JSONObject( json );
            // isNull is true both for a missing key and for an explicit JSON null, so either one
            // gives a null reading. The nested object is re-serialized and parsed by
            // BackgroundReading's own string constructor.
            reading = ( ( jobj.isNull( Stage.JSON_ID.READING ) ) ? null : new BackgroundReading( jobj.getJSONObject( Stage.JSON_ID.READING ).toString( ) ) );
            if ( !jobj.isNull( Stage.JSON_ID.FPS ) )
            {
                fps = jobj.getDouble( Stage.JSON_ID.FPS );
            }
            finalParameters = ( ( jobj.isNull( Stage.JSON_ID.FINAL_PARAMETERS ) ) ? null : new DetectionParameters( jobj.getJSONObject( Stage.JSON_ID.FINAL_PARAMETERS ).toString( ) ) );
            phaseDescription = ( ( jobj.isNull( Stage.JSON_ID.PHASE_DESCRIPTION ) ) ? null : jobj.getString( Stage.JSON_ID.PHASE_DESCRIPTION ) );
            // Integer.MIN_VALUE is the "unset" sentinel, so a stored phase number of exactly that
            // value reads back as unset.
            phaseNumber = ( ( jobj.isNull( Stage.JSON_ID.PHASE_NUMBER ) ) ? Integer.MIN_VALUE : jobj.getInt( Stage.JSON_ID.PHASE_NUMBER ) );
        }
        catch ( Exception e )
        {
            // parsing stops here; remaining fields keep their defaults
        }

        this.mPhaseNumber = phaseNumber;
        this.mPhaseDescription = phaseDescription;
        this.mFps = fps;
        this.mReading = reading;
        this.mFinalParameters = finalParameters;
    }

    /**
     * Returns background stage number.
     *
     * @return background stage number, or <i>Integer.MIN_VALUE</i> if unset
     */
    public int getPhaseNumber( )
    {
        return this.mPhaseNumber;
    }

    /**
     * Returns short description of currently executing phase.
     *
     * @return short description of currently executing phase, or <b>null</b> if unset
     */
    public String getPhaseDescription( )
    {
        return this.mPhaseDescription;
    }

    /**
     * Returns fps rate of the background stage.
     *
     * @return
     *         fps rate of the background stage measured in Frames/second, or <i>NaN</i> if unset
     */
    public double getFPS( )
    {
        return this.mFps;
    }

    /**
     * Returns background reading for the stage.
     *
     * @return
     *         background reading for the stage
     */
    public BackgroundReading getReading( )
    {
        return this.mReading;
    }

    /**
     * Returns detection parameters value for the stage.
     *
     * @return
     *         detection parameters value for the stage, or <b>null</b> if unset
     */
    public DetectionParameters getFinalParameters( )
    {
        return this.mFinalParameters;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.alteno.magnesium.Submittable#generate()
     */
    @Override
    public String generate( ) throws IllegalStateException
    {
        JSONObject jobj;

        // Every key is always written, with JSONObject.NULL for unset values, so the output keeps
        // the same keys and parses back through Stage(String) to an equal Stage.
        try
        {
            // craft outer json object
            jobj = new JSONObject( );
            if ( null != this.mReading )
            {
                // The nested value is parsed back into a JSONObject so it is embedded as an object
                // rather than as an escaped string.
                jobj.put( Stage.JSON_ID.READING, new JSONObject( this.mReading.generate( ) ) );
            }
            else
            {
                jobj.put( Stage.JSON_ID.READING, JSONObject.NULL );
            }
            if ( null != this.mFinalParameters )
            {
                jobj.put( Stage.JSON_ID.FINAL_PARAMETERS, new JSONObject( this.mFinalParameters.generate( ) ) );
            }
            else
            {
                jobj.put( Stage.JSON_ID.FINAL_PARAMETERS, JSONObject.NULL );
            }
            if ( null != this.mPhaseDescription )
            {
                jobj.put( Stage.JSON_ID.PHASE_DESCRIPTION, this.mPhaseDescription );
            }
            else
            {
                jobj.put( Stage.JSON_ID.PHASE_DESCRIPTION, JSONObject.NULL );
            }
            if ( Integer.MIN_VALUE != this.mPhaseNumber )
            {
                jobj.put( Stage.JSON_ID.PHASE_NUMBER, this.mPhaseNumber );
            }
            else
            {
                jobj.put( Stage.JSON_ID.PHASE_NUMBER, JSONObject.NULL );
            }
            // NaN is written as null because JSONObject rejects non-finite numbers. An infinite
            // fps is not mapped to null, so put throws and this method reports
            // IllegalStateException.
            if ( Double.isNaN( this.mFps ) )
            {
                jobj.put( Stage.JSON_ID.FPS, JSONObject.NULL );
            }
            else
            {
                jobj.put( Stage.JSON_ID.FPS, this.mFps );
            }
        }
        catch ( JSONException e )
        {
            e.printStackTrace( );
            throw new IllegalStateException( e.toString( ) );
        }

        return jobj.toString( );
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        long temp;
        // doubleToLongBits makes every NaN hash alike, which matches equals. The next line folds
        // the high and low 32 bits into one int.
        temp = Double.doubleToLongBits( mFps );
        result = prime * result + ( int ) ( temp ^ ( temp >>> 32 ) );
        result = prime * result + ( ( mFinalParameters == null ) ? 0 : mFinalParameters.hashCode( ) );
        result = prime * result + ( ( mPhaseDescription == null ) ? 0 : mPhaseDescription.hashCode( ) );
        result = prime * result + mPhaseNumber;
        result = prime * result + ( ( mReading == null ) ? 0 : mReading.hashCode( ) );
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( getClass( ) != obj.getClass( ) )
            return false;
        Stage other = ( Stage ) obj;
        // Bit comparison treats NaN as equal to NaN, so two unset stages are equal. It also treats
        // 0.0 and -0.0 as different.
        if ( Double.doubleToLongBits( mFps ) != Double.doubleToLongBits( other.mFps ) )
            return false;
        if ( mFinalParameters == null )
        {
            if ( other.mFinalParameters != null )
                return false;
        }
        else if ( !mFinalParameters.equals( other.mFinalParameters ) )
            return false;
        if ( mPhaseDescription == null )
        {
            if ( other.mPhaseDescription != null )
                return false;
        }
        else if ( !mPhaseDescription.equals( other.mPhaseDescription ) )
            return false;
        if ( mPhaseNumber != other.mPhaseNumber )
            return false;
        if ( mReading == null )
        {
            if ( other.mReading != null )
                return false;
        }
        else if ( !mReading.equals( other.mReading ) )
            return false;
        return true;
    }

}
