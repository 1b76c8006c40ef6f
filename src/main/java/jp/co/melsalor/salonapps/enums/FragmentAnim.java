/*
 * Lists the three animation kinds a fragment switch can use.
 */
package jp.co.melsalor.salonapps.enums;

/** フラグメント切替時のアニメーション */
public enum FragmentAnim {
    NONE,
    FORWARD,
    BACK
}
