package jp.co.zallelix.xds.osdc;

public class Version {

    public static final String string = "1.0MR2";
    public static final String repoVersion = "965:982";
    public static final String dateStamp = "2021-12-24 12:23 JST";
    public static final String yearStamp = "2021";

    public static String getCopyright() {
        return "             Copyright (c) 2005-" + Version.yearStamp + " Example Software, Inc.";
    }
}
