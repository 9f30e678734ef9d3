/*
 * Lets the user pick one language from the codes in the langList extra, then finishes with
 * RESULT_OK and returns the chosen code as the language extra. Each code becomes a LanguageEntry
 * named by its locale's capitalized display language. The entry that matches the incoming language
 * extra is scrolled into view.
 */
package ru.oblerex.asteriumapp.languagepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.oblerex.asteriumapp.BaseActivity;
import ru.oblerex.asteriumapp.fresh.R;
import ru.oblerex.dialog.Utils;

public class LanguagePickerActivity extends BaseActivity {

	private List<LanguageEntry> languageEntries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language_picker);
        setToolbar((Toolbar)findViewById(R.id.toolbar));

		// The langList extra must be present, because the loop below iterates over it with no null
		// check.
		final String[] langList = getIntent().getStringArrayExtra("langList");
		String language = getIntent().getStringExtra("language");
        Integer selectedPosition = null;

		languageEntries = new ArrayList<LanguageEntry>();

        for (String code : langList) {

			Locale locale;

			// A plain new Locale("zh_CN") would treat the whole string as a language code, while
			// this constant carries language zh with country CN.
			if ("zh_CN".equals(code)) {
				locale = Locale.SIMPLIFIED_CHINESE;
			} else {
				locale = new Locale(code);
			}

			String name = locale.getDisplayLanguage();

			languageEntries.add(new LanguageEntry(Utils.capitalize(name), code));

			if (language != null && language.equals(code)) {
				// Holds the index of the entry just added. If a code repeats, the last match wins;
				// null means no code matched.
				selectedPosition = languageEntries.size() - 1;
			}
        }

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new LanguageListAdapter(this, languageEntries, selectedPosition));

        if (selectedPosition != null) {
            listView.setSelection( selectedPosition );
        }

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions line up with languageEntries because the adapter was given this same
				// list in the same order.
				LanguageEntry entry = languageEntries.get( position );
				Intent data = new Intent();
				data.putExtra("language", entry.code);
				setResult( Activity.RESULT_OK, data );
				finish();
			}
		});
	}
}
