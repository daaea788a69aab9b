package model;

import java.io.Serializable;

/**
 * One theme of the store, handed to ThemeApplyActivity in the "theme_data" extra.
 */
public class ThemeData implements Serializable {
    public String themePackage;
    public String themeName;
    /**
     * Set for online themes only.
     */
    public String themeId;
    /**
     * Where a file theme's preview image is loaded from.
     */
    public String previewUrl;
    public boolean isFileTheme;
    public boolean isApplied;
    public boolean isLiked;
    public int onlineLikeNum;
    public int localLikeNum;
}
