/*
 * Holds one driver's name, nationality, numeric id, photo URL and car number, read from JSON by
 * Gson, where the "photo" key fills photoUrl, and passed between Android components as a
 * Parcelable. Identity rests on the id alone: equals and hashCode both use it, so two summaries
 * with the same id but different names are equal. Sorting uses the part of the name after the
 * first space, which need not agree with equals.
 */
package com.ixronex.racing.wec.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DriverSummary implements Comparable<DriverSummary>, Parcelable {
    private String name;
    private String nationality;
    private int id;
    @SerializedName("photo")
    private String photoUrl;
    private int car;
    
    /**
     * Protected, so only this package and subclasses build instances; the Creator below fills the
     * fields through the setters.
     */
    protected DriverSummary() {
	
    }

    @Override
    public boolean equals(Object o) {
    	boolean equal = false;
    	// instanceof is false for null, so equals(null) returns false.
    	if (o instanceof DriverSummary) {
    		DriverSummary rhs = (DriverSummary) o;
    		if (rhs.id == this.id) {
    			equal = true;
    		}
    	}
    	return equal;
    }
    
    @Override
    public int hashCode() {
    	// Hashes the id alone, as equals compares it alone.
    	return id;
    }
    
    protected void setId(int id) {
        this.id = id;
    }
    
    protected void setName(String name) {
        this.name = name;
    }
    
    protected void setCar(int car) {
        this.car = car;
    }
    
    protected void setNationality(String nationality) {
        this.nationality = nationality;
    }
    
    protected void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }
    
    public String getName() {
        return name;
    }
    
    public String getNationality() {
        return nationality;
    }
    
    public int getId() {
        return id;
    }
    
    public String getPhotoUrl() {
        return photoUrl;
    }
    
    public int getCar() {
        return car;
    }

    @Override
    public int compareTo(DriverSummary driverSummary) {
        // compare by the part of the name after the first space; names without a space compare whole
        int space = name.indexOf(" ");
        // With "Ann Lee", substring(space + 1) gives "Lee", so a one-word name such as "Bruno" sorts
        // among the surnames. A null name on either side throws.
        String surname = space < 0 ? name : name.substring(space + 1);
        space = driverSummary.name.indexOf(" ");
        String otherSurname = space < 0 ? driverSummary.name : driverSummary.name.substring(space + 1);
        // Plain String.compareTo, so case matters: every uppercase letter sorts before every
        // lowercase one, and "lee" comes after "Zane".
        return surname.compareTo(otherSurname);
    }

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Fields go out as id, name, car, nationality, photoUrl; createFromParcel must read them
        // back in exactly this order and with the same types, or values land in the wrong fields.
        parcel.writeInt(this.id);
        parcel.writeString(name);
        parcel.writeInt(car);
        parcel.writeString(nationality);
        parcel.writeString(photoUrl);
    }

    public static final Creator<DriverSummary> CREATOR = new Creator<DriverSummary>() {
        @Override
        public DriverSummary createFromParcel(Parcel parcel) {
            DriverSummary driverSummary = new DriverSummary();
            driverSummary.setId(parcel.readInt());
            driverSummary.setName(parcel.readString());
            driverSummary.setCar(parcel.readInt());
            driverSummary.setNationality(parcel.readString());
            driverSummary.setPhotoUrl(parcel.readString());
            return driverSummary;
        }

        @Override
        public DriverSummary[] newArray(int size) {
            return new DriverSummary[size];
        }
    };
}
