/*
 * Builds display names for a fixed table of locale codes and shows them in a single-choice list. A
 * tap stores the chosen code and relaunches the task at the gallery. The code LocaleUtils reports
 * as current decides which row starts checked, and tapping that row again does nothing.
 */
package com.calnefen.rydrawing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.locale.LocaleCodes;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.LocaleUtils;

import java.util.Locale;

/**
 * Lists the app languages, each under its own name, with the current one checked. Picking
 * another one stores it through LocaleUtils and restarts the app at GalleryActivity, as a skin
 * change does.
 */
public class AppLanguageActivity extends BaseActivity {

    /**
     * List positions match indices in this table, so the click handler reads the code back by
     * position.
     */
    private static final String[] LOCALE_CODES = {
            LocaleCodes.localeEnUs, LocaleCodes.localeEnGb, LocaleCodes.localeZhHk,
            LocaleCodes.localeDeDe, LocaleCodes.localeFrFr, LocaleCodes.localeEsEs,
            LocaleCodes.localeItIt, LocaleCodes.localeNlNl, LocaleCodes.localeDaDk,
            LocaleCodes.localeFiFi, LocaleCodes.localeSvSe, LocaleCodes.localeNbNo,
            LocaleCodes.localeJaJp};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_app_language);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String[] names = new String[LOCALE_CODES.length];
        String current = LocaleUtils.getLocaleCode();
        // Stays -1 when the stored code matches no entry, and then no row is checked.
        int checked = -1;
        for (int i = 0; i < LOCALE_CODES.length; i++) {
            // Splits the code on the locale separator into a language and, if present, a country.
            // A code without the separator gives one part, so the country is empty.
            String[] parts = LOCALE_CODES[i].split(LocaleCodes.localeSeparator);
            Locale locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
            // Passing the locale itself to getDisplayName shows each language in its own tongue
            // rather than in the device language.
            names[i] = locale.getDisplayName(locale);
            if (LOCALE_CODES[i].equals(current)) {
                checked = i;
            }
        }
        final ListView listView = findViewById(R.id.lv_languages);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_single_choice, names));
        if (checked >= 0) {
            listView.setItemChecked(checked, true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String code = LOCALE_CODES[position];
                // Tapping the already active language returns early, so nothing is stored and the
                // app does not restart.
                if (code.equals(LocaleUtils.getLocaleCode())) {
                    return;
                }
                LocaleUtils.setLocale(code, true);
                Intent intent = new Intent(AppLanguageActivity.this, GalleryActivity.class);
                // NEW_TASK together with CLEAR_TASK drops every activity in the task. Every screen
                // is then rebuilt under the new language, with the gallery as the only one left.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
