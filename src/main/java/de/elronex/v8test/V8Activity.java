/*
 * An Android activity that edits JavaScript and runs it through native methods from the
 * "v8android" library. The editor text, with any files named by its first line in front, becomes
 * javaScriptCode and runs on a background thread. Its result and its log, error and info messages
 * are posted back into the result field through runOnUiThread. EditorSaveHelper saves the editor
 * state when the app goes to the background and restores it when it returns, and the last file
 * name is kept in shared preferences under "lastJsFile". isScripRunning makes the run button start
 * a script or stop it. All MQTT work goes through one mqttPublisher field that is created on
 * demand.
 */
package de.elronex.v8test;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

import de.elronex.v8test.helper.CopyUtil;
import de.elronex.v8test.helper.EditorSaveHelper;
import de.elronex.v8test.helper.EditorState;
import de.elronex.v8test.helper.ExampleMenuHelper;
import de.elronex.v8test.helper.FcmPublisher;
import de.elronex.v8test.helper.HttpHelper;
import de.elronex.v8test.helper.ILogMessageCallback;
import de.elronex.v8test.helper.IMqttConnectionCallback;
import de.elronex.v8test.helper.IMqttMessageCallback;
import de.elronex.v8test.helper.IOUtils;
import de.elronex.v8test.helper.JsFileHelper;
import de.elronex.v8test.helper.JsFileReader;
import de.elronex.v8test.helper.LineFinder;
import de.elronex.v8test.helper.MQTTPublisher;
import de.elronex.v8test.helper.PrettifyHighlighter;
import de.elronex.v8test.helper.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import prettify.PrettifyParser;

import syntaxhighlight.ParseResult;
import syntaxhighlight.Parser;

public class V8Activity extends BaseActivity
	implements ILogMessageCallback {

	/**
	 * Name offered in the save dialog and used for state saving; clearAction puts it back to this
	 * value.
	 */
	private String jsFileName = ".js";
	/**
	 * Code last handed to the engine, or the assembled text from the last readJsFile; the
	 * "javascript" menu entry shows it in the result field.
	 */
	private String javaScriptCode;
	private static final String VERSION_KEY = "version_number";
	// show current execution time of script
	private boolean profileTime;

	public MyEditText etJavaScript;
	public EditText etResult;

	public ImageButton btnRun;
	public ImageButton btnSave;
	public ImageButton btnOpen;
	public ImageButton btnClear;
	public ImageButton btnUp;
	public ImageButton btnDown;

	private static final int JS_FILE_SELECT = 0;

	private static final int ID_SHOW_JS_SCRIPT = 1;
	private static final int ID_CLEAR_RESULT = 2;
	private static final int ID_ABOUT = 3;
	private static final int ID_PROFILETIME = 4;
	private static final int ID_PREFERENCES = 5;
	private static final int ID_VERSION = 6;
	private static final int ID_SEARCH = 7;
	private static final int ID_COPY_TO_CLIPBOARD = 8;
	private static final int ID_GITHUB_SAMPLES = 9;


	/**
	 * Holds the result-pane state for the double-tap toggle. It starts false, so the first double
	 * tap takes the branch that sets the editor to half height and shows the result, and sets it
	 * true.
	 */
	private int pasteCount = 0;
	private boolean visible;
	/**
	 * Set by startHourglass on the UI thread and cleared by stopHourglass, so a second click on
	 * Run while a script runs stops it.
	 */
	private boolean isScripRunning = false;
	/**
	 * Records which included file covers which range of lines in the assembled script, so an
	 * engine error line can be turned into a file name and a line inside that file.
	 */
	private LineFinder lineFinder;

	// syntax highlighting

	private final Parser parser = new PrettifyParser();

	/**
	 * Created while the activity is constructed on the UI thread, so delayed highlighting runs
	 * there and may touch the editor's spans.
	 */
	private final Handler timeoutHandler = new Handler();
	/**
	 * Stays null when syntax highlighting is off in the preferences; the watcher that posts it is
	 * then never installed.
	 */
	private Runnable syntaxHighlightRunnable=null;
	/**
	 * A null watcher means highlighting is off, and onActivityResult uses that to decide whether
	 * to detach, rehighlight and reattach.
	 */
	private MyTextwatcher myTextWatcher = null;

	// scripts and examples
	private EditorSaveHelper editorSaveHelper = null;
	/**
	 * Kept in a field because SharedPreferences does not hold a strong reference to its listeners;
	 * a local would be collected and stop receiving changes.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

	// MQTT Client
	private MQTTPublisher mqttPublisher = null;

	// Example menu
	private ExampleMenuHelper exampleMenuHelper = new ExampleMenuHelper();
	static {
		// Loaded in the static initializer, so the native methods below are bound before any
		// instance can call them.
		System.loadLibrary("v8android");
	}

	/**
	 * Builds the UI, applies the preferences and reopens the last file. The order matters:
	 * editorSaveHelper and lineFinder must exist before readJsFile uses them, and the text watcher
	 * is attached only after the first load, so the loaded script is not marked as changed.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// include Progressbar in title Bar
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The requestWindowFeature call above must come before setContentView; the platform
		// refuses window features once content is set.
		setContentView(R.layout.main);

		etResult = findViewById(R.id.etResult);
		etJavaScript = findViewById(R.id.etJavaScript);
		// Long lines scroll sideways instead of wrapping, which keeps code lines intact.
		etJavaScript.setHorizontallyScrolling(true);

		btnRun = findViewById(R.id.btnRun);
		btnSave = findViewById(R.id.btnSave);
		btnOpen = findViewById(R.id.btnOpen);
		btnClear = findViewById(R.id.btnClear);
		btnUp = findViewById(R.id.btnUp);
		btnDown = findViewById(R.id.btnDown);

		editorSaveHelper = new EditorSaveHelper(this);
		// expand standard examples if necessary
		exampleMenuHelper.expandSamples(this, ExampleMenuHelper.EXPANDEDSAMPLES);
		exampleMenuHelper.expandSamples(this, ExampleMenuHelper.FXEXPANDEDSAMPLES3);
		// Three sample sets are expanded on every start; the helper decides whether anything needs
		// doing.
		exampleMenuHelper.expandSamples(this, ExampleMenuHelper.V8WASM1);
		// read preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// set font-size of editor and result
		int editor_fontsize_Pref = Integer.parseInt(prefs.getString("editor_size",  "12"));
		// Font sizes are stored as strings, so a non-numeric value makes parseInt throw during
		// startup.
		int result_fontsize_Pref = Integer.parseInt(prefs.getString("result_size",  "12"));
		boolean syntaxHighlight = prefs.getBoolean("syntax_highlight", true);
		boolean highlightLine = prefs.getBoolean("highlight_current_line", true);
		boolean showCursor = prefs.getBoolean("show_cursor", false);
		boolean scriptsCopyDone = prefs.getBoolean("script_copy_done", false);

		// register listener for preference changes
		prefListener = new OnSharedPreferenceChangeListener(){
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
												  String key) {
				// Only the two font-size keys are applied live. Other keys such as
				// syntax_highlight or show_cursor take effect on the next onCreate.
				if ("editor_size".equals(key) || "result_size".equals(key)) {
					int editor_fontsize_Pref = Integer.parseInt(sharedPreferences.getString("editor_size",  "12"));
					int result_fontsize_Pref = Integer.parseInt(sharedPreferences.getString("result_size",  "12"));
					etJavaScript.setTextSize(editor_fontsize_Pref);
					etResult.setTextSize(result_fontsize_Pref);
				}
			}
		};
		prefs.registerOnSharedPreferenceChangeListener(prefListener);

		etJavaScript.setTextSize(editor_fontsize_Pref);
		etResult.setTextSize(result_fontsize_Pref);

		// The up and down buttons are only made visible here; without show_cursor they keep the
		// visibility the layout gives them.
		if (showCursor) {
			btnUp.setVisibility(View.VISIBLE);
			btnDown.setVisibility(View.VISIBLE);
		}

		this.lineFinder = new LineFinder();

		// The editor starts at half the screen height in pixels, for example 960 on a
		// 1920-pixel-high display. The double-tap handler uses the same split when it restores the
		// result pane.
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		etJavaScript.getLayoutParams().height = screenHeight / 2;

		final GestureDetector gestureDetector = new GestureDetector(new SimpleOnGestureListener() {
			public boolean onDoubleTap(MotionEvent e) {
				Display defaultDisplay = getWindowManager().getDefaultDisplay();
				int screenHeight = defaultDisplay.getHeight();
				if ( visible ) {
					etResult.setVisibility( View.GONE );
					etJavaScript.getLayoutParams().height = LayoutParams.FILL_PARENT;
				} else {
					etJavaScript.getLayoutParams().height = screenHeight / 2;
					etResult.setVisibility( View.VISIBLE );
				}
				visible = ! visible;
				return true;
			}
		});

		// Returning the detector's own result lets touches it does not consume reach the EditText,
		// so cursor placement and typing still work.
		etJavaScript.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}});

		// Runs before the rating prompt so its result can suppress that prompt on the launch that
		// shows the what's-new dialog.
		boolean versionUpdate = checkAndSetVersionNumber(prefs);
		// Copy scripts from the legacy location into app storage
		if (Util.checkLegacyScriptDirExists() && scriptsCopyDone == false) {
			// The copy runs here only if permission is already held. The same request code is
			// handled in onRequestPermissionsResult, which copies once the user grants access.
			if(Util.checkPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) == true) {
				CopyUtil.copyDirectory(this, this, new File(Util.getLegacyScriptStoragePath()),
						new File(Util.getScriptStoragePath(this)));
			}
		}
		// An empty stored name means no file to reopen; clearAction stores the empty string for
		// exactly that case.
		String script = prefs.getString("lastJsFile", "");
		if (script.length() > 0)
			readJsFile( script );
		// install Syntax hightlighter if requested
		if (syntaxHighlight) {
			// The first highlight runs synchronously for the text just loaded; later edits go
			// through the watcher's delayed runnable.
			doSyntaxWork();
			myTextWatcher = new MyTextwatcher();
			etJavaScript.addTextChangedListener(myTextWatcher);
			this.syntaxHighlightRunnable = new Runnable() {
				@Override
				public void run() {
					doSyntaxWork();
				}
			};

		}
		etJavaScript.setEnableHighlightCurrentLine( highlightLine ) ;
		// set scripts and data path for native part of app
		setStoagePath(getExternalFilesDir(null).getAbsolutePath(),
					  getExternalCacheDir().getAbsolutePath());
		// Installs a process-wide cookie store, so java.net HTTP connections share cookies across
		// requests.
		CookieHandler.setDefault(new CookieManager());
		// The rating prompt is skipped on a launch after an update, so it does not stack on the
		// what's-new dialog.
		if (versionUpdate == false)
			AppRater.app_launched(this);
	}

	private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;

	@Override
	public void
	onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Copies the legacy scripts only when the first result is a grant; a cancelled request
			// arrives with empty arrays and does nothing.
			case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, copy the legacy scripts
					Toast.makeText(this, "Permission is granted", Toast.LENGTH_SHORT).show();
					CopyUtil.copyDirectory(this, this, new File(Util.getLegacyScriptStoragePath()),
							new File(Util.getScriptStoragePath(this)));
				}

			}
		}
	}
	// check that version applicapable has changed, e.g. app update
	// then show whats new dialog
	private boolean checkAndSetVersionNumber(SharedPreferences prefs) {
		// Compares the installed versionCode with the one stored last time. On a first install the
		// stored value defaults to 0, so any positive code counts as a change and the dialog
		// appears. If the package lookup fails, the current value stays 0, and it never exceeds
		// the stored one.
		boolean versionChanged = false;
		int referenceVersionNumber = prefs.getInt(VERSION_KEY, 0);
		int currentVersionNumber = 0;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			currentVersionNumber = pInfo.versionCode;

		} catch (Exception e) {
		}
		if (currentVersionNumber > referenceVersionNumber) {
			// New version has been installed
			showWhatsNewDialog();
			// update the shared preference for the next start
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(VERSION_KEY, currentVersionNumber);
			// commit writes synchronously, so the new version is stored before onCreate continues.
			editor.commit();
			versionChanged = true;
		}
		return versionChanged;
	}

	private void showWhatsNewDialog() {
		LayoutInflater li = LayoutInflater.from(this);
		// A null parent is passed because the view is handed to the dialog builder, not attached
		// to a layout here.
		View promptsView = li.inflate(R.layout.dialog_whatsnew, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this);
		alertDialogBuilder.setView(promptsView)
				.setTitle("Whats New")
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								dialog.dismiss();
							}
						});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}


	protected void onStop() {
		super.onStop();
		// Saving depends on the base class's wentToBackground check, not on every onStop.
		if (super.wentToBackground()) {
			// save current script
			editorSaveHelper.saveEditorState(jsFileName, etJavaScript.getText().toString());
		}
	}
	@Override
	public void onBackPressed() {
		// Stops a running script in the native engine before the activity is left.
		stopIfRunning();
		super.onBackPressed();
	}
	protected void onStart() {
		super.onStart();
		// The restored title is set before the marker so setFileChangedMarker starts from a title
		// without a star. Empty content is skipped so it does not wipe text that onCreate already
		// loaded.
		if (super.cameToForeGround()) {
			EditorState editorState = editorSaveHelper.restoreEditorState();

			setEditorTitle(editorState.getFileName());
			jsFileName = editorState.getFileName();
			if (editorState.getContent().length() > 0)
				etJavaScript.setText(editorState.getContent());
			// show changed marker and keep the restored flag, not the one the setText above set
			setFileChangedMarker(editorState.isChanged());
			editorSaveHelper.setEditorChanged(editorState.isChanged());
		}
	}

	/**
	 * Colors the editor text with spans from the prettify parser, and swallows any exception. Text
	 * of up to 2000 characters is parsed whole with offset 0. Longer text parses only a slice
	 * picked by counting newlines against the layout's line range for the scrolled area. For
	 * example, a 1500-character script is parsed whole and every span lands at the offset the
	 * parser reports.
	 */
	public void doSyntaxWork() {
		try {
			// only do syntax highlight if script is small or for the visible area
			// check string length if it is not more than 2000
			// try to do syntax highlight of visible area
			String viewport = null;
			int startPosition =0;
			int editorLength = etJavaScript.getText().length();
			// startPosition is still 0 here, so the cutoff is 2000 characters.
			if (editorLength <= 2000 + startPosition) {
				viewport = etJavaScript.getText().toString();
			} else {
				// try to find the right line
				int height = etJavaScript.getHeight();
				int scroll_y = etJavaScript.getScrollY();
				Layout layout = etJavaScript.getLayout();
				if (layout != null) {
					int startLine = layout.getLineForVertical(scroll_y);
					int endLine = layout.getLineForVertical(scroll_y + height);
					int count = 1;
					int i = 0;
					// count starts at 1 and rises at each newline. When it equals startLine,
					// startPosition becomes the index of that newline; when it reaches endLine the
					// loop stops with i at that newline, which ends the slice.
					for (i = 0; i < etJavaScript.getText().length(); i++) {
						if (etJavaScript.getEditableText().charAt(i) == '\n') {
							count++;
							if (count == startLine) {
								startPosition = i;
							} else if (count == endLine) {
								break;
							}

						}
					}
					// end line not reached
					if (i >= etJavaScript.getText().length()) {
						// If the loop ran past the text, i is set to 0, and the next check returns
						// without touching the existing spans.
						i = 0;
					}
					if (i == 0) {
						return;
					}
					viewport = etJavaScript.getText().toString().substring(startPosition, i);
				}
			}

			if (viewport == null)
				return;

			// All old color spans in the whole text are removed first, so repeated runs do not
			// stack colors on top of each other.
			ForegroundColorSpan spans[] = etJavaScript.getText().getSpans(0,
					etJavaScript.getText().length(),
					ForegroundColorSpan.class);

			for (int i = 0; i < spans.length; i++) {
				etJavaScript.getText().removeSpan(spans[i]);
			}

			for (ParseResult result : parser.parse("js", viewport)) {
				// Only the first style key of each token picks its color.
				String styleKey = result.getStyleKeys().get(0);

				// Parser offsets are relative to the slice, so startPosition moves each span back
				// to its place in the full text.
				etJavaScript.getEditableText().setSpan(
						new ForegroundColorSpan(PrettifyHighlighter.getColor(styleKey)),
						result.getOffset()+startPosition,
						result.getOffset() + startPosition + result.getLength(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
				);
			}
		} catch(Exception e) {
		}
	}
	/**
	 * Span changes must happen on the UI thread, so callers on other threads use this method to
	 * post the work there.
	 */
	public void doSyntaxWorkAsync() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					doSyntaxWork();
				} 
				catch( Exception e) {}	
			}}
		);
	};
	/**
	 * The numbers after each id set the order of the entries; the example scripts go in a submenu
	 * that the helper fills.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.FIRST, ID_SHOW_JS_SCRIPT, 1, getString(R.string.javascript));
		menu.add(Menu.FIRST, ID_CLEAR_RESULT, 2, getString(R.string.clear_result));
		menu.add(Menu.FIRST, ID_ABOUT, 3, getString(R.string.about));
		menu.add(Menu.FIRST, ID_PROFILETIME, 4, getString(R.string.execution_time));
		menu.add(Menu.FIRST, ID_PREFERENCES, 5, getString(R.string.preferences));
		menu.add(Menu.FIRST, ID_SEARCH, 6, getString(R.string.search));
		menu.add(Menu.FIRST, ID_COPY_TO_CLIPBOARD, 7, getString(R.string.copy_to_clipboard));
		menu.add(Menu.FIRST, ID_GITHUB_SAMPLES, 8, getString(R.string.open_github_samples));
		SubMenu submenu = menu.addSubMenu(R.string.script_examples);
		exampleMenuHelper.addExampleSubmenu(submenu);
		return true;
	}

	/**
	 * Example entries are recognized by their group id before the switch, so their item ids never
	 * clash with the ID_ constants. The method calls super and then returns false.
	 */
	public boolean onOptionsItemSelected(MenuItem item){

		// group of the example submenu entries
		if (item.getGroupId() == ExampleMenuHelper.EXAMPLE_GROUP_ID)
		{
			insertSample( item.getItemId());
		}
		else
		{
			switch(item.getItemId())
			{
				case ID_SHOW_JS_SCRIPT:
					etResult.setText(javaScriptCode);
					break;
				case ID_CLEAR_RESULT:
					etResult.setText("");
					// The mapping is cleared together with the output, so a later error cannot be
					// matched against a script that is gone.
					lineFinder.clear();
					break;
				case ID_ABOUT:
					Intent startAboutScreen = new Intent(V8Activity.this, AboutScreen.class);
					startActivity(startAboutScreen);
					break;
				case ID_PROFILETIME:
					// Toggles whether runScriptFunction shows the run time as a toast.
					profileTime = profileTime?false:true;
					break;
				case ID_PREFERENCES:
					Intent startPreferencesScreen = new Intent(V8Activity.this, V8PreferencesActivity.class);
					startActivity(startPreferencesScreen);
					break;
				case ID_VERSION:
					Toast.makeText(this, "V8 version: " + getVersion(), Toast.LENGTH_LONG).show();
					break;
				case ID_SEARCH:
					openSearchDialog();
					break;
				case ID_COPY_TO_CLIPBOARD:
					IOUtils.setClipboard(this, etResult.getText().toString());
					break;
				case ID_GITHUB_SAMPLES:
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("https://github.com/example-user/v8test-samples"));
					startActivity(i);
					break;
				default:
					break;
			}
		}

		super.onOptionsItemSelected(item);
		return false;
	}

	/**
	 * id is the string resource of the chosen example. The confirmation dialog appears only when
	 * the helper reports unsaved changes.
	 */
	private void insertSample(final int id)
	{
		OnClickListener okClickListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes and No share this listener, and only Yes replaces the editor text.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					clearAction();
					// clearAction resets the changed flag first; with highlighting on, this
					// setText fires the watcher, so the inserted sample counts as unsaved.
					etJavaScript.setText( Util.getStringResource(id, V8Activity.this));
				}
			}
		};

		if (editorSaveHelper.isEditorChanged()) {
			new AlertDialog.Builder(this)
					.setMessage("Script not saved. Proceed anyway?")
					.setPositiveButton("Yes", okClickListener)
					.setNegativeButton("No", okClickListener)
					.show();
		} else {
			clearAction();
			etJavaScript.setText( Util.getStringResource(id, V8Activity.this) );
		}
	}

	/**
	 * Resets the editor to an unnamed, unchanged script. Clearing the text can fire the watcher
	 * and add a star, so the title is reset after that call, and the changed flag is cleared last.
	 * The empty stored name means the next start reopens nothing.
	 */
	private void clearAction()
	{
		etJavaScript.setText("");
		etResult.setText("");
		saveJsFileToPrefs("");
		setEditorTitle(null);
		jsFileName = ".js";
		mqttUnsubscribe();
		editorSaveHelper.setEditorChanged(false);

	}
	public void onButtonClick(View v)
	{
		switch (v.getId()) {
			case R.id.btnRun:
				// Starts a script, or stops it if one is running; executeJS decides.
				executeJS();
				break;
			case R.id.btnSave:
				saveToFile();
				break;
			case R.id.btnOpen:
				Intent startJsFileList = new Intent(V8Activity.this, JsFileListActivity.class);
				// The chosen file comes back in onActivityResult under the JS_FILE_SELECT request
				// code.
				startActivityForResult(startJsFileList, JS_FILE_SELECT);
				break;

			case R.id.btnClear:
				clearAction();
				break;

			case R.id.btnUp:
				etJavaScript.setSelection(0);
				break;

			case R.id.btnDown:
				// Guarded so an empty editor gets no selection change.
				if (etJavaScript.getText().length() > 0) {
					etJavaScript.setSelection(etJavaScript.getText().length());
				}
				break;
			case R.id.btnPreferences:
				Intent startPreferencesScreen = new Intent(V8Activity.this, V8PreferencesActivity.class);
				startActivity(startPreferencesScreen);
				break;


		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick carrying a file name is loaded. The watcher is detached during
		// the load so the new text neither sets the changed marker nor schedules a delayed
		// highlight; one immediate highlight runs before it is reattached.
		if (requestCode == JS_FILE_SELECT && data != null && resultCode == RESULT_OK) {
			String file = data.getStringExtra("JS_FILE_SELECT");
			if (file != null) {

				if (myTextWatcher != null)
					etJavaScript.removeTextChangedListener(myTextWatcher);
				readJsFile(file);
				if (myTextWatcher != null) {
					doSyntaxWork();
					etJavaScript.addTextChangedListener(myTextWatcher);
				}
				// Stored so the next onCreate reopens this file.
				saveJsFileToPrefs(file);
			}
		}
	}
	private void saveJsFileToPrefs(String file) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit =  prefs.edit();
		edit.putString("lastJsFile", file );
		edit.commit();
	}

	/**
	 * Loads a script file together with its includes. Subscriptions of the previous script are
	 * dropped and the line mapping is cleared before JsFileReader refills it. If reading fails,
	 * the name, title and text stay as they were, but the changed flag is still cleared.
	 */
	private void readJsFile(String file)
	{
		mqttUnsubscribe();
		StringBuilder returnCode = new StringBuilder();
		lineFinder.clear();

		String script = JsFileReader.readFile(this, file, returnCode, lineFinder);
		if ( script != null ) {
			jsFileName = file;
			javaScriptCode = returnCode.toString();
			etJavaScript.setText(script);
			// A non-empty script puts the cursor at its end.
			if (script.length() > 0)
				etJavaScript.setSelection(etJavaScript.getText().length());
			setEditorTitle(file);
		}
		editorSaveHelper.setEditorChanged(false);
	}
	/**
	 * A null name gives the bare app name; otherwise the title reads as the app name followed by
	 * the name in parentheses, such as "App (a.js)".
	 */
	private void setEditorTitle(String fileName) {
		if (fileName == null)
			setTitle(getString(R.string.app_name));
		else {
			setTitle(getString(R.string.app_name) +" (" + fileName + ")");
		}
	}
	/**
	 * Keeps at most one trailing star on the title. For example, "App (a.js)" with true becomes
	 * "App (a.js)*", and false removes that last character again. The four branches cover every
	 * pairing of the wish and the current state.
	 */
	private void setFileChangedMarker(boolean value) {
		String title = getTitle().toString();
		boolean hasStar =  title.endsWith("*");
		if (value == true && hasStar == true) {
			return;
		} else if (value ==false && hasStar == false) {
			return;
		} else if (value == true && hasStar == false) {
			title = title.concat("*");
			setTitle(title);
			return;
		} else if (value == false && hasStar == true) {
			// remove last character
			title= title.substring(0, title.length() -1);
			setTitle(title);
			return;
		}
	}
	/**
	 * Asks for a file name, filled in with the current name. Nothing happens with an empty editor,
	 * because the dialog is only built and shown when there is text.
	 */
	private void saveToFile() {
		LayoutInflater li = LayoutInflater.from(V8Activity.this);
		View promptsView = li.inflate(R.layout.filename, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				V8Activity.this);

		alertDialogBuilder.setView(promptsView);

		final EditText userInput = promptsView.findViewById(R.id.edFilename);
		userInput.setText(jsFileName);

		// set dialog message'
		if (etJavaScript.getText().length() > 0) {

			alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
													int id) {
									// get user input and store the script under that name
									String filename = userInput.getText().toString();
									// The typed name is used as given, relative to the script
									// folder.
									storeFileToDisk(filename, false);
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.cancel();
								}
							});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
		}

	}

	private void openSearchDialog() {
		LayoutInflater li = LayoutInflater.from(V8Activity.this);
		View promptsView = li.inflate(R.layout.search, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				V8Activity.this);

		alertDialogBuilder.setView(promptsView);

		final EditText userInput = promptsView.findViewById(R.id.edSearch);
		final CheckBox cbMatchCase = promptsView.findViewById(R.id.cbMatchCase);


		// set dialog message

		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
												int id) {
								// Input and checkbox are read on the UI thread before the worker
								// starts, and the result field is cleared so matches appear alone.
								final String what = userInput.getText().toString();
								final boolean matchCase = cbMatchCase.isChecked();
								etResult.setText("");
								Thread threadSearchInFiles = new Thread() {
									public void  run() {
										searchInFiles(what, matchCase);
									}
								};
								// The spinner is turned on here and turned off by searchInFiles
								// once it has checked every file.
								setProgressBarIndeterminateVisibility(true);
								threadSearchInFiles.start();

							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int id) {
								dialog.cancel();
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();


	}
	/**
	 * Runs on a worker thread and scans every listed script line by line. Each match goes through
	 * printSearchResult, which posts it to the UI thread. A file's header is printed only before
	 * its first match. Line numbers start at 0, so a match in the first line shows as "#0".
	 * Without match case, both sides are lowercased.
	 */
	private void searchInFiles(String what, boolean matchCase) {
		List<String> list = new ArrayList<String>();
		JsFileListActivity.getSdCardLayouts( V8Activity.this, list);
		for(String filename : list) {
			// The file name from the list is appended directly to the storage path string, and
			// files that do not exist are skipped.
			File file = new File(Util.getScriptStoragePath(this) + filename);
			if (!file.exists())
				continue;
			try {
				Scanner scanner = new Scanner(file);
				boolean first = true;
				int lineCount =0;
				while(scanner.hasNextLine()){
					String line = scanner.nextLine();
					if ((matchCase == false && line.toLowerCase().contains(what.toLowerCase())) ||
							(matchCase == true && line.contains(what))) {
						if (first) {
							printSearchResult("-------- "+ filename + " --------", true);
							first = false;
						}
						printSearchResult("#" + lineCount + " " +line, false);
					}
					lineCount++;
				}
				scanner.close();
			} catch (FileNotFoundException e) {
				// do nothing
			}

		}

		V8Activity.this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					V8Activity.this.setProgressBarIndeterminateVisibility(false);
				} catch(Exception e)
				{}
			}
		});
	}
	/**
	 * Posts one line to the result field, bold for file headers and gray for matches, each
	 * followed by a newline.
	 */
	private void printSearchResult(final String log, final boolean bold) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (bold) {
						etResult.append(Html.fromHtml("<b>" + log + "</b>"));
					} else {
						etResult.append(Html.fromHtml("<font color='gray'>" + log + "</font>"));
					}
					etResult.append("\n");
				}
				catch (Exception e)
				{}
			}
		});
	}
	/**
	 * Writes the editor text to the script folder, creating the folder if needed. getBytes uses
	 * the platform's default charset. The stream is closed automatically.
	 */
	private void storeFileToDisk(String filename, boolean isTemporary)
	{
		File jsPath = new File(Util.getScriptStoragePath(this));
		if (!jsPath.exists()) {
			// create directory
			jsPath.mkdirs();
		}

		File file = new File(jsPath, filename);
		try (FileOutputStream stream = new FileOutputStream(file))
		{
			stream.write(etJavaScript.getText().toString().getBytes());
		}
		catch (IOException e)
		{
			// A failed write leaves the name, title and changed state as they were.
			Toast.makeText(this, "File not saved: " + e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}

		// Temporary writes leave the name, title and changed state alone. Both kinds remember
		// the written file as the last file.
		if (! isTemporary) {
			this.jsFileName = filename;
			this.setEditorTitle(filename);
			setFileChangedMarker(false);
			editorSaveHelper.setEditorChanged(false);
		}

		// remember last file name
		saveJsFileToPrefs(filename);
	}
	/**
	 * Runs on the worker thread and blocks in runScript until the engine returns. A positive error
	 * line with an active line mapping is reported with its file name and relative line. Any other
	 * result is handled on the UI thread, where JSON output may be pretty-printed or open the plot
	 * activity. stopHourglass always runs from the finally block.
	 */
	private void runScriptFunction()
	{
		try  {
			final long start_time = System.nanoTime();
			final String result = runScript(javaScriptCode, "main");

			// check error line in javascript
			final int errLine = LineFinder.getErrorLine(result);
			// The file and line header is added only when the mapping finds the line; otherwise
			// the raw result is shown alone.
			if (errLine > 0 && lineFinder.active())
			{
				JsFileHelper jsObj = lineFinder.search(errLine);
				StringBuffer buffer = new StringBuffer();
				if (jsObj != null)
				{
					buffer.append("Error in file: ");
					buffer.append(jsObj.getName());
					buffer.append(" : ");
					buffer.append(jsObj.getRelativeLineNumber());
					buffer.append("\n***************************\n");
				}
				buffer.append(result);
				doResultAppend(buffer.toString());
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							final long estimatedTime = System.nanoTime() - start_time;
							// Nanoseconds are converted to milliseconds; for example 1,500,000 ns
							// is shown as "1.500 ms". The time is taken when this runnable runs on
							// the UI thread.
							double estimatedTimemSec = estimatedTime / 1000000.0;
							if (profileTime == true) {
								Toast.makeText(V8Activity.this, String.format("%.3f ms", estimatedTimemSec), Toast.LENGTH_LONG).show();
							}
							// check whether result is a special result

							try {
								JsonObject json = Json.parse(result).asObject();
								// For a JSON object without a "name" member, get returns null and
								// the call on it throws; the catch then appends the raw result.
								// Text that is not JSON goes the same way.
								if (!json.get("name").isNull()) {
									String name = json.get("name").asString();

									// An object named "fxplot" opens the plot activity with the
									// object as an extra and is also printed.
									if ("fxplot".equals(name)) {
										Intent startWebView = new Intent(V8Activity.this, FXPlotExampleActivity.class);
										startWebView.putExtra("json", json);
										startActivity(startWebView);
									}
									String prettyPrint = json.toString(WriterConfig.PRETTY_PRINT);
									doResultAppend(prettyPrint);
								} else {
									doResultAppend(result);
								}
							} catch (Exception e) {
								Log.d("Json.parse", e.getMessage());
								doResultAppend(result);
							}

						} catch (Exception e) {
							Log.d("runScriptFunction", e.getMessage());
						}
					}
					}
				);
			}
		} catch(Exception e)
		{
			doResultAppend(e.getMessage());
		} finally {
			stopHourglass();
		}
	}

	/**
	 * Starts the script on a worker thread, or stops it if one is running. Include files named in
	 * the first line are read first and recorded in lineFinder. A missing include produces a
	 * toast, but the run still goes ahead.
	 */
	private void executeJS()
	{
		if (isScripRunning) {
			stopHourglass();
			stopIfRunning();
		} else {
			lineFinder.clear();
			etResult.setText("");

			// check for includes

			List<String> jsFiles = JsFileReader.parseFirstLine(etJavaScript.getText().toString());
			StringBuilder output = new StringBuilder();
			for(String jsFile : jsFiles) {
				String result = JsFileReader.readFile(this, jsFile, output, lineFinder);
				if (result == null) {
					// file not found, Show information
					Toast.makeText(this, "File not found: " + jsFile, Toast.LENGTH_LONG).show();
				}
			}
			if (output.length()>0) {
				// Includes are placed before the editor text, and the editor is registered under
				// "editor" with its line count, so errors in either part can be mapped back.
				this.javaScriptCode = output.toString() + etJavaScript.getText().toString();
				lineFinder.add("editor", LineFinder.countLines(etJavaScript.getText().toString()));
			} else {
				this.javaScriptCode = etJavaScript.getText().toString();
			}

			// The icon changes and the running flag is set on the UI thread before the thread
			// starts, so a quick second click already stops the script.
			btnRun.setImageResource(R.drawable.stop);

			startHourglass();

			Thread t = new Thread() {
				public void run()
				{
					runScriptFunction();
				}
			};
			t.start();
		}
	}

	/**
	 * Appends without a newline; doResultOutput below adds one.
	 */
	public void doResultAppend(final String s)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					etResult.append(s);
				}
				catch (Exception e)
				{}
			}
		});
	}
	public void doResultOutput(final String s)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					etResult.append(s + "\n");
				}
				catch (Exception e)
				{}
			}
		});
	}
	public void log(final String s)
	{
		logCallback(s);
	}
	private void logCallback(final String log) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Log lines are blue and start with "> "; error lines use the same form in
					// red.
					etResult.append( Html.fromHtml("<font color='blue'>> " + log  + "</font>") );
					etResult.append("\n");
				}
				catch (Exception e)
				{
					Log.d("logCallback", e.getMessage());
				}
			}
		});
	}

	public void error(final String s)
	{
		errorCallback(s);
	}
	private void errorCallback(final String error) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					etResult.append( Html.fromHtml("<font color='red'>> " + error  + "</font>") );
					etResult.append("\n");
				}
				catch (Exception e)
				{}
			}
		});
	}
	/**
	 * Measures the text length before and after appending, and colors exactly the new part. For
	 * example, a field holding 10 characters that gets "ok\n" is colored from 10 to 13. The cast
	 * requires the view to hold spannable text, as an EditText does.
	 */
	public static void appendColoredText(TextView tv, String text, int color) {
		int start = tv.getText().length();
		tv.append(text);
		int end = tv.getText().length();

		Spannable spannableText = (Spannable) tv.getText();
		spannableText.setSpan(new ForegroundColorSpan(color), start, end, 0);
	}

	public void info(final String s, final int color)
	{
		infoCallback(s, color);
	}
	/**
	 * Colors the line through appendColoredText on the UI thread.
	 */
	private void infoCallback(final String log, final int color) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					appendColoredText(etResult, log+"\n", color);
				}
				catch (Exception e)
				{}
			}
		});
	}
	/**
	 * Stores the new publisher in mqttPublisher and returns it. Log, error and info messages go to
	 * the result field; incoming messages are posted to the UI thread before they reach the native
	 * onMqttMessage.
	 */
	private MQTTPublisher createMQTTPublisher(IMqttConnectionCallback callback) {
		mqttPublisher = new MQTTPublisher(this, callback,
                new ILogMessageCallback() {
                    @Override
                    public void log(String logString) {
						logCallback(logString);
                    }
					@Override
					public void error(String errorString) {
						errorCallback(errorString);
					}
					@Override
					public void info(String logString, int color) {
						infoCallback(logString, color);
					}
				},
                new IMqttMessageCallback() {
                    public void onMqttMessage(final String topic, final String message) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    V8Activity.this.onMqttMessage(topic, message);
                                }
                                catch (Exception e)
                                {}
                            }
                        });

                    }
                });
		return mqttPublisher;
	}
    /**
     * Disconnects the previous publisher, then assigns a new one built from these settings, with
     * no connection callback.
     */
    private void mqttConnectCallback(String brokerUrl, String clientId, String user,
									 String password, boolean cleanSession,
									 boolean useSSL,
									 String certificateFile ) {
        // The old publisher is disconnected first, so the field never points at two live
        // connections.
        mqttDisconnectCallback(brokerUrl);
        mqttPublisher = new MQTTPublisher(V8Activity.this, brokerUrl,
				clientId, user,
				password, cleanSession, useSSL, certificateFile,
                null
                ,new ILogMessageCallback() {
                    @Override
                    public void log(String logString) {
						logCallback(logString);
                    }
					@Override
					public void error(String errorString) {
						errorCallback(errorString);
					}
					@Override
					public void info(String logString, int color) {
						infoCallback(logString, color);
					}
				},
                new IMqttMessageCallback() {
                    public void onMqttMessage(final String topic, final String message) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    V8Activity.this.onMqttMessage(topic, message);
                                }
                                catch (Exception e)
                                {}
                            }
                        });

                    }
                });
    }
    /**
     * The field is set to null so the next publish or subscribe builds a fresh publisher.
     */
    private void mqttDisconnectCallback(String brokerUrl) {
        if (mqttPublisher != null) {
            mqttPublisher.disconnect();
            mqttPublisher = null;
        }
    }
	private void mqttPublishCallback(final int qos, final boolean retain, final String topic, final String message) {
		if (mqttPublisher == null) {
			// Without a publisher, the message is sent only after onSuccess, and on failure it is
			// dropped.
			mqttPublisher = createMQTTPublisher(new IMqttConnectionCallback() {
				@Override
				public void onSuccess() {
					// mqttPublisher is read when the connection succeeds; by then the assignment
					// in the enclosing method has happened.
					mqttPublisher.publishMessage(topic, message, qos, retain);
				}
				@Override
				public void onFailure() {
				}
			});
		} else {
			mqttPublisher.publishMessage(topic, message, qos, retain);
		}


	}
	/**
	 * Follows the same pattern as publishing: with no publisher, one is created and the
	 * subscription happens only on a successful connect, and a failed connect drops it.
	 */
	private void mqttSubscribeCallback(final int qos, final String topic  ) {
		if (mqttPublisher == null) {
			mqttPublisher = createMQTTPublisher(new IMqttConnectionCallback() {
				@Override
				public void onSuccess() {
					mqttPublisher.subscribeMessage(topic, qos);
				}
				@Override
				public void onFailure() {
				}
			});
		} else {
			mqttPublisher.subscribeMessage(topic, qos);
		}

	}
	private void fcmCallback( final String key, final String json )
	{
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// A new publisher is built for each call and given the result field; an
					// exception's message is appended in red with no trailing newline.
					FcmPublisher fcmPublisher = new FcmPublisher(V8Activity.this, etResult);
					fcmPublisher.publish(key, json);

				} catch (Exception exception) {

					etResult.append( Html.fromHtml("<font color='red'>> " + exception.getMessage()  + "</font>") );
				}
			}
		});
	}
	private String httpRequestCallback( String url )
	{

	    // Runs synchronously on the calling thread and returns the JSON reply as text.
	    return HttpHelper.simpleRequestJson(url).toString();
	}

	private void toastCallback(final String text )
	{
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					Toast.makeText(V8Activity.this, text, Toast.LENGTH_LONG).show();
				}
				catch (Exception e)
				{
					Log.d("toastCallback", e.getMessage());
				}
			}
		});
	}
    /**
     * Drops the subscriptions but keeps the connection, so a new script can reuse it.
     */
    private void mqttUnsubscribe() {
        if (mqttPublisher != null)
            mqttPublisher.unsubscribeAll();
    }
    private native void setStoagePath( String path, String temp );
    /**
     * Blocks until the script finishes and returns its output, which may carry an error line that
     * LineFinder.getErrorLine reads.
     */
    private native String runScript( String script, String scriptName );
    private native void stopIfRunning();
    private native String getVersion();
    /**
     * Receives MQTT messages that the message callbacks above post to the UI thread.
     */
    private native void onMqttMessage(String topic, String jsonObject);
	/**
	 * Receives the result of the input dialog: the trimmed text on Ok, null on Cancel or on
	 * cancelling the dialog.
	 */
	private native void setInputFormReturn(String inputString);

    /**
     * Called on the UI thread from executeJS, so it sets the flag and the spinner directly.
     */
    private void startHourglass()
    {
    	isScripRunning = true;
		setProgressBarIndeterminateVisibility(true);
	}
    /**
     * Called from the worker thread in runScriptFunction's finally block, so the UI changes are
     * posted; the flag is cleared together with the icon change.
     */
    private void stopHourglass()
    {
    	runOnUiThread(new Runnable() {
			public void run() {
				try {
					setProgressBarIndeterminateVisibility(false);
					btnRun.setImageResource(R.drawable.play_filled);
					isScripRunning = false;
				}
				catch (Exception e)
				{
					Log.d("stopHourglass", e.getMessage());
				}
			}
    	});
	}
	/**
	 * Debounces highlighting: each edit cancels the pending run and schedules a new one 2000 ms
	 * later. Typing for five seconds without a pause therefore highlights once, two seconds after
	 * the last keystroke. Each edit also marks the script as changed. Span changes made by
	 * doSyntaxWork do not trigger afterTextChanged.
	 */
	class MyTextwatcher implements TextWatcher {
		public MyTextwatcher() {
		};

		@Override
		public void afterTextChanged(Editable editable) {
			timeoutHandler.removeCallbacks(syntaxHighlightRunnable);
			timeoutHandler.postDelayed(syntaxHighlightRunnable,2000);
			setFileChangedMarker(true);
			editorSaveHelper.setEditorChanged(true);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
		}
	};

	/**
	 * Shows the input dialog on the UI thread, or only logs if the activity is finishing; in that
	 * case nothing is sent back through setInputFormReturn.
	 */
	private void onCreateDialog(final String title, final String text) {
		Log.d("onCreateDialog", "Start ..." + title);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (V8Activity.this.isFinishing()==false) {
					try {
						Dialog editDialog = onCreateDialogIntern(title, text);
						editDialog.show();

					} catch (Exception e) {
						Log.d("onCreateDialog", e.getMessage());
					}
				} else {
					Log.d("onCreateDialog", " is isFinishing");
				}
			}
		});
	}
	/**
	 * Builds a one-field input dialog. Each way of closing it sends exactly one value to the
	 * native side: Ok sends the trimmed text, so "  abc " arrives as "abc", and Cancel or
	 * cancelling the dialog sends null.
	 */
	protected Dialog onCreateDialogIntern(final String title, final String text) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText input = new EditText(this);
		layout.addView(input);
		alertDialog.setView(layout);
		alertDialog.setTitle(title);
		Log.d("onCreateDialogIntern", "started");
		if (text != null)
			input.setText(text);
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				setInputFormReturn(null);
			}});
		alertDialog.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String text = input.getText().toString().trim();
						setInputFormReturn(text);
					}
				});
		alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// dismiss, not cancel: the cancel listener would send null a second time
						setInputFormReturn(null);
						dialog.dismiss();
					}
				});
		return alertDialog.create();
	}
	private void intentCallback(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// The check skips URLs that no installed app can open, so startActivity is not called
		// without a handler.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
	}


}
