/*
 * Lists known frame sizes as "widthxheight" keys and classifies each as ultra-HD, HD or SD by the
 * constant's name. forString and isExist check a string against every key, and newResolution
 * maps every key to its constant and returns UNDEFINED for the rest.
 */
package com.dorvevik.uploader.meta;

public enum VideoResolution {
    ULTRAHD4096_2160("4096x2160"),
    ULTRAHD4096_2304("4096x2304"),
    ULTRAHD4000_2160("4000x2160"),
    ULTRAHD3840_2160("3840x2160"),
    ULTRAHD3996_2160("3996x2160"),
    ULTRAHD4800_2700("4800x2700"),
    ULTRAHD2048_1080("2048x1080"),
    ULTRAHD2400_1350("2400x1350"),
    ULTRAHD2432_1366("2432x1366"),
    ULTRAHD2702_1520("2702x1520"),
    ULTRAHD2704_1520("2704x1520"),
    HD1920_1080("1920x1080"),
    HD1080_1920("1080x1920"),
    HD1280_720("1280x720"),
    HD1440_1080("1440x1080"),
    HD1888_1062("1888x1062"),
    HD1920_1088("1920x1088"),
    SD640_480("640x480"),
    SD703_576("703x576"),
    SD720_480("720x480"),
    SD720_486("720x486"),
    SD720_576("720x576"),
    UNDEFINED("");

    private String resolution;

    VideoResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getKey() {
        return resolution;
    }

    /**
     * Linear scan over all constants; the match is exact and case-sensitive, so "1920X1080" is not
     * found.
     */
    public static String forString(String resolution) {
        for (VideoResolution videoResolution : VideoResolution.values()) {
            if (videoResolution.getKey().equals(resolution)) {
                return videoResolution.getKey();
            }
        }
        return "";
    }

    public static boolean isExist(String resolution){
        return !forString(resolution).equals("");
    }

    /**
     * Classes come from substrings of the constant name: "ULTRAHD", "HD1" and "SD". No ULTRAHD
     * name contains "HD1", so those sizes are never HD, 2048x1080 counts as ultra-HD, and
     * UNDEFINED is none of the three.
     */
    public boolean isUltraHd(){
        return this.name().contains("ULTRAHD");
    }

    public boolean isHd(){
        return this.name().contains("HD1");
    }

    public boolean isSd(){
        return this.name().contains("SD");
    }

    /**
     * Maps exact keys only; sizes without a case of their own, such as 1080x1920, 1920x1088 and
     * every SD size, are found by their key, and an unlisted size gives UNDEFINED.
     */
    public static VideoResolution newResolution(String resolution){
        switch (resolution){
            case "4096x2160":
                return VideoResolution.ULTRAHD4096_2160;
            case "4096x2304":
                return VideoResolution.ULTRAHD4096_2304;
            case "4000x2160":
                return VideoResolution.ULTRAHD4000_2160;
            case "3840x2160":
                return VideoResolution.ULTRAHD3840_2160;
            case "3996x2160":
                return VideoResolution.ULTRAHD3996_2160;
            case "4800x2700":
                return VideoResolution.ULTRAHD4800_2700;
            case "2048x1080":
                return VideoResolution.ULTRAHD2048_1080;
            case "2400x1350":
                return VideoResolution.ULTRAHD2400_1350;
            case "2432x1366":
                return VideoResolution.ULTRAHD2432_1366;
            case "2702x1520":
                return VideoResolution.ULTRAHD2702_1520;
            case "2704x1520":
                return VideoResolution.ULTRAHD2704_1520;
            case "1920x1080":
                return VideoResolution.HD1920_1080;
            case "1280x720":
                return VideoResolution.HD1280_720;
            case "1440x1080":
                return VideoResolution.HD1440_1080;
            case "1888x1062":
                return VideoResolution.HD1888_1062;
            default:
                for (VideoResolution videoResolution : VideoResolution.values()) {
                    if (videoResolution.getKey().equals(resolution)) return videoResolution;
                }
                return VideoResolution.UNDEFINED;
        }
    }

}
