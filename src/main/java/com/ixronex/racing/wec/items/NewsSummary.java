/*
 * Short form of a news article, as returned by the list endpoint and as rebuilt from cached
 * NewsItem rows by NewsFactory. Equality and hashing use only the id, and the natural order is
 * newest first by creation date.
 */
package com.ixronex.racing.wec.items;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class NewsSummary implements Comparable<NewsSummary> {
    protected int id;
    protected String title;
    protected String teaser;
    @SerializedName("photo")
    protected String photoUrl;
    protected DateTime created;

    protected NewsSummary() {
    }
    
    @Override
    public boolean equals(Object o) {
    	boolean equal = false;
    	// instanceof also accepts subclasses and rejects null.
    	if (o instanceof NewsSummary) {
    		NewsSummary rhs = (NewsSummary) o;
    		if (rhs.id == this.id) {
    			equal = true;
    		}
    	}
    	return equal;
    }
    
    /**
     * Negating DateTime.compareTo puts later dates first: a March summary compares as less than a
     * January one. A null created on either side throws.
     */
    @Override
    public int compareTo(NewsSummary newsSummary) {
    	// descending
        return -(this.created.compareTo(newsSummary.created));
    }
    
    @Override
    public int hashCode() {
    	// The id alone, as equals compares it alone.
    	return id;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
    
    public String getTeaser() {
        return teaser;
    }
    
    public String getPhotoUrl() {
        return photoUrl;
    }
    
    public DateTime getCreated() {
        return created;
    }

    protected void setId(int id) {
        this.id = id;
    }

    protected void setTitle(String title) {
        this.title = title;
    }
    
    protected void setTeaser(String teaser) {
        this.teaser = teaser;
    }

    protected void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }
    
    protected void setCreated(DateTime created) {
        this.created = created;
    }
}
