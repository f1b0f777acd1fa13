/*
 * Holds a full news article in both the JSON shape from the server and a row in the ORMLite "news"
 * table, with the id as primary key. lastUpdated is not part of the article: it records when this
 * copy was downloaded and drives per-item cache expiry. Articles also travel between Android
 * components as a Parcelable, where the creation date is flattened to milliseconds.
 */
package com.ixronex.racing.wec.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@DatabaseTable(tableName="news")
public class NewsItem implements Parcelable, Comparable<NewsItem> {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;
    /**
     * The JSON key "photo" fills imageUrl.
     */
    @SerializedName("photo")
    @DatabaseField
    private String imageUrl;
    @DatabaseField
    private String teaser;
    @DatabaseField
    private String body;
    @DatabaseField
    private DateTime created;
    /**
     * Download time in epoch milliseconds; it stays zero until set, so an item never stamped
     * counts as expired.
     */
    @DatabaseField
    private long lastUpdated;
    
    private static DateTimeFormatter dateFormatter =
            DateTimeFormat.forPattern("dd/MM/yyyy");

    protected NewsItem() {
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    
    public void setTeaser(String teaser) {
        this.teaser = teaser;
    }
    
    public void setBody(String body) {
        this.body = body;
    }
    
    public void setCreated(DateTime created) {
        this.created = created;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
    
    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        // Escapes on every read and leaves the stored value raw: "a b#1.jpg" becomes
        // "a%20b%231.jpg". A null imageUrl throws.
        return imageUrl.replace(" ", "%20").replace("#", "%23");
    }

    public String getTeaser() {
        return teaser;
    }

    public String getBody() {
        return body;
    }
    
    public DateTime getCreated() {
        return created;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }
    
    @Override
    public int compareTo(NewsItem newsItem) {
        // Ascending by creation date, the opposite of NewsSummary's order; a null created on
        // either side throws.
        return this.created.compareTo(newsItem.created);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeString(title);
        parcel.writeString(imageUrl);
        parcel.writeString(teaser);
        parcel.writeString(body);
        // Only epoch milliseconds are written, and createFromParcel rebuilds the DateTime in the
        // default time zone, so the original zone is not carried over.
        parcel.writeLong(created.getMillis());
        parcel.writeLong(lastUpdated);
    }
    
    public static final Parcelable.Creator<NewsItem> CREATOR = new Creator<NewsItem>() {
        @Override
        public NewsItem createFromParcel(Parcel parcel) {
            NewsItem newsItem = new NewsItem();
            newsItem.setId(parcel.readInt());
            newsItem.setTitle(parcel.readString());
            newsItem.setImageUrl(parcel.readString());
            newsItem.setTeaser(parcel.readString());
            newsItem.setBody(parcel.readString());
            // Reads follow the write order in writeToParcel exactly.
            long millis = parcel.readLong();
            newsItem.setCreated(new DateTime(millis));
            newsItem.setLastUpdated(parcel.readLong());
            return newsItem;
        }

        @Override
        public NewsItem[] newArray(int size) {
            return new NewsItem[size];
        }
    };
}
