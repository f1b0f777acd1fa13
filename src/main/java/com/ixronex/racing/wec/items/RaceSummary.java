/*
 * A lightweight list entry for a race, filled by Gson from the list endpoint or built by
 * RaceFactory from a stored RaceItem. Equality and hashing use the id alone, while ordering uses
 * the start time alone, so two different races that start together compare as 0 yet are unequal.
 * The parcel format carries every field, with the results flag as 1 or 0 and both times as
 * strings.
 */
package com.ixronex.racing.wec.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public class RaceSummary implements Comparable<RaceSummary>, Serializable, Parcelable {

    @SerializedName("race_name")
    private String name;

    private int id;

    @SerializedName("race_date")
    protected DateTime startTime;

    /**
     * Has no SerializedName, so from JSON it comes only from a key named endTime; RaceFactory
     * fills it when it is missing.
     */
    protected DateTime endTime;

    /**
     * Holds the server's has_results flag, or for cached rows whether a results array is stored.
     */
    @SerializedName("has_results")
    protected boolean results;

    @SerializedName("image")
    protected String imageUrl;

    protected RaceSummary() { }

    @Override
    public boolean equals(Object o) {
        if(o instanceof RaceSummary) {
            RaceSummary rhs = (RaceSummary) o;
            return (rhs.id == this.id);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // The id alone, as equals compares it alone.
        return this.id;
    }

    protected void setId(int id)
    {
        this.id = id;
    }

    protected void setName(String name)
    {
        this.name = name;
    }

    protected void setStartTime(DateTime startTime)
    {
        this.startTime = startTime;
    }

    protected void setEndTime(DateTime endTime)
    {
        this.endTime = endTime;
    }

    protected void setHasResults(boolean results)
    {
        this.results = results;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Unlike RaceItem.isLive, this reads endTime directly with no derived default.
     */
    public boolean isLive()
    {
        return this.startTime.isBeforeNow() && this.endTime.isAfterNow();
    }

    public boolean hasResults()
    {
        return this.results;
    }

    public DateTime getStartTime()
    {
        return this.startTime;
    }

    public DateTime getEndTime() { return this.endTime; }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    @Override
    public int compareTo(@NotNull RaceSummary raceSummary) {
        return this.startTime.compareTo(raceSummary.startTime);
    }

    public static final Parcelable.Creator<RaceSummary> CREATOR = new Parcelable.Creator<RaceSummary>() {
        // Reads in the order writeToParcel writes: id, name, image, results flag, start, end.
        public RaceSummary createFromParcel(Parcel in) {
            RaceSummary raceSummary = new RaceSummary();
            raceSummary.setId(in.readInt());
            raceSummary.setName(in.readString());
            raceSummary.setImageUrl(in.readString());
            int hasResults = in.readInt();
            raceSummary.setHasResults(hasResults > 0);
            raceSummary.setStartTime(DateTime.parse(in.readString()));
            raceSummary.setEndTime(DateTime.parse(in.readString()));
            return raceSummary;
        }

        public RaceSummary[] newArray(int size) {
            return new RaceSummary[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Both times are written with toString, so they must be set before the summary is parceled.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeString(imageUrl);
        out.writeInt(hasResults() ? 1 : 0);
        out.writeString(startTime.toString());
        out.writeString(endTime.toString());
    }
}
