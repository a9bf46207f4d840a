package com.obralix.recorder.util.language;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obralix.lib.LocaleHelper;
import com.obralix.recorder.app.AppManager;
import com.obralix.recorder.service.MyService;
import com.obralix.screen.recorder.R;

import java.util.Arrays;
import java.util.Locale;

/**
 * The language picker of the Settings tab. A pick is stored for LocaleHelper, applied, told to the
 * recorder service (its notification texts) and the screens are restarted in the new language.
 */
public class LanguageDialog extends Dialog {

    public interface OnLanguageChangedListener {
        void onLanguageChanged(String language);
    }

    // the device language, then the languages whose texts res/ ships
    private static final String[] LANGUAGES = {"auto", "en", "de"};

    private final OnLanguageChangedListener listener;
    // the dialog's own context wraps the given one in a theme, so the screen to recreate is kept here
    private final Context owner;

    public LanguageDialog(Context context, OnLanguageChangedListener listener) {
        super(context);
        this.listener = listener;
        this.owner = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.lbl_language);
        String[] names = new String[LANGUAGES.length];
        for (int i = 0; i < LANGUAGES.length; i++) {
            names[i] = displayName(LANGUAGES[i]);
        }
        ListView listView = new ListView(getContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, names));
        listView.setItemChecked(Math.max(0, Arrays.asList(LANGUAGES).indexOf(LocaleHelper.getLanguage(getContext()))), true);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            onLanguagePicked(LANGUAGES[position]);
        });
        setContentView(listView);
    }

    private String displayName(String language) {
        if (language.equals("auto")) {
            return getContext().getString(R.string.lbl_language_auto);
        }
        String[] parts = language.replace("-r", "-").split("-");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        return locale.getDisplayName(locale);
    }

    private void onLanguagePicked(String language) {
        Context context = getContext();
        if (language.equals(LocaleHelper.getLanguage(context))) {
            return;
        }
        LocaleHelper.saveLanguage(context, language);
        LocaleHelper.applyLocale(context.getApplicationContext());
        context.startService(new Intent(context, MyService.class)
                .setAction("com.obralix.screen.recorder.language_changed"));
        if (listener != null) {
            listener.onLanguageChanged(language);
        }
        // The next BaseActivity.onResume sees the flag and restarts the screens from Splash.
        AppManager.getInstance().setRunning(true);
        if (owner instanceof Activity) {
            ((Activity) owner).recreate();
        }
    }
}
