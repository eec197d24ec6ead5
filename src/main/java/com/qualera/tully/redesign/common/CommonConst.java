/*
 * Date pattern strings for chat headers and asset timestamps, plus one package-private count
 * constant.
 */
package com.qualera.tully.redesign.common;

public final class CommonConst {

    static final int COUNT_FOR_CHANGE_DESC_FORMAT = 1;

    public static final String CHAT_HEADER_DATE_FORMAT = "d MMMM yyyy";
    public static final String ASSET_DATE_FORMAT = "MM/dd/yy";
    public static final String ASSET_DATE_AND_TIME_FORMAT = "MM/dd/yy - hh:mm";


}
