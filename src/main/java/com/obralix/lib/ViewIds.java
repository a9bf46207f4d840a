/*
 * Gathers named integer constants in one class. Most are literals fixed at compile time, while
 * four take their value from R.id fields, so those follow whatever the generated R class assigns.
 */
package com.obralix.lib;

public final class ViewIds {
    public static final int bgr_get_now = 2131361891;
    public static final int webView1 = 2131362530;
    /**
     * Exposes R.id.btn_cancel_rate under a shorter name; btn_later likewise aliases btn_late_rate,
     * while btn_rate and rating_5_stars keep R's names.
     */
    public static final int btn_cancel = R.id.btn_cancel_rate;
    public static final int btn_later = R.id.btn_late_rate;
    public static final int btn_rate = R.id.btn_rate;
    public static final int rating_5_stars = R.id.rating_5_stars;
    public static final int title_app = 2131362446;
    public static final int laylout_bar_profile_setting = 2131362169;
    public static final int img_app_icon = 2131362136;
    public static final int tv_player_title = 2131362493;
    public static final int tv_vote = 2131362511;
    public static final int tv_des = 2131362483;
    public static final int img_app_download = 2131362135;
    public static final int tv_app_name = 2131362478;
    public static final int listview = 2131362178;
    public static final int textview= 2131362438;
    public static final int tv_time = 2131362503;
    public static final int view_photo_1 = 2131362524;
    public static final int header = 2131362082;
    public static final int ln_time = 2131362189;
    public static final int img_bar_gift = 2131362137;
    public static final int img_bar_settings = 2131362138;
    public static final int list_photo = 2131362177;
    public static final int ratingBar1= 2131362331;

}
