package kr.ai.jdo.bodytalk;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "kr.ai.jdo.bodytalk";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "v11";
    public static final boolean REAL_ADS = false;
    // AdMob 공개 테스트 광고 단위
    public static final String AD_INTER = "ca-app-pub-3940256099942544/1033173712";
    public static final String AD_REWARD_PACK = "ca-app-pub-3940256099942544/5224354917";
}
