/*
 * Shared constants for the online ringtone client: server request URLs built once at class load,
 * paging limits, logo file names, preference keys and an intent action. Every URL picks its base
 * from OnlineRingtoneApp.IS_TEST_EVN when this class initializes, so that flag must be settled
 * before the class is first touched.
 */
package com.obtatec.onlineringtone.data;

import com.obtatec.onlineringtone.app.OnlineRingtoneApp;

public class RingtoneConstant {
    
    public static final int LOADING_TIME = 60000;
    
    public static final String TEST_EVN_URL_PROFIX = "http://test1.ringhost.example/ors/";

    public static final String PRODUCT_EVN_URL_PROFIX = "http://res.ringhost.example/ors/";
    
    /**
     * When IS_TEST_EVN is true the TEST_EVN_URL_PROFIX base is used, otherwise
     * PRODUCT_EVN_URL_PROFIX.
     */
    public static final String REQ_TOTAL_LIST_ADDRESS = (OnlineRingtoneApp.IS_TEST_EVN ? TEST_EVN_URL_PROFIX : PRODUCT_EVN_URL_PROFIX)
            + "ringcls?spos=0&count=10";

    /**
     * String.format template whose placeholders are all %d, so every argument must be an integral
     * value; a String argument throws IllegalFormatConversionException.
     */
    public static final String REQ_DETAIL_ADDRESS =(OnlineRingtoneApp.IS_TEST_EVN ? TEST_EVN_URL_PROFIX : PRODUCT_EVN_URL_PROFIX)
            + "ring?ids=%d&type=%d&spos=%d&count=%d";

    public static final String REQ_DETAIL_ADDRESS_MUCH =(OnlineRingtoneApp.IS_TEST_EVN ? TEST_EVN_URL_PROFIX : PRODUCT_EVN_URL_PROFIX)
            + "ring?ids=%d,%d&type=%d&spos=%d&count=%d";

    public static final String REQ_CLIENT_INFO = (OnlineRingtoneApp.IS_TEST_EVN ? TEST_EVN_URL_PROFIX : PRODUCT_EVN_URL_PROFIX)
            + "ring/msg?ver=%d";

    public static final String WHITE_LOGO_NAME = "white_logo.png";

    public static final String BLACK_LOGO_NAME = "black_logo.png";

    public static final int FIRST_REQ_MAX = 15;

    public static final int MORE_REQ_MAX = 15;

    public static final long UPDATE_INTERVAL = 30L * 24 * 60 * 60 * 1000;

    public static final String LIST_PREFERENCE_NAME = "lists";

    public static final String TOTAL_LIST_ITEM = "list";

    public static final String DETAIL_LIST_CONTENT_ITEM = "content";

    public static final String UPDATE_DATE_ITEM = "time";

    public static final String FIRST_CLICK = "click";

    public class Intent {
        public static final String DOWNLOAD = "com.obtatec.online.ringtone.DOWNLOAD";

    }
}
