/*
 * Handles a tap on the like button. It toggles the activity's like state and moves the shown count
 * up or down by one to match. It copies the state into themeData, updates the count text and heart
 * icon, and then writes both count and state to ThemePrefs.
 */
package com.welrovan.theme.store;

import android.view.View;

import launcher.launcher.note.R;
import prefs.ThemePrefs;

/**
 * Likes or unlikes the theme, and stores both under the key that onCreate reads.
 */
public class LikeClickListener implements View.OnClickListener {
    private final ThemeApplyActivity activity;

    public LikeClickListener(ThemeApplyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.isLiked = !activity.isLiked;
        activity.likeNum += activity.isLiked ? 1 : -1;
        activity.themeData.isLiked = activity.isLiked;

        activity.likeNumText.setText("" + activity.likeNum);
        activity.loveIcon.setImageResource(activity.isLiked ? R.drawable.ic_love_selected : R.drawable.ic_love);

        // A theme with a themeId is keyed by its name, any other by its package. For example, id
        // "9" with name "Online Like" is stored under "Online Like".
        String key = activity.themeData.themeId != null ? activity.themeData.themeName : activity.themeData.themePackage;
        ThemePrefs.setThemeLikeNum(activity, activity.likeNum, key);
        ThemePrefs.setThemeIsLike(activity, activity.isLiked, key);
    }
}
