/*
 * Describes one race as returned by the single-race endpoint: Gson fills it through the
 * SerializedName keys, ORMLite stores it in the races table, and RaceFactory stamps lastUpdated to
 * judge cache age. A parcel carries only the id, name, location, speed, distance, description and
 * start time, so an item rebuilt from a parcel has no image, results or stored end time and a
 * lastUpdated of zero. A missing end time is derived from the start time and the name.
 */
package com.ixronex.racing.wec.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.joda.time.DateTime;

@DatabaseTable(tableName = "races")
public class RaceItem implements Parcelable {

    /**
     * The server's race id doubles as the primary key, which lets RaceFactory upsert rows and look
     * them up by id.
     */
    @DatabaseField(id=true)
    protected int id;

    /**
     * Epoch milliseconds of the last successful fetch. The server does not send it; RaceFactory
     * sets it after each fetch.
     */
    @DatabaseField
    protected long lastUpdated;

    @SerializedName("race_name")
    @DatabaseField
    protected String name;

    @DatabaseField
    protected String location;

    @SerializedName("start_time")
    @DatabaseField
    protected DateTime startDateTime = null;

    /**
     * Has no SerializedName, so Gson fills it only from a key named endDateTime; otherwise
     * getEndDateTime derives it.
     */
    @DatabaseField
    protected DateTime endDateTime = null;

    @SerializedName("top_speed")
    @DatabaseField
    protected String topSpeed;

    @SerializedName("lap_distance")
    @DatabaseField
    protected String lapDistance;

    @DatabaseField
    protected String description;

    @SerializedName("image")
    @DatabaseField
    protected String imageUrl = null;

    /**
     * The results array is stored as one serialized blob column, and a non-null value is what
     * marks a race as having results in cached summaries.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    protected Result[] results;

    /**
     * No-argument constructor used by ORMLite and the parcel creator, which both set fields after
     * construction.
     */
    protected RaceItem()  { }

    /**
     * A race is live while now lies strictly between start and end. The end comes through
     * getEndDateTime, so a race whose name contains 24 and that starts at 12:00 stays live until
     * 12:00 the next day.
     */
    public boolean isLive()
    {
        return getStartDateTime().isBeforeNow() && getEndDateTime().isAfterNow();
    }

    public int getId() { return id; }

    public String getName() { return name; }

    public String getLocation() { return location; }

    public DateTime getStartDateTime()
    {
        return startDateTime;
    }

    /**
     * Derives and keeps a missing end. A name containing 24 anywhere gives 24 × 3600000 = 86400000
     * ms after the start, and any other name gives 21600000 ms. The value stays in the field, so a
     * later save of this item stores it.
     */
    public DateTime getEndDateTime()
    {
        if (endDateTime == null) {
            // 24 hour races are named as such, everything else runs six hours
            String name = getName();
            long duration = name.contains("24") ? 24 * 3600000L : 6 * 3600000L;
            endDateTime = getStartDateTime().withDurationAdded(duration, 1);
        }

        return endDateTime;
    }

    public String getTopSpeed() { return topSpeed; }

    public String getLapDistance() { return lapDistance; }

    public String getDescription() { return description; }

    public Result[] getResults() { return results; }

    public long getLastUpdated() { return lastUpdated; }

    public String getImageUrl() { return imageUrl; }

    protected void setId(int id) { this.id = id; }

    protected void setName(String name) { this.name = name; }

    protected void setLocation(String location) { this.location = location; }

    protected void setStartDateTime(DateTime start)
    {
        startDateTime = start;
    }

    protected void setTopSpeed(String topSpeed) { this.topSpeed = topSpeed; }

    protected void setLapDistance(String lapDistance) { this.lapDistance = lapDistance; }

    protected void setDescription(String description) { this.description = description; }

    protected void setResults(Result[] results) { this.results = results; }

    protected void setLastUpdated(long lastUpdated) { this.lastUpdated = lastUpdated; }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the start string is DateTime's
     * ISO form, which DateTime.parse reads back.
     */
    public static final Parcelable.Creator<RaceItem> CREATOR = new Parcelable.Creator<RaceItem>() {
        public RaceItem createFromParcel(Parcel in) {
            RaceItem raceItem = new RaceItem();
            raceItem.setId(in.readInt());
            raceItem.setName(in.readString());
            raceItem.setLocation(in.readString());
            raceItem.setTopSpeed(in.readString());
            raceItem.setLapDistance(in.readString());
            raceItem.setDescription(in.readString());
            raceItem.setStartDateTime(DateTime.parse(in.readString()));
            return raceItem;
        }

        public RaceItem[] newArray(int size) {
            return new RaceItem[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeString(location);
        out.writeString(topSpeed);
        out.writeString(lapDistance);
        out.writeString(description);
        // The start time travels as its string form. The end time is not written, so the receiving
        // side recomputes it from the name.
        out.writeString(startDateTime.toString());
    }

    /**
     * One finishing row of a race, Serializable so the array fits the blob column. The JSON key
     * class maps to carClass because class cannot be a Java field name, and every value, position
     * and laps included, is kept as the server's string.
     */
    public class Result implements Serializable {
        protected String position;

        @SerializedName("total_time")
        protected String totalTime;

        @SerializedName("class")
        protected String carClass;

        @SerializedName("driver_1")
        protected String driverOne;

        @SerializedName("driver_2")
        protected String driverTwo;

        @SerializedName("driver_3")
        protected String driverThree;

        @SerializedName("driver_4")
        protected String driverFour;

        protected String team;

        protected String laps;

        public String getPosition() {
            return position;
        }

        public String getTotalTime() {
            return totalTime;
        }

        public String getCarClass() {
            return carClass;
        }

        public String getTeam() { return team; }

        public String getDriverOne() {
            return driverOne;
        }

        public String getDriverTwo() {
            return driverTwo;
        }

        public String getDriverThree() {
            return driverThree;
        }

        public String getDriverFour() {
            return driverFour;
        }

        public String getLaps() { return laps; }

        protected void setPosition(String position) { this.position = position; }

        protected void setTotalTime(String totalTime) { this.totalTime = totalTime; }

        protected void setCarClass(String carClass) { this.carClass = carClass; }

        protected void setTeam(String team) { this.team = team; }

        protected void setDriverOne(String driverOne) { this.driverOne = driverOne; }

        protected void setDriverTwo(String driverTwo) { this.driverTwo = driverTwo; }

        protected void setDriverThree(String driverThree) { this.driverThree = driverThree; }

        protected void setDriverFour(String driverFour) { this.driverFour = driverFour; }

        protected void setLaps(String laps) { this.laps = laps; }

        public Result(
                String position,
                String totalTime,
                String carClass,
                String driverOne,
                String driverTwo,
                String driverThree,
                String driverFour,
                String team,
                String laps
        ) {
            this.position = position;
            this.totalTime = totalTime;
            this.carClass = carClass;
            this.driverOne = driverOne;
            this.driverTwo = driverTwo;
            this.driverThree = driverThree;
            this.driverFour = driverFour;
            this.team = team;
            this.laps = laps;
        }
    }
}
