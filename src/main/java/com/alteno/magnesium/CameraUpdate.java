package com.alteno.magnesium;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries a camera id and an integer status, built from values, from one JSON object string, or as
 * a list from a JSON array string, and written back to JSON by generate(). A missing id is null
 * and a missing status is Integer.MIN_VALUE; generate() writes both as JSON null, so its output
 * parses back to an equal object. equals and hashCode use both fields.
 */
public class CameraUpdate implements Submittable{

  /**
   * Key names shared by the parsing constructors and generate(); the holder is never instantiated.
   */
  private static final class JSON_ID
  {
      private static final String ID               = "id";
      private static final String STATUS           = "status";

      private JSON_ID() throws AssertionError
      {
          throw new AssertionError();
      }
  }
  private final String mId;
  private final  int mStatus;

  //primary constructor
  public CameraUpdate(String id, int status ) {
    mId = id;
    mStatus = status;

  }

  //JSON array element parsing constructor used locally only
  private CameraUpdate(JSONObject json) {
    // A null object gives a null id and Integer.MIN_VALUE status instead of an exception; if the
    // status read fails, the id already read is kept.
    String id                  = null;
    int status                 = Integer.MIN_VALUE;

    try {
      id= json == null || json.isNull(JSON_ID.ID)
      ? null
      : json.getString(JSON_ID.ID);

      status = json == null || json.isNull(JSON_ID.STATUS)
      ? Integer.MIN_VALUE
      : json.getInt(JSON_ID.STATUS);

    }
    catch (Exception e) {

    }
      mId = id;
      mStatus = status;
  }

  //standard camera update parsing constructor
  public CameraUpdate(String jsonString) throws IllegalArgumentException {
    String id                  = null;
    int status                 = Integer.MIN_VALUE;

    try
    {
      // Malformed JSON is swallowed and leaves both defaults, so this constructor does not throw
      // despite its declaration.
      JSONObject json = new JSONObject(jsonString);

       id= json.isNull(JSON_ID.ID)
      ? null
      : json.getString(JSON_ID.ID);

       status = json.isNull(JSON_ID.STATUS)
      ? Integer.MIN_VALUE
      : json.getInt(JSON_ID.STATUS);

    }
    catch (Exception e) {}
    mId = id;
    mStatus = status;
  }

  //builds a camera update list from a json array string
  public static ArrayList<CameraUpdate> CameraUpdateList (String jsonString) {
    // Never returns null: a malformed array gives an empty list, and an element that is not an
    // object stops the loop, keeping those before it; an array whose third element is a number
    // yields two updates.
    ArrayList<CameraUpdate> cameras = new ArrayList<CameraUpdate>();
    try {
      JSONArray jsonArray = new JSONArray(jsonString);

     for(int index = 0; index < jsonArray.length(); index++)
     {
             JSONObject json = jsonArray.getJSONObject(index);

             CameraUpdate currentCamera = new CameraUpdate(json);

             cameras.add(currentCamera);

         }
     }
     catch (JSONException e)
     {
       e.printStackTrace();
     }

     return cameras;

  }

  public String getId(){
    return mId;
  }

  public int getStatus(){
    return mStatus;
  }

  @Override
  public String generate() throws IllegalStateException
  {
      try
      {
            JSONObject json = new JSONObject();

              if (mId != null)
              {
                  json.put(JSON_ID.ID, mId);
              }
              else
              {
                  json.put(JSON_ID.ID, JSONObject.NULL);
              }

              // Integer.MIN_VALUE is the missing-status marker, so a real status of that value is
              // also written as null.
              if (mStatus != Integer.MIN_VALUE)
              {
                  json.put(JSON_ID.STATUS, mStatus);
              }
              else
              {
                  json.put(JSON_ID.STATUS, JSONObject.NULL);
              }


          return json.toString();
      }
      catch (JSONException e)
      {
          e.printStackTrace();

          throw new IllegalStateException(e.toString());
      }
  }

  @Override
  public int hashCode()
  {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((mId == null) ? 0 : mId.hashCode());
      result = prime * result + mStatus;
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
      CameraUpdate other = (CameraUpdate) obj;
      if (mId == null)
      {
          if (other.mId != null)
              return false;
      }
      else if (!mId.equals(other.mId))
          return false;
      if (mStatus != other.mStatus)
          return false;
      return true;
  }

}
