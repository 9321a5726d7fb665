// Small replacement for the BottomBar library (com.roughike.bottombar): one tab, an icon over a title,
// with a count badge that is hidden while the tab is the selected one.
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomBarTab extends FrameLayout {

    private final TextView badge;
    private final ImageView icon;
    private final TextView title;
    private int badgeCount;

    BottomBarTab(Context context, int id, int iconResId, CharSequence titleText) {
        super(context);
        setId(id);
        float dp = getResources().getDisplayMetrics().density;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        icon = new ImageView(context);
        if (iconResId != 0) {
            icon.setImageResource(iconResId);
        }
        content.addView(icon, new LinearLayout.LayoutParams((int) (24 * dp), (int) (24 * dp)));
        title = new TextView(context);
        title.setText(titleText);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        title.setGravity(Gravity.CENTER);
        content.addView(title);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        badge = new TextView(context);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth((int) (16 * dp));
        badge.setPadding((int) (4 * dp), 0, (int) (4 * dp), 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(8 * dp);
        badge.setBackground(background);
        badge.setVisibility(GONE);
        LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (16 * dp),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        badgeParams.leftMargin = (int) (20 * dp);
        badgeParams.topMargin = (int) (2 * dp);
        addView(badge, badgeParams);
        setSelected(false);
    }

    /**
     * A count of 0 or less removes the badge.
     */
    public void setBadgeCount(int count) {
        if (count <= 0) {
            removeBadge();
            return;
        }
        badgeCount = count;
        badge.setText(String.valueOf(count));
        updateBadge();
    }

    public void removeBadge() {
        badgeCount = 0;
        updateBadge();
    }

    void setBadgeTypeface(Typeface typeface) {
        badge.setTypeface(typeface);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        float alpha = selected ? 1f : 0.6f;
        icon.setAlpha(alpha);
        title.setAlpha(alpha);
        updateBadge();
    }

    private void updateBadge() {
        // Here a badge is always hidden while its tab is selected; in the BottomBar library this
        // is a setting on the bar, on by default, so badges can be kept visible on the active tab
        // there.
        badge.setVisibility(badgeCount > 0 && !isSelected() ? VISIBLE : GONE);
    }
}
