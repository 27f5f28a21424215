package com.soltevik.echotime;

public final class BuildConfig {

    // 申明为 final 静态常量
    // 表示这是一个在构建产物中固化的常量值

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.soltevik.echotime";

    public static final String BUILD_TYPE = "release";

    public static final String VERSION_NAME = "1.0.108";

    public static final int VERSION_CODE = 108;


    // 构建开关字段
    public static final boolean ECHOTIME_BETA_ACCESS_ENFORCED = true;

    // ECHOTIME_DISTRIBUTION_CHANNEL 字面量
    public static final String ECHOTIME_DISTRIBUTION_CHANNEL = "beta";

}
