/*
 * Holds one map marker's data for the clustering library: position, title, snippet, icon resource
 * id and record id. The label-based constructor derives these from a RecordLabel. The title is the
 * reading time in the device's medium date and time formats, and the snippet is the label's result
 * formatted in the chosen unit. Equality and hashing use icon, position, snippet and title but
 * leave out the id, so markers from different records with identical values compare equal.
 */
package com.alteno.gammapixapp;

import android.content.Context;
import android.text.format.DateFormat;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.alteno.gammapix.GeoCoord;
import com.alteno.gammapix.RadiationUnit;

import java.util.Date;

public class RecordMapItem implements ClusterItem {

    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final int mIcon;
    private final long mId;

    public RecordMapItem(Context context, RecordLabel label, RadiationUnit radiationUnit) {
        GeoCoord coord = label.getLocation();
        LatLng tempPosition = new LatLng(coord.latitude, coord.longitude);
        mPosition = new LatLng(tempPosition.latitude, tempPosition.longitude);
        mTitle = getDateString(context, label);
        mSnippet = label.getFormattedResult(context, radiationUnit);
        mIcon = label.getMapIcon();
        mId = label.getId();
    }

    public RecordMapItem(LatLng position, String title, String snippet, int icon, long id) {
        mPosition = position;
        mTitle = title;
        mSnippet = snippet;
        mIcon = icon;
        mId = id;
    }

    /**
     * Joins the locale's medium date format and its time format with one space. The time format
     * follows the device's 12/24-hour setting.
     */
    private String getDateString(Context context, RecordLabel label) {
        Date date = new Date(label.getTimeOfReading_mSec());
        return DateFormat.getMediumDateFormat(context).format(date) +
                " " + DateFormat.getTimeFormat(context).format(date);
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    public int getIconId() {
        return mIcon;
    }

    public long getId() {
        return mId;
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }

    /**
     * Returning null means this item sets no z-index for the renderer.
     */
    @Override
    public Float getZIndex() {
        return null;
    }

    /**
     * Uses the same four fields as equals and leaves out mId, so equal items always hash equally.
     * Null fields contribute 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mIcon;
        result = prime * result + ((mPosition == null) ? 0 : mPosition.hashCode());
        result = prime * result + ((mSnippet == null) ? 0 : mSnippet.hashCode());
        result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // instanceof also accepts subclasses, so a subclass instance with the same four fields
        // compares equal.
        if (!(obj instanceof RecordMapItem))
            return false;
        RecordMapItem other = (RecordMapItem) obj;
        if (mIcon != other.mIcon)
            return false;
        if (mPosition == null) {
            if (other.mPosition != null)
                return false;
        } else if (!mPosition.equals(other.mPosition))
            return false;
        if (mSnippet == null) {
            if (other.mSnippet != null)
                return false;
        } else if (!mSnippet.equals(other.mSnippet))
            return false;
        if (mTitle == null) {
            if (other.mTitle != null)
                return false;
        } else if (!mTitle.equals(other.mTitle))
            return false;
        return true;
    }
}
