/*
 * Checks under Robolectric that applyLocale puts a saved language into both the app resources and
 * the JVM default locale. It covers a resource-qualifier code like zh-rTW and a plain region code
 * like pt-BR. It also checks that setLocale returns a context whose resources use the given
 * language.
 */
package com.obralix.lib;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {

    @Test
    public void storedLanguageIsAppliedToTheContext() {
        Application app = RuntimeEnvironment.getApplication();

        // The "-r" qualifier form is expected to resolve to zh_TW, the same value as
        // Locale.TRADITIONAL_CHINESE.
        LocaleHelper.saveLanguage(app, "zh-rTW");
        LocaleHelper.applyLocale(app);
        assertEquals(Locale.TRADITIONAL_CHINESE, LocaleHelper.getLocale(app.getResources()));
        assertEquals(Locale.TRADITIONAL_CHINESE, Locale.getDefault());

        LocaleHelper.saveLanguage(app, "pt-BR");
        LocaleHelper.applyLocale(app);
        assertEquals(new Locale("pt", "BR"), LocaleHelper.getLocale(app.getResources()));

        Context german = LocaleHelper.setLocale(app, "de");
        assertEquals("de", LocaleHelper.getLocale(german.getResources()).getLanguage());
    }
}
