/*
 * Collects named integer constants in one place for callers to reference. Every value is a
 * literal, so it is fixed at compile time and copied into any class that reads it.
 */
package com.obralix.lib;

public final class LayoutIds {
    public static final int webview = 2131558619;
    public static final int rate_dialog_activity_high_score = 2131558598;
    public static final int item_listview_layout = 2131558483;
    public static final int layout_notification_ads = 2131558509;
    public static final int layput_list_apps_ads = 2131558529;
    public static final int bar_recorder_activity =  2131558435;
    public static final int bar_activity =  2131558434;
    public static final int show_apps_activity =  2131558603;
    public static final int item_list_app =  2131558482;
    public static final int activity_more_apps =  2131558431;
}
