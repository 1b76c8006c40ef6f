/*
 * Holds five push-mode ints. Only news_push and copupon_push have setters, so code can change just
 * those two and only read the other three.
 */
package jp.co.melsalor.salonapps.model;

/** device/getNotifierMode の data (1: ON, 2: OFF)。キー名はサーバーの綴りのまま */
public class NotificationSettings {

    /**
     * Unset fields default to 0, which is neither of the documented values 1 and 2.
     */
    private int news_push;
    private int copupon_push;
    private int recomennd_item_push;
    private int recommend_menu_push;
    private int hair_pushu;

    public int getNews_push() { return news_push; }

    public void setNews_push(int news_push) { this.news_push = news_push; }

    public int getCopupon_push() { return copupon_push; }

    public void setCopupon_push(int copupon_push) { this.copupon_push = copupon_push; }

    public int getRecomennd_item_push() { return recomennd_item_push; }

    public int getRecommend_menu_push() { return recommend_menu_push; }

    public int getHair_pushu() { return hair_pushu; }
}
