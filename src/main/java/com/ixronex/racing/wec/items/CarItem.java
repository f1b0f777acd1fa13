/*
 * Models one car as a single class serving three formats: Gson fills it from the backend JSON
 * using the SerializedName keys, ORMLite stores it in the cars table keyed by number, and
 * Parcelable lets it travel between Android components. Its CarDetail entries sit in a list that
 * ORMLite keeps as one serialized column. Ordering is by car number, which CarFactory relies on
 * when sorting a fetched list.
 */
package com.ixronex.racing.wec.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

@DatabaseTable(tableName = "cars")
public class CarItem implements Comparable<CarItem>, Parcelable {

    /**
     * The car number is also the primary key, so two cars with the same number overwrite each
     * other in the table.
     */
    @DatabaseField(id = true)
    protected int number;
    @DatabaseField
    protected String colour;
    @DatabaseField
    protected boolean pro;

    @SerializedName("list_image")
    @DatabaseField
    protected String listImageUrl;

    @SerializedName("main_image")
    @DatabaseField
    protected String detailImageUrl;

    public String getHeight() {
        return height;
    }

    public String getWidth() {
        return width;
    }

    public String getLength() {
        return length;
    }

    public String getWeight() {
        return weight;
    }

    public String getModel() {
        return model;
    }

    public String getColour() {
        return colour;
    }

    @DatabaseField
    protected String weight;
    @DatabaseField
    protected String length;
    @DatabaseField
    protected String width;
    @DatabaseField
    protected String height;

    @SerializedName("car_type")
    @DatabaseField
    protected String model;

    /**
     * Stored as serialized bytes in a single column, which requires CarDetail to implement
     * Serializable.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    protected ArrayList<CarDetail> details;

    public int getNumber() {
        return number;
    }

    public boolean isPro() {
        return pro;
    }

    /**
     * Creates an empty details list so createFromParcel can append into it with readList.
     */
    public CarItem() {
        this.details = new ArrayList<CarDetail>();
    }

    public ArrayList<CarDetail> getDetails() {
        return details;
    }

    /**
     * One named feature of a car with its description and image, parcelled as three strings in
     * title, text, imageUrl order.
     */
    public static class CarDetail implements Parcelable, Serializable {
        @SerializedName("description")
        final public String text;

        @SerializedName("name")
        final public String title;

        @SerializedName("image")
        final public String imageUrl;

        public CarDetail(String title, String text, String imageUrl) {
            this.title = title;
            this.text = text;
            this.imageUrl = imageUrl;
        }

        /**
         * Fills every field with fixed sample text.
         */
        public CarDetail() {
            this.title = "Brakes";
            this.text = "Six pot front and four pot rear Brembo caliper vented discs";
            this.imageUrl = "http://placehold.it/480x320";
        }

        @Override
        public String toString() {
            return "CarDetail(" + title + ", " + text + ")";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(title);
            parcel.writeString(text);
            parcel.writeString(imageUrl);
        }

        public static final Creator<CarDetail> CREATOR = new Creator<CarDetail>() {
            public CarDetail createFromParcel(Parcel in) {
                String title = in.readString();
                String text = in.readString();
                String imageUrl = in.readString();

                return new CarDetail(title, text, imageUrl);
            }

            public CarDetail[] newArray(int size) {
                return new CarDetail[size];
            }
        };

    }

    /**
     * replace is called on listImageUrl, so a null value throws NullPointerException; a URL
     * without the prefix is returned unchanged.
     */
    public String getListImageUrl() {
        // Resolve public:// paths to the server's files directory
        return listImageUrl.replace("public://", "http://app-backend.example/sites/default/files/");
    }

    /**
     * Same prefix rewrite as getListImageUrl, with the same non-null requirement.
     */
    public String getDetailImageUrl() {
        return detailImageUrl.replace("public://", "http://app-backend.example/sites/default/files/");
    }

    @Override
    public String toString() {
        // A car whose pro flag is false prints as "am".
        return "Car(" + number + ", " + (pro ? "pro" : "am") + ", " + model + ")";
    }

    @Override
    public int compareTo(@NotNull CarItem carItem) {
        // Subtracts car numbers, so the result is negative when this number is lower: 95 against
        // 99 gives -4, placing 95 first in an ascending sort.
        return this.number - carItem.number;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match createFromParcel read for read.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(number);
        parcel.writeString(colour);
        // pro travels as the int 1 or 0 and is read back as readInt() > 0.
        parcel.writeInt(pro ? 1 : 0);
        parcel.writeString(model);
        parcel.writeString(weight);
        parcel.writeString(length);
        parcel.writeString(width);
        parcel.writeString(height);
        parcel.writeString(listImageUrl);
        parcel.writeString(detailImageUrl);
        // writeList records each CarDetail together with its class, which readList resolves with
        // the class loader passed in createFromParcel.
        parcel.writeList(details);
    }

    public static final Parcelable.Creator<CarItem> CREATOR = new Parcelable.Creator<CarItem>() {

        @Override
        public CarItem createFromParcel(Parcel parcel) {

            CarItem item = new CarItem();
            item.number = parcel.readInt();
            item.colour = parcel.readString();
            item.pro = parcel.readInt() > 0;
            item.model = parcel.readString();
            item.weight = parcel.readString();
            item.length = parcel.readString();
            item.width = parcel.readString();
            item.height = parcel.readString();
            item.listImageUrl = parcel.readString();
            item.detailImageUrl = parcel.readString();
            // readList appends into the list the constructor already created, resolving CarDetail
            // with the app's class loader.
            parcel.readList(item.details, CarDetail.class.getClassLoader());
            return item;
        }

        @Override
        public CarItem[] newArray(int size) {
            return new CarItem[size];
        }
    };

}
