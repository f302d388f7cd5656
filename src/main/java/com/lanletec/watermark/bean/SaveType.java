/*
 * Maps each save type to a value string, a display title and an API key string, and looks up the
 * key or the title from a value string. The static getApiKeys and getTitle forward to the single
 * Companion instance. Its methods compare the given value with each constant's value in
 * declaration order and return the first match. Lookups go by value only, and constant names are
 * never consulted.
 */
package com.lanletec.watermark.bean;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public enum SaveType {
    ONLINE_VIDEO("onlineVideo", "预览", "extract"),
    LOCAL_VIDEO("localVideo", "预览", "video_water"),
    LOCAL_PIC("localPic", "预览", "pic_water"),
    CUT_VIDEO("cutVideo", "视频剪辑", "cut"),
    EXTRACT_VIDEO("extractVideo", "视频去声音", "sound"),
    REVERSE_VIDEO("reverseVideo", "视频倒放", "reverse"),
    VIDEO_2_GIF("video2Gif", "视频转gif", "gif"),;

    private final String apiKeys;
    private final String title;
    private final String value;

    public static final Companion Companion = new Companion(null);

    /**
     * Arguments are value, title and apiKeys, in the order the constant list writes them, so
     * ONLINE_VIDEO has value onlineVideo and key extract.
     */
    SaveType(String value,String title, String apiKeys) {
        this.value = value;
        this.title = title;
        this.apiKeys = apiKeys;
    }

    public final String getApiKeys() {
        return this.apiKeys;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getValue() {
        return this.value;
    }

    public static String getApiKeys(String value) {
        return Companion.getApiKeys(value);
    }

    public static String getTitle(String value) {
        return Companion.getTitle(value);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Only the first six constants are checked, so VIDEO_2_GIF's value video2Gif, null, or any
         * unknown string falls through to an empty string. For example, getApiKeys("cutVideo")
         * fails three checks, matches on the fourth and returns cut.
         */
        public final String getApiKeys(String value) {
            SaveType saveType = ONLINE_VIDEO;
            // areEqual treats two nulls as equal and does not throw on a null argument, so a null
            // value just fails every check.
            if (Intrinsics.areEqual(value, saveType.getValue())) {
                return saveType.getApiKeys();
            }
            SaveType saveType2 = LOCAL_VIDEO;
            if (Intrinsics.areEqual(value, saveType2.getValue())) {
                return saveType2.getApiKeys();
            }
            SaveType saveType3 = LOCAL_PIC;
            if (Intrinsics.areEqual(value, saveType3.getValue())) {
                return saveType3.getApiKeys();
            }
            SaveType saveType4 = CUT_VIDEO;
            if (Intrinsics.areEqual(value, saveType4.getValue())) {
                return saveType4.getApiKeys();
            }
            SaveType saveType5 = EXTRACT_VIDEO;
            if (Intrinsics.areEqual(value, saveType5.getValue())) {
                return saveType5.getApiKeys();
            }
            SaveType saveType6 = REVERSE_VIDEO;
            return Intrinsics.areEqual(value, saveType6.getValue()) ? saveType6.getApiKeys() : "";
        }

        /**
         * This uses the same chain as getApiKeys, but the fallback is VIDEO_2_GIF's title. So
         * video2Gif and any unknown or null value all return 视频转gif, while onlineVideo, localVideo
         * and localPic each return 预览.
         */
        public final String getTitle(String value) {
            SaveType saveType = ONLINE_VIDEO;
            if (Intrinsics.areEqual(value, saveType.getValue())) {
                return saveType.getTitle();
            }
            SaveType saveType2 = LOCAL_VIDEO;
            if (Intrinsics.areEqual(value, saveType2.getValue())) {
                return saveType2.getTitle();
            }
            SaveType saveType3 = LOCAL_PIC;
            if (Intrinsics.areEqual(value, saveType3.getValue())) {
                return saveType3.getTitle();
            }
            SaveType saveType4 = CUT_VIDEO;
            if (Intrinsics.areEqual(value, saveType4.getValue())) {
                return saveType4.getTitle();
            }
            SaveType saveType5 = EXTRACT_VIDEO;
            if (Intrinsics.areEqual(value, saveType5.getValue())) {
                return saveType5.getTitle();
            }
            SaveType saveType6 = REVERSE_VIDEO;
            return Intrinsics.areEqual(value, saveType6.getValue()) ? saveType6.getTitle() : VIDEO_2_GIF.getTitle();
        }
    }
}
