/*
 * Holds a preassessment's stages, initial detection parameters and running time, and converts them
 * to and from a JSON object whose nested stages and parameters are parsed and written by those
 * classes' own string constructors and generate methods. A null field, or Integer.MIN_VALUE for
 * the running time, marks a value as unset. generate writes an unset value as JSON null, and the
 * string constructor, which skips null or absent keys, reads it back as unset again. equals and
 * hashCode compare and combine the same three fields.
 */
package com.alteno.magnesium;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Preassessment class holds a list of stages, the initial detection parameters and a running time.
 */
public final class Preassessment implements Submittable {

    /**
     * Integer.MIN_VALUE here means the running time was not given; generate writes it as JSON
     * null.
     */
    private final int mRunningTime;  // The running time of the preassessment
    private final DetectionParameters mInitialParameters;  // The initial detection parameters
    private final ArrayList<Stage> mStages;  // The stages of the preassessment


    /**
     * Stores the given list itself rather than a copy, so later changes to that list show up in
     * generate, equals and hashCode. Null arguments are accepted and stand for unset values.
     */
    public Preassessment(int runningTime,
                         DetectionParameters initialParameters,
                         ArrayList<Stage> stages) throws IllegalArgumentException {

        mRunningTime       = runningTime;
        mInitialParameters = initialParameters;
        mStages            = stages;
    }


    /**
     * Construct a preassessment from JSON data.
     * Parsing stops at the first error; values read before it are kept, the rest stay unset.
     * @param preassessmentJSON The JSON data.
     */
    public Preassessment(final String preassessmentJSON) throws IllegalArgumentException {

        DetectionParameters initialParameters = null;
        ArrayList<Stage> stages = null;
        // Starts at Integer.MIN_VALUE, the unset marker, so a missing, null or unreadable
        // runningTime key leaves the marker in place.
        int runningTime = Integer.MIN_VALUE;

        try {
            final JSONObject root = new JSONObject(preassessmentJSON);

            // isNull is true both for an absent key and for an explicit JSON null, so either form
            // leaves stages as null.
            if (!root.isNull(JSON_ID.STAGES)) {
                final JSONArray stagesJsonArray = root.getJSONArray(JSON_ID.STAGES);
                if (stagesJsonArray != null) {
                    final int numOfStages = stagesJsonArray.length();
                    // The list is assigned before the loop fills it. If element 2 of a 4-element
                    // array fails, the object keeps a list holding elements 0 and 1, and the
                    // parameters and running time read later stay unset.
                    stages = new ArrayList<>(numOfStages);
                    for (int ii = 0; ii < numOfStages; ++ii) {
                        JSONObject stageJson = stagesJsonArray.getJSONObject(ii);
                        // Each element is turned back into text and handed to the Stage string
                        // constructor, which does the per-stage parsing.
                        stages.add(new Stage(stageJson.toString()));
                    }
                }
            }

            if (!root.isNull(JSON_ID.INITAL_PARAMETERS)) {
                final JSONObject param = root.getJSONObject(JSON_ID.INITAL_PARAMETERS);
                initialParameters = new DetectionParameters(param.toString());
            }

            if (!root.isNull(JSON_ID.RUNNING_TIME)) {
                // A value that is not a number throws, which ends parsing with the unset marker
                // kept.
                runningTime = root.getInt(JSON_ID.RUNNING_TIME);
            }

        } catch (Exception ex) {
            // Keep whatever was parsed before the failure.
        }

        // The final fields are assigned only after the try, so each one takes whatever its local
        // held when parsing stopped.
        mRunningTime       = runningTime;
        mInitialParameters = initialParameters;
        mStages            = stages;
    }


    public  int getRunningTime() {
        return mRunningTime;
    }


    public DetectionParameters getInitialParameters() {
        return mInitialParameters;
    }


    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<Stage> getStages() {
        return mStages;
    }


    /**
     * Always writes all three keys, using JSON null for unset values so the string constructor
     * restores the same unset state.
     */
    public String generate() throws IllegalStateException {
        try {
            JSONObject root = new JSONObject();

            if (mStages != null) {
                JSONArray stageJsonArray = new JSONArray();
                for(Stage stage : mStages) {
                    // The stage's JSON text is parsed back into an object so it nests as a JSON
                    // object rather than as an escaped string.
                    JSONObject stageJson = new JSONObject(stage.generate());
                    stageJsonArray.put(stageJson);
                }
                root.put(JSON_ID.STAGES, stageJsonArray);

            } else {
                root.put(JSON_ID.STAGES, JSONObject.NULL);
            }

            if(mInitialParameters != null) {
                final JSONObject json = new JSONObject(mInitialParameters.generate());
                root.put(JSON_ID.INITAL_PARAMETERS, json);

            } else {
                root.put(JSON_ID.INITAL_PARAMETERS, JSONObject.NULL);
            }

            // The unset marker is written as null rather than as -2147483648.
            if(Integer.MIN_VALUE != mRunningTime) {
                root.put(JSON_ID.RUNNING_TIME, mRunningTime);

            } else {
                root.put(JSON_ID.RUNNING_TIME, JSONObject.NULL);
            }

            return root.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSON failure while building is printed, then reported as an
            // IllegalStateException carrying the original exception's text.
            throw new IllegalStateException(e.toString());
        }
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        // Example with null parameters, running time 5 and null stages: 31*1+0 = 31, then 31*31+5
        // = 966, then 31*966+0 = 29946.
        int result = 1;
        result = prime
                * result
                + ((mInitialParameters == null) ? 0 : mInitialParameters.hashCode());
        result = prime * result + mRunningTime;
        result = prime * result + ((mStages == null) ? 0 : mStages.hashCode());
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
        Preassessment other = (Preassessment) obj;
        // Two null parameter objects count as equal; one null and one set do not.
        if (mInitialParameters == null) {
            if (other.mInitialParameters != null) {
                return false;
            }
        } else if (!mInitialParameters.equals(other.mInitialParameters)) {
            return false;
        }
        if (mRunningTime != other.mRunningTime) {
            return false;
        }
        // Lists are equal when they hold equal stages in the same order, following
        // ArrayList.equals.
        if (mStages == null) {
            if (other.mStages != null) {
                return false;
            }
        } else if (!mStages.equals(other.mStages)) {
            return false;
        }
        return true;
    }


    /**
     * The JSON keys used within a Preassessment object.
     */
    private static final class JSON_ID {

        /** JSON key for the list of Stage objects. */
        private static final String STAGES = "stages";

        /** JSON key for the inital DetectionParameters object. */
        private static final String INITAL_PARAMETERS = "initialParameters";

        /** JSON key for the running time of this preassessment. */
        private static final String RUNNING_TIME = "runningTime";


        /**
         * Not instantiable.
         * @throws AssertionError Always.
         */
        private JSON_ID() throws AssertionError { throw new AssertionError(); }
    }

}
