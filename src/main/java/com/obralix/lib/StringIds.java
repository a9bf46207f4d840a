/*
 * Holds named integer constants as compile-time literals; javac inlines such static final values
 * into any class that reads them, so callers must be recompiled to see a change.
 */
package com.obralix.lib;

public final class StringIds {
    public static final int title_fb_mail3 = 2131820931;
    public static final int rate_dislike3 = 2131820890;
    public static final int no_email_client_toast3 = 2131820867;
    public static final int dialog_rate_title3 = 2131820653;
    public static final int dialog_rate_fivestar3 = 2131820651;
    public static final int dialog_rate_nothanks3 = 2131820652;
    public static final int dialog_rate_dislike3 = 2131820650;

    public static final int common_give_5_start_prompt3 = 2131820620;
}
