/*
 * Lets the user pick a script from the app's script folder and hands its name back to the caller
 * as the activity result. onCreate fills the files list through getSdCardLayouts, wraps it in a
 * FileListAdapter, and builds a filter field above a ListView in code. Typing narrows the adapter
 * through its Filter. A tap records the name in a RecentFileList before finishing with RESULT_OK,
 * so the next listing puts that name first. A long press goes through confirmDelete, which removes
 * the file from disk, from the adapter, from files and from the recent list.
 */
package de.elronex.v8test;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.elronex.v8test.adapter.FileListAdapter;
import de.elronex.v8test.helper.RecentFileList;
import de.elronex.v8test.helper.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the scripts, recent ones first. A tap returns the file name as "JS_FILE_SELECT", a long
 * press deletes the file after asking.
 */
public class JsFileListActivity extends BaseActivity {
	private static final int MAX_RECENT_FILES = 10;

	private final List<String> files = new ArrayList<String>();
	private FileListAdapter adapter;
	private RecentFileList recentFileList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built with the same limit that getSdCardLayouts uses for its own RecentFileList.
		recentFileList = new RecentFileList(this, MAX_RECENT_FILES);
		getSdCardLayouts(this, files);
		adapter = new FileListAdapter(this, files);

		EditText filter = new EditText(this);
		filter.setHint("Filter");
		filter.setSingleLine();
		filter.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				adapter.getFilter().filter(s);
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		ListView listView = new ListView(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is read from the adapter rather than from files, so after filtering the
				// position refers to the filtered rows.
				String file = (String) adapter.getItem(position);
				recentFileList.add(file);
				// The caller reads the chosen name from the "JS_FILE_SELECT" extra.
				setResult(RESULT_OK, new Intent().putExtra("JS_FILE_SELECT", file));
				finish();
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				confirmDelete((String) adapter.getItem(position));
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(filter);
		// Height 0 with weight 1 lets the list take all the space left below the filter field.
		layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
	}

	private void confirmDelete(final String file) {
		new AlertDialog.Builder(this)
				.setMessage("Delete " + file + "?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new File(Util.getScriptStoragePath(JsFileListActivity.this), file).delete();
						adapter.removeFromList(file);
						// After a filter ran, the adapter removes only from its filtered list.
						files.remove(file);
						recentFileList.remove(file);
						adapter.notifyDataSetChanged();
					}
				})
				.setNegativeButton("No", null)
				.show();
	}

	/**
	 * Adds the names of the scripts folder's .js files to list: recent ones that still exist
	 * first, in recent order, then the others sorted by name.
	 */
	public static void getSdCardLayouts(Context context, List<String> list) {
		List<String> others = new ArrayList<String>();
		for (File file : new File(Util.getScriptStoragePath(context)).listFiles()) {
			if (file.isFile() && file.getName().matches(Util.SCRIPT_EXTENSION_REGEXP)) {
				others.add(file.getName());
			}
		}
		// The names are sorted before the recent pass, so the ones left over after the removals
		// stay in name order.
		Collections.sort(others);
		for (String recent : new RecentFileList(context, MAX_RECENT_FILES).getRecentList()) {
			// remove returns false for a recent name whose file is gone, so stale entries are
			// skipped and no name is listed twice. Example: recent [b.js, x.js] with files [a.js,
			// b.js] gives b.js, then a.js.
			if (others.remove(recent)) {
				list.add(recent);
			}
		}
		list.addAll(others);
	}
}
