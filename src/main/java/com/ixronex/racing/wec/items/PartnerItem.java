package com.ixronex.racing.wec.items;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A partner read from the partners list, stored in the "partners" table keyed by id.
 */
@DatabaseTable(tableName = "partners")
public class PartnerItem {

    @DatabaseField(id = true)
    private int id;

    @SerializedName("logo")
    @DatabaseField
    private String logoUrl;

    @SerializedName("website")
    @DatabaseField
    private String websiteUrl;

    protected PartnerItem() {
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }
}
