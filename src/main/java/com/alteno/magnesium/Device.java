/*
 * Holds four immutable strings describing a device and its camera, and converts them to and from a
 * flat JSON object keyed by the names in JSON_ID. The JSON constructor reads each key and leaves
 * null for any key that is missing, null or unreadable. generate() writes null fields as JSON
 * null, so all four keys appear in its output. The camera id is accepted either as text or as an
 * integer and is held as a String. equals and hashCode compare all four strings and treat two
 * nulls as matching.
 */
package com.alteno.magnesium;

import org.json.JSONException;
import org.json.JSONObject;

public final class Device implements Submittable {

    //region JSON_ID

    //******************************************************************************************
    //***************************************** JSON_ID ****************************************
    //******************************************************************************************

    private static final class JSON_ID {
        /**
         * These key names are shared by the JSON constructor and generate(), so a change here
         * alters both the accepted input and the produced output.
         */
        private static final String MANUFACTURER = "manufacturer";
        private static final String MODEL = "model";
        private static final String ID = "id";
        /**
         * JSONObject keys are case-sensitive, so input must spell this key exactly as written
         * here, with the capital ID.
         */
        private static final String CAMERA_ID = "cameraID";

        /**
         * Throwing here keeps the holder from being created even from inside Device; it only
         * carries constants.
         */
        private JSON_ID() throws AssertionError {
            throw new AssertionError();
        }
    }
    //endregion

    //region Members

    //******************************************************************************************
    //***************************************** Members ****************************************
    //******************************************************************************************

    private final String mManufacturer;

    private final String mModel;

    private final String mId;

    private final String mCameraId;
    //endregion

    //region Constructors & Terminators

    //******************************************************************************************
    //************************************** Constructors **************************************
    //******************************************************************************************

    /**
     * Primary constructor for {@link Device} class.
     */
    public Device(final String manufacturer,
                  final String model,
                  final String id,
                  final String cameraId) throws IllegalArgumentException {
        // Stored as given with no checks; null is allowed and means absent, and generate() writes
        // it as JSON null.
        mManufacturer = manufacturer;
        mModel = model;
        mId = id;
        mCameraId = cameraId;
    }

    /**
     * Factory constructor for {@link Device} class.
     */
    public Device(final String json) throws IllegalArgumentException {
        // These null defaults remain for any key that is missing, null, or not reached because an
        // earlier read threw.
        String manufacturer = null;
        String model = null;
        String id = null;
        String cameraId = null;
        try {
            final JSONObject jsonObject = new JSONObject(json);
            // isNull is true when the key is absent or maps to JSON null, so either case leaves
            // the field null.
            if(!jsonObject.isNull(JSON_ID.MANUFACTURER)) {
                // If getString throws here, the outer catch ends parsing, and any key read after
                // this one keeps its null default.
                manufacturer = jsonObject.getString(JSON_ID.MANUFACTURER);
            }
            if(!jsonObject.isNull(JSON_ID.MODEL)) {
                model = jsonObject.getString(JSON_ID.MODEL);
            }
            if(!jsonObject.isNull(JSON_ID.ID)) {
                id = jsonObject.getString(JSON_ID.ID);
            }
            if(!jsonObject.isNull(JSON_ID.CAMERA_ID)) {
                // The camera id may be sent as a string or as a number
                try {
                    // Text is tried first; if getString throws, the fallback reads the value with
                    // getInt. Either path turns an integer 1 into the stored string "1".
                    cameraId = jsonObject.getString(JSON_ID.CAMERA_ID);
                } catch (final Exception e) {
                    // If getInt also throws, the exception reaches the outer catch; cameraId stays
                    // null while the three fields read before it keep their values.
                    cameraId = Integer.toString(jsonObject.getInt(JSON_ID.CAMERA_ID));
                }
            }
        } catch (final Exception e) {/* no-op */}
        // Assigned once after the try because final fields cannot be set inside a block an
        // exception may leave; this lets partial input still build an object.
        mManufacturer = manufacturer;
        mModel = model;
        mId = id;
        mCameraId = cameraId;
    }

    //endregion

    //region Accessors

    //******************************************************************************************
    //**************************************** Accessors ***************************************
    //******************************************************************************************

    public String getManufacturer() {
        return mManufacturer;
    }
    public String getModel() {
        return mModel;
    }
    public String getId() {
        return mId;
    }
    public String getCameraId() {
        return mCameraId;
    }

    //endregion

    //region Submittable Overrides

    //******************************************************************************************
    //********************************** Submittable Overrides *********************************
    //******************************************************************************************

    @Override
    public String generate() throws IllegalStateException {
        try {
            final JSONObject jsonObject = new JSONObject();
            // Every key is written, null fields as JSONObject.NULL, so a consumer sees the same
            // set of keys whatever the content.
            if(mManufacturer != null) {
                jsonObject.put(JSON_ID.MANUFACTURER, mManufacturer);
            } else {
                jsonObject.put(JSON_ID.MANUFACTURER, JSONObject.NULL);
            }
            if(mModel != null) {
                jsonObject.put(JSON_ID.MODEL, mModel);
            } else {
                jsonObject.put(JSON_ID.MODEL, JSONObject.NULL);
            }
            if(mId != null) {
                jsonObject.put(JSON_ID.ID, mId);
            } else {
                jsonObject.put(JSON_ID.ID, JSONObject.NULL);
            }
            if(mCameraId != null) {
                jsonObject.put(JSON_ID.CAMERA_ID, mCameraId);
            } else {
                jsonObject.put(JSON_ID.CAMERA_ID, JSONObject.NULL);
            }
            return jsonObject.toString();
        } catch (final JSONException e) {
            e.printStackTrace();
            // The checked JSONException becomes an unchecked IllegalStateException carrying its
            // text, so callers of generate() need no try block.
            throw new IllegalStateException(e.toString());
        }
    }

    //endregion

    //region Object Overrides

    //******************************************************************************************
    //************************************** Object Overrides **********************************
    //******************************************************************************************

    @Override
    public int hashCode() {
        // A null field adds 0, so objects whose fields are null in the same places hash alike; the
        // field order here must stay fixed for hashes to be stable.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mCameraId == null) ? 0 : mCameraId.hashCode());
        result = prime * result + ((mId == null) ? 0 : mId.hashCode());
        result = prime * result + ((mManufacturer == null) ? 0 : mManufacturer.hashCode());
        result = prime * result + ((mModel == null) ? 0 : mModel.hashCode());
        return result;
    }

    /**
     * Two nulls count as equal and a null never equals a non-null string; getClass() means only
     * another Device can match.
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
        final Device other = (Device) obj;
        if (mCameraId == null) {
            if (other.mCameraId != null) {
                return false;
            }
        } else if (!mCameraId.equals(other.mCameraId)) {
            return false;
        }
        if (mId == null) {
            if (other.mId != null) {
                return false;
            }
        } else if (!mId.equals(other.mId)) {
            return false;
        }
        if (mManufacturer == null) {
            if (other.mManufacturer != null) {
                return false;
            }
        } else if (!mManufacturer.equals(other.mManufacturer)) {
            return false;
        }
        if (mModel == null) {
            if (other.mModel != null) {
                return false;
            }
        } else if (!mModel.equals(other.mModel)) {
            return false;
        }
        return true;
    }

    //endregion

}
