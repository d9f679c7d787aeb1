package com.valvodex.generic;

import java.io.Serializable;
import java.util.Date;

/** One backup in the cloud: its record id (for restoreBackupWithProgress), date and the device that made it. */
public class GenCloudBackupItem implements Serializable {
    private final String recordId;
    private final Date date;
    private final String device;

    public GenCloudBackupItem(String recordId, Date date, String device) {
        this.recordId = recordId;
        this.date = date;
        this.device = device;
    }

    public String getId() {
        return recordId;
    }

    public Date getDate() {
        return date;
    }

    public String getDeviceName() {
        return device;
    }
}
