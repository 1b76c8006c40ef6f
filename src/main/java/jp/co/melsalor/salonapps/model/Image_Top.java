package jp.co.melsalor.salonapps.model;

/** トップ画像 (image/getListImageNew の data[]) */
public class Image_Top {

    private String image;

    public String getImage() { return image; }
}
