package com.obtatec.onlineringtone.data;

public final class RingtoneJson {

    public static final class RingList {
        public static final String RINGLIST_KEY = "ringcls";
        public static final String RINGLIST_NAME = "name";
        public static final String RINGLIST_ID = "id";
        public static final String RINGLIST_ORDER = "ord";
    }

    /**
     * Keys for a detail reply, covering both the list-level fields and the fields of each ring
     * entry.
     */
    public static final class RingDetail {
        public static final String RINGS_KEY = "rings";

        public static final String RINGLIST_KEY = "ringlist";

        public static final String RINGLIST_ID = "id";

        public static final String RINGLIST_NAME = "name";

        public static final String RINGLIST_TOTAL_COUNT = "total";

        public static final String RING_URL = "url";

        public static final String RING_TITLE = "title";

        public static final String RING_SIZE = "size";

        public static final String RING_UPLOAD_TIME = "ctime";

        public static final String RING_DURATION = "len";

        public static final String RING_EXT = "suffix";
        
        public static final String RING_HOT = "heat";

    }

    /**
     * WHITE_LOGO reads the "opaqueLogo" key, not a key named after white.
     */
    public static final class LogoInfo {

        public static final String LOGO_VERSION = "ver";

        public static final String COPYRIGHT = "copyright";

        public static final String BLACK_LOGO = "blackLogo";

        public static final String WHITE_LOGO = "opaqueLogo";

    }
}
