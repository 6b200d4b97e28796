/*
 * Holds the control data for one reading (its type, who initiated it and when, an initiation
 * number and four identifier strings) and converts it to and from a flat JSON object. Unset values
 * are null, or Integer.MIN_VALUE for the initiation number. generate writes unset values as JSON
 * null, and the string constructor treats null or absent keys as unset. Parsing also normalizes
 * some input: an empty or "self" initiator and empty user or group ids become null, so generating
 * from a parsed object can differ from the text it came from. The reading type is carried by its
 * ReadingType name, which fromString maps back to the constant.
 */
package com.alteno.magnesium;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReadingControl implements Submittable {

    private final ReadingType mReadingType;  // The type of reading.

    /**
     * Null when the source JSON gave an empty string or "self".
     */
    private final String mInitiatedBy;  // Who or what initiated the reading.

    private final OffsetDateTime mInitiatedAt;  // The date and time the reading was initiated.

    /**
     * Integer.MIN_VALUE means no initiation id; generate writes JSON null for it.
     */
    private final int mInitiationId;  // The initiation id.

    /**
     * Null when unset or when the source JSON gave an empty string. The messaging and consent ids
     * below keep empty strings as they are.
     */
    private final String mUserId;  // The user id.

    private final String mGroupId;  // The group id.

    private final String mMessagingId;  // The messaging id.

    private final String mConsentId;  // The consent id.


    /**
     * The date and time format of an ISO 8601 string.
     */
    private static final DateTimeFormatter IsoFormatter
            = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX");


    /**
     * Construct a set of reading controls.
     * @param readingType The type of reading.
     * @param initiatedBy Information about who/what initiated the reading.
     * @param initiatedAt The date and time at which the reading was initiated.
     * @param initiationId The initiation id.
     * @param userId The user id.
     * @param groupId The group id.
     * @param messagingId The messaging id.
     * @param consentId The consent id.
     */
    public ReadingControl(ReadingType readingType,
                          String initiatedBy,
                          OffsetDateTime initiatedAt,
                          int initiationId,
                          String userId,
                          String groupId,
                          String messagingId,
                          String consentId) {

        // Values are stored exactly as given, without the empty-string or "self" normalization
        // that the JSON constructor applies. An instance built here with an empty user id is
        // therefore not equal to one parsed from the same value.
        mReadingType  = readingType;
        mInitiatedBy  = initiatedBy;
        mInitiatedAt  = initiatedAt;
        mInitiationId = initiationId;
        mUserId       = userId;
        mGroupId      = groupId;
        mMessagingId  = messagingId;
        mConsentId    = consentId;
    }


    /**
     * Construct a reading control from JSON data.
     * Parsing stops at the first error; values read before it are kept, the rest stay unset.
     * @param controlJson The JSON data.
     */
    public ReadingControl(final String controlJson) throws IllegalArgumentException {

        ReadingType readingType = null;

        String initiatedBy = null,
                groupId = null, messagingId = null, userId = null, consentId = null;

        OffsetDateTime initiatedAt = null;

        // This unset marker stays in place if the key is absent, null or not a number, or if an
        // earlier key fails to parse.
        int initiationId = Integer.MIN_VALUE;

        // Keys are read in a fixed order: type, initiator, time, initiation id, user, group,
        // messaging, consent. A failure at one key leaves that key and every later one unset.
        try {
            final JSONObject json = new JSONObject(controlJson);

            if (!json.isNull(JSON_ID.READING_TYPE)) {
                // A name not in ReadingType, such as "rc" instead of "RC", gives null rather than
                // an error, so parsing continues.
                readingType = ReadingType.fromString(json.getString(JSON_ID.READING_TYPE));
            }

            if (!json.isNull(JSON_ID.INITIATED_BY)) {
                initiatedBy = json.getString(JSON_ID.INITIATED_BY);
                // Example: "self" and "" both end as null, the same as an absent key. The
                // comparison is case-sensitive, so "Self" is kept.
                if (initiatedBy.isEmpty() || initiatedBy.equals("self")) {
                    initiatedBy = null;
                }
            }

            if (!json.isNull(JSON_ID.INITIATED_AT)) {
                // The text must match IsoFormatter, with three fraction digits and an offset such
                // as Z or +01. Any other shape throws, so this field and every later one stay
                // unset.
                initiatedAt = OffsetDateTime.parse(
                        json.getString(JSON_ID.INITIATED_AT), IsoFormatter);
            }

            if (!json.isNull(JSON_ID.INITIATION_ID)) {
                initiationId = json.getInt(JSON_ID.INITIATION_ID);
            }

            // Empty ids become null so that an empty string and an absent key are treated alike.
            if (!json.isNull(JSON_ID.USER_ID)) {
                userId = json.getString(JSON_ID.USER_ID);
                if (userId.isEmpty()) {
                    userId = null;
                }
            }

            if (!json.isNull(JSON_ID.GROUP_ID)) {
                groupId = json.getString(JSON_ID.GROUP_ID);
                if (groupId.isEmpty()) {
                    groupId = null;
                }
            }

            // Unlike the user and group ids, an empty messaging id is kept as an empty string.
            if (!json.isNull(JSON_ID.MESSAGING_ID)) {
                messagingId = json.getString(JSON_ID.MESSAGING_ID);
            }

            if (!json.isNull(JSON_ID.CONSENT_ID)) {
                consentId = json.getString(JSON_ID.CONSENT_ID);
            }

        } catch (Exception ex) {
            // Keep whatever was parsed before the failure.
        }

        // The final fields are assigned only after the try, so each takes whatever its local held
        // when parsing stopped.
        mReadingType = readingType;
        mInitiatedBy = initiatedBy;
        mInitiatedAt = initiatedAt;
        mInitiationId = initiationId;
        mUserId = userId;
        mGroupId = groupId;
        mMessagingId = messagingId;
        mConsentId = consentId;
    }


    public ReadingType getReadingType() {
        return mReadingType;
    }


    public String getInitiatedBy() {
        return mInitiatedBy;
    }


    public OffsetDateTime getInitiatedAt() {
        return mInitiatedAt;
    }


    public int getInitiationId() {
        return mInitiationId;
    }


    public String getUserId() {
        return mUserId;
    }


    public String getGroupId() {
        return mGroupId;
    }


    public String getMessagingId() {
        return mMessagingId;
    }


    public String getConsentId() {
        return mConsentId;
    }


    /**
     * Writes all eight keys every time, using JSON null for unset values so the string constructor
     * reads them back as unset.
     */
    public String generate() throws IllegalStateException {
        try {
            JSONObject root = new JSONObject();

            if (mReadingType != null) {
                // toString gives the ReadingType name, for example "W&T" for WAKE_AND_TAKE, which
                // fromString maps back to the same constant.
                root.put(JSON_ID.READING_TYPE, mReadingType.toString());

            } else {
                root.put(JSON_ID.READING_TYPE, JSONObject.NULL);
            }

            if (mInitiatedBy != null) {
                root.put(JSON_ID.INITIATED_BY, mInitiatedBy);

            } else {
                root.put(JSON_ID.INITIATED_BY, JSONObject.NULL);
            }

            if (mInitiatedAt != null) {
                // Passes the same IsoFormatter that the string constructor parses with.
                root.put(JSON_ID.INITIATED_AT, JsonUpdater.formatODT(mInitiatedAt, ReadingControl.IsoFormatter));

            } else {
                root.put(JSON_ID.INITIATED_AT, JSONObject.NULL);
            }

            // The unset marker is written as null rather than as -2147483648.
            if(Integer.MIN_VALUE != mInitiationId) {
                root.put(JSON_ID.INITIATION_ID, mInitiationId);

            } else {
                root.put(JSON_ID.INITIATION_ID, JSONObject.NULL);
            }

            if (mUserId != null) {
                root.put(JSON_ID.USER_ID, mUserId);

            } else {
                root.put(JSON_ID.USER_ID, JSONObject.NULL);
            }

            if (mGroupId != null) {
                root.put(JSON_ID.GROUP_ID, mGroupId);

            } else {
                root.put(JSON_ID.GROUP_ID, JSONObject.NULL);
            }

            if (mMessagingId != null) {
                root.put(JSON_ID.MESSAGING_ID, mMessagingId);

            } else {
                root.put(JSON_ID.MESSAGING_ID, JSONObject.NULL);
            }

            if (mConsentId != null) {
                root.put(JSON_ID.CONSENT_ID, mConsentId);

            } else {
                root.put(JSON_ID.CONSENT_ID, JSONObject.NULL);
            }

            return root.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            // JSON errors while building are printed, then rethrown as IllegalStateException with
            // the exception's text.
            throw new IllegalStateException(e.toString());
        }
    }


    @Override
    public int hashCode() {
        // Combines the same eight fields that equals compares, so equal objects get equal hash
        // codes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mGroupId == null) ? 0 : mGroupId.hashCode());
        result = prime * result + ((mInitiatedAt == null) ? 0 : mInitiatedAt.hashCode());
        result = prime * result + ((mInitiatedBy == null) ? 0 : mInitiatedBy.hashCode());
        // Example with only initiationId 7 set and the rest null: 31, 961, 29791, then 29791*31+7
        // = 923528. Each of the four remaining null fields then multiplies by 31 again.
        result = prime * result + mInitiationId;
        result = prime * result + ((mMessagingId == null) ? 0 : mMessagingId.hashCode());
        result = prime * result + ((mConsentId == null) ? 0 : mConsentId.hashCode());
        result = prime * result + ((mReadingType == null) ? 0 : mReadingType.hashCode());
        result = prime * result + ((mUserId == null) ? 0 : mUserId.hashCode());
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        ReadingControl other = (ReadingControl) obj;
        if (mGroupId == null) {
            if (other.mGroupId != null) {
                return false;
            }
        } else if (!mGroupId.equals(other.mGroupId)) {
            return false;
        }
        // OffsetDateTime.equals compares both the local date-time and the offset, so one instant
        // written with different offsets is not equal.
        if (mInitiatedAt == null) {
            if (other.mInitiatedAt != null) {
                return false;
            }
        } else if (!mInitiatedAt.equals(other.mInitiatedAt)) {
            return false;
        }
        if (mInitiatedBy == null) {
            if (other.mInitiatedBy != null) {
                return false;
            }
        } else if (!mInitiatedBy.equals(other.mInitiatedBy)) {
            return false;
        }
        if (mInitiationId != other.mInitiationId) {
            return false;
        }
        if (mMessagingId == null) {
            if (other.mMessagingId != null) {
                return false;
            }
        } else if (!mMessagingId.equals(other.mMessagingId)) {
            return false;
        }
        if (mConsentId == null) {
            if (other.mConsentId != null) {
                return false;
            }
        } else if (!mConsentId.equals(other.mConsentId)) {
            return false;
        }
        // Enum constants are singletons, so an identity comparison is enough and also covers a
        // null on either side.
        if (mReadingType != other.mReadingType) {
            return false;
        }
        if (mUserId == null) {
            if (other.mUserId != null) {
                return false;
            }
        } else if (!mUserId.equals(other.mUserId)) {
            return false;
        }
        return true;
    }


    /**
     * Keys shared by the JSON constructor and generate, so both sides read and write the same
     * names.
     */
    private static final class JSON_ID {

        /** JSON key for the reading type. */
        private static final String READING_TYPE = "readingType";

        /** JSON key for who or what initiated the reading. */
        private static final String INITIATED_BY = "initiatedBy";

        /** JSON key for the date and time of reading initiation. */
        private static final String INITIATED_AT = "initiatedAt";

        /** JSON key for the initiation identification. */
        private static final String INITIATION_ID = "initiationId";

        /** JSON key for the user identification. */
        private static final String USER_ID = "userId";

        /** JSON key for the group identification. */
        private static final String GROUP_ID = "groupId";

        /** JSON key for the message identification. */
        private static final String MESSAGING_ID = "messagingId";

        /** JSON key for the consent. */
        private static final String CONSENT_ID = "consentId";


        /**
         * Not instantiable.
         * @throws AssertionError Always.
         */
        private JSON_ID() { throw new AssertionError(); }
    }

}
