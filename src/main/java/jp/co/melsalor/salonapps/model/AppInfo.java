/*
 * Read-only holder for three URL strings; no setter or constructor here assigns them, so they stay
 * null unless filled by field-level deserialization.
 */
package jp.co.melsalor.salonapps.model;

/** getTopInfo の app_info */
public class AppInfo {

    private String blog_url;
    private String web_link1;
    private String chart_url;

    public String getBlog_url() { return blog_url; }

    public String getWeb_link1() { return web_link1; }

    public String getChart_url() { return chart_url; }
}
