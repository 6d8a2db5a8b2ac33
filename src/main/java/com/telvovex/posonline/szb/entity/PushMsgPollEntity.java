/*
 * One alarm record, filled by Gson from push payloads and by PushMsgPollDao from database rows,
 * then passed in intents as a Serializable extra; Gson matches JSON keys to field names, private
 * ones included.
 */
package com.telvovex.posonline.szb.entity;

import java.io.Serializable;

/**
 * 一条报警，字段名与服务器的 JSON 一致
 */
public class PushMsgPollEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    public long Id;
    public String TerName;
    public String AlarmContent;
    public String StartTime;
    public String CreateTime;
    // 0 未读，1 已读
    private int isRead;
    private int TotalItems;

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public void setTotalItems(int totalItems) {
        TotalItems = totalItems;
    }
}
