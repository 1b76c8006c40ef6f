/*
 * Holds the SOAP endpoint URLs as public statics built from one base; they are not final, so code
 * can reassign them at run time, and every later read sees the new value.
 */
package jp.co.melsalor.salonapps.common;

/** ポイントシステム (SOAP) の接続先。PointFragment が point_system_url から書き換える */
public class Url {

    private static final String POINT_SYSTEM_BASE = "https://points.example/services";

    public static String ENDPOINT_LOGIN = POINT_SYSTEM_BASE + "/Login.LoginHttpsSoap12Endpoint";
    public static String ENDPOINT_POINT_SEARCH = POINT_SYSTEM_BASE + "/PointSearch.PointSearchHttpsSoap12Endpoint";
    public static String ENDPOINT_POINT_HISTORY_SEARCH = POINT_SYSTEM_BASE + "/PointHistorySearch.PointHistorySearchHttpsSoap12Endpoint";
    public static String ENDPOINT_POINT_MYPAGE_LOGININFO_CHANGE = POINT_SYSTEM_BASE + "/MemberRegist.MemberRegistHttpsSoap12Endpoint";
}
