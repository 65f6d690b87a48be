package mobi.calrono.appsv2.theme.tabs

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import mobi.calrono.appsv2.theme.AppTheme

/**
 * Gives each tab of a TabLayout a title view in the theme's colours and fonts, with the selected
 * tab in the accent colour.
 */
class TabStyler {

    companion object {

        /**
         * Needs the tabs to exist already (after setupWithViewPager and setAdapter). A tab without
         * a title in titles keeps its own text.
         */
        @JvmStatic
        fun setupTabs(tabLayout: TabLayout, context: Context, titles: Array<String>, selected: Int, theme: AppTheme) {
            for (i in 0 until tabLayout.tabCount) {
                val tab = tabLayout.getTabAt(i) ?: continue
                val titleView = TextView(context)
                titleView.text = if (i < titles.size) titles[i] else tab.text
                titleView.gravity = Gravity.CENTER
                titleView.setSingleLine()
                tab.setCustomView(titleView)
            }
            highlightTab(tabLayout, selected, theme)
        }

        @JvmStatic
        fun styleTabs(tabLayout: TabLayout, context: Context, titles: Array<String>, selected: Int, theme: AppTheme) =
            setupTabs(tabLayout, context, titles, selected, theme)

        @JvmStatic
        fun setTabTitles(tabLayout: TabLayout, context: Context, titles: Array<String>, selected: Int, theme: AppTheme) =
            setupTabs(tabLayout, context, titles, selected, theme)

        /**
         * Only tabs whose custom view is a TextView (set by setupTabs) are restyled.
         */
        @JvmStatic
        fun highlightTab(tabLayout: TabLayout, position: Int, theme: AppTheme) {
            for (i in 0 until tabLayout.tabCount) {
                val titleView = tabLayout.getTabAt(i)?.customView as? TextView ?: continue
                if (i == position) {
                    titleView.setTextColor(theme.accentColor)
                    titleView.typeface = theme.typefaceProvider.semiBoldTypeface
                } else {
                    titleView.setTextColor(theme.tabTextColor)
                    titleView.typeface = theme.typefaceProvider.regularTypeface
                }
            }
        }

        @JvmStatic
        fun highlightSelectedTab(tabLayout: TabLayout, position: Int, theme: AppTheme) =
            highlightTab(tabLayout, position, theme)

        @JvmStatic
        fun selectTab(tabLayout: TabLayout, position: Int, theme: AppTheme) = highlightTab(tabLayout, position, theme)

        @JvmStatic
        fun styleTab(tabLayout: TabLayout, position: Int, theme: AppTheme) = highlightTab(tabLayout, position, theme)

        @JvmStatic
        fun applyTabStyle(tabLayout: TabLayout, position: Int, theme: AppTheme) = highlightTab(tabLayout, position, theme)

        @JvmStatic
        fun updateSelectedTab(tabLayout: TabLayout, position: Int, theme: AppTheme) =
            highlightTab(tabLayout, position, theme)
    }
}
