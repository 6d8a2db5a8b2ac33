/*
 * Serializable description of one alarm type with its on/off flag; maps of these are stored
 * serialized in preferences, and joinOpenCodes turns them into the condition string sent to the
 * server.
 */
package com.telvovex.posonline.szb.entity;

import java.io.Serializable;
import java.util.Collection;

/**
 * 一种报警类型及其开关
 */
public class MsgWarn implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private String code;
    private String text;
    // 1 开，0 关
    private int isOpen;

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(int isOpen) {
        this.isOpen = isOpen;
    }

    // 开着的报警类型代码，以逗号分隔，如 d,u
    public static String joinOpenCodes(Collection<MsgWarn> warns) {
        StringBuilder codes = new StringBuilder();
        for (MsgWarn warn : warns) {
            if (warn.getIsOpen() == 1) {
                // The separator is added only once something is written: open d, closed x, open u
                // gives "d,u"; order follows the collection's iteration, and no open type gives
                // "".
                codes.append(codes.length() > 0 ? "," : "").append(warn.getCode());
            }
        }
        return codes.toString();
    }
}
