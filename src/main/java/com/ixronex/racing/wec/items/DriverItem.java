/*
 * Models one driver for three formats: Gson fills it from the single-driver JSON through the
 * SerializedName keys, ORMLite stores it in the drivers table keyed by id, and Parcelable passes
 * it between Android components. The lastUpdated field carries the time DriverFactory fetched the
 * row, which DriverFactory compares with the cache length to decide whether to refetch. The
 * highlight and gallery string arrays are kept as serialized columns, and getFormattedHighlights
 * turns the raw highlight strings into year and detail pairs.
 */
package com.ixronex.racing.wec.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "drivers")
public class DriverItem implements Parcelable {

    /**
     * The driver id is the primary key, so a refetched driver replaces its earlier row.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String name;

    @SerializedName("place_of_birth")
    @DatabaseField
    private String placeOfBirth;

    @DatabaseField
    private String nationality;

    @SerializedName("resides")
    @DatabaseField
    private String residence;

    @DatabaseField
    private String hobby;

    @DatabaseField
    private String hero;

    @SerializedName("dob")
    @DatabaseField
    private String dob;

    @DatabaseField
    private int car;

    /**
     * Each entry is expected to start with a four-character year, which getFormattedHighlights
     * splits off.
     */
    @SerializedName("highlights")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] highlights;

    @SerializedName("photo")
    @DatabaseField
    private String photoUrl;

    @SerializedName("gallery_images")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] imageGallery;

    /**
     * Millis of the last successful fetch, set by DriverFactory; the default -1 makes any
     * freshness check fail.
     */
    @DatabaseField
    private long lastUpdated = -1;

    /**
     * A no-argument constructor is what ORMLite needs to build rows, and CREATOR below uses it
     * too.
     */
    protected DriverItem() {

    }

    /**
     * The setters are protected, so they are reachable from this package; CREATOR uses them to
     * rebuild an instance from a parcel.
     */
    protected void setId(int id) {
        this.id = id;
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected void setPlaceOfBirth(String placeOfBirth) {
        this.placeOfBirth = placeOfBirth;
    }

    protected void setNationality(String nationality) {
        this.nationality = nationality;
    }

    protected void setResidence(String residence) {
        this.residence = residence;
    }

    protected void setHobby(String hobby) {
        this.hobby = hobby;
    }

    protected void setHero(String hero) {
        this.hero = hero;
    }

    protected void setDOB(String dob) {
        this.dob = dob;
    }

    protected void setHighlights(String[] highlights) {
        this.highlights = highlights;
    }

    protected void setImageGallery(String[] imageGallery) {
        this.imageGallery = imageGallery;
    }

    protected void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    protected void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    protected void setCar(int car) {
        this.car = car;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public String getPlaceOfBirth() {
        return placeOfBirth;
    }

    public String getNationality() {
        return nationality;
    }

    public String getResidence() {
        return residence;
    }

    public String getHobby() {
        return hobby;
    }

    public String getHero() {
        return hero;
    }

    public String getDOB() {
        return dob;
    }

    public int getCar() {
        return car;
    }

    public String[] getHighlights() {
        return highlights;
    }

    /**
     * A non-static inner class, so each Highlight holds a reference to its DriverItem and can only
     * be created through an instance.
     */
    public class Highlight {
        final public String year;
        final public String detail;

        public Highlight(String year, String detail) {
            this.year = year;
            this.detail = detail;
        }
    }

    /**
     * Splits each raw string at character four: "2014 Class win" gives year "2014" and, after
     * trimming, detail "Class win". Strings shorter than four characters are dropped, so the
     * result can be shorter than the input or even empty.
     */
    public Highlight[] getFormattedHighlights() {

        Highlight[] highlights;

        String[] highlightStrings = getHighlights();

        if (highlightStrings != null) {
            List<Highlight> highlightList = new ArrayList<Highlight>(highlightStrings.length);

            for (int i = 0; i < highlightStrings.length; i++) {
                String highlightString = highlightStrings[i];
                if (highlightString.length() >= 4) {
                    String yearString = highlightString.substring(0, 4);
                    String detailString = highlightString.substring(4).trim();

                    highlightList.add(new Highlight(yearString, detailString));
                }
            }
            // The pre-sized array lets toArray fill it and return it directly.
            highlights = new Highlight[highlightList.size()];
            highlights = highlightList.toArray(highlights);
        } else {
            // A null array yields a single empty pair rather than an empty array.
            highlights = new Highlight[1];
            highlights[0] = new Highlight("", "");
        }
        return highlights;

    }

    public String[] getImageGallery() {
        return imageGallery;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match createFromParcel read for read; lastUpdated is not written, so a
     * parcelled copy comes back with its default of -1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.car);
        dest.writeString(this.placeOfBirth);
        dest.writeString(this.nationality);
        dest.writeString(this.residence);
        dest.writeString(this.hobby);
        dest.writeString(this.hero);
        dest.writeString(this.dob);
        dest.writeStringArray(this.highlights);
        dest.writeString(this.photoUrl);
        dest.writeStringArray(this.imageGallery);
    }

    public static final Parcelable.Creator<DriverItem> CREATOR = new Parcelable.Creator<DriverItem>() {
        @Override
        public DriverItem createFromParcel(Parcel source) {

            DriverItem item = new DriverItem();
            item.setId(source.readInt());
            item.setName(source.readString());
            item.setCar(source.readInt());
            item.setPlaceOfBirth(source.readString());
            item.setNationality(source.readString());
            item.setResidence(source.readString());
            item.setHobby(source.readString());
            item.setHero(source.readString());
            item.setDOB(source.readString());
            // createStringArray pairs with writeStringArray and restores a null array as null, so
            // getHighlights can still return null after a round trip.
            item.setHighlights(source.createStringArray());
            item.setPhotoUrl(source.readString());
            item.setImageGallery(source.createStringArray());

            return item;
        }

        @Override
        public DriverItem[] newArray(int size) {
            return new DriverItem[size];
        }
    };
}
