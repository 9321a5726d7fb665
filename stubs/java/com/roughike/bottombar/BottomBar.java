// Small replacement for the BottomBar library (com.roughike.bottombar): a row of tabs read from the tab
// XML resource named by the layout attribute bb_tabXmlResource (<tab id="@+id/.." icon="@drawable/.."
// title=".."/> entries). A tap selects a tab, or reselects the current one; the first tab starts selected.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout {

    private final List<BottomBarTab> tabs = new ArrayList<>();
    private int currentTabPosition;
    private OnTabSelectListener onTabSelectListener;
    private OnTabReselectListener onTabReselectListener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Only bb_tabXmlResource is read here, so the library's other bb_ layout attributes, such
        // as bb_activeTabColor, have no effect in this stub.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("bb_tabXmlResource".equals(attrs.getAttributeName(i))) {
                addTabs(attrs.getAttributeResourceValue(i, 0));
            }
        }
        if (!tabs.isEmpty()) {
            tabs.get(0).setSelected(true);
        }
    }

    private void addTabs(int xmlResId) {
        XmlResourceParser parser = getResources().getXml(xmlResId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "tab".equals(parser.getName())) {
                    int id = 0;
                    int icon = 0;
                    CharSequence title = null;
                    // Only id, icon and title are read from each tab, so the library's per-tab
                    // attributes, such as its colours and badge settings, are ignored in this
                    // stub.
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        String name = parser.getAttributeName(i);
                        if ("id".equals(name)) {
                            id = parser.getAttributeResourceValue(i, 0);
                        } else if ("icon".equals(name)) {
                            icon = parser.getAttributeResourceValue(i, 0);
                        } else if ("title".equals(name)) {
                            int res = parser.getAttributeResourceValue(i, 0);
                            title = res != 0 ? getResources().getText(res) : parser.getAttributeValue(i);
                        }
                    }
                    addTab(new BottomBarTab(getContext(), id, icon, title));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new RuntimeException(e);
        } finally {
            parser.close();
        }
    }

    private void addTab(final BottomBarTab tab) {
        final int position = tabs.size();
        tabs.add(tab);
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTabAtPosition(position);
            }
        });
    }

    /**
     * Like the real bar, tells the new listener at once which tab is current.
     */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
        if (listener != null && !tabs.isEmpty()) {
            listener.onTabSelected(tabs.get(currentTabPosition).getId());
        }
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        onTabReselectListener = listener;
    }

    /**
     * Selecting the current tab again calls the reselect listener instead of the select listener.
     */
    public void selectTabAtPosition(int position) {
        BottomBarTab newTab = tabs.get(position);
        tabs.get(currentTabPosition).setSelected(false);
        newTab.setSelected(true);
        if (position != currentTabPosition) {
            currentTabPosition = position;
            if (onTabSelectListener != null) {
                onTabSelectListener.onTabSelected(newTab.getId());
            }
        } else if (onTabReselectListener != null) {
            onTabReselectListener.onTabReSelected(newTab.getId());
        }
    }

    public void selectTabWithId(int tabResId) {
        selectTabAtPosition(tabs.indexOf(getTabWithId(tabResId)));
    }

    public BottomBarTab getTabWithId(int tabResId) {
        for (BottomBarTab tab : tabs) {
            if (tab.getId() == tabResId) {
                return tab;
            }
        }
        return null;
    }

    /**
     * The path is a font file under assets/.
     */
    public void setTabBadgeTypeface(String fontPath) {
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), fontPath);
        for (BottomBarTab tab : tabs) {
            tab.setBadgeTypeface(typeface);
        }
    }
}
