/*
 * Hosts a job-search web app, bundled in the app's assets, inside a full-screen WebView and maps
 * native navigation onto it: the back key, the options menu and link clicks become route loads or
 * calls into the page's script. onCreate prepares a folder on external storage and starts a
 * background update check before it configures and loads the WebView. The update check reads a
 * local app data file, sends its version to a server and passes a positive reply to UpdateManager.
 * The clients turn JavaScript alerts into native dialogs and keep asset links inside the WebView,
 * and the bridge lets page script reload the current page through the shared Handler.
 */
package Melleren.APK.JobTone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melleren.comm.Comm;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends Activity {

	private WebView webview;
	/**
	 * Created during construction on the main thread, so runnables posted to it run where WebView
	 * calls are allowed.
	 */
	private Handler mHandler = new Handler();
	private String sdpath;
	/**
	 * Set on the update thread, first to the parsed local data file and then to the server reply.
	 */
	JSONObject getjson;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only logs disk and network use on the main thread; nothing is blocked or crashed.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork() // or .detectAll() for all detectable problems
				.penaltyLog().build());
		setContentView(R.layout.activity_main);
		// Built before InitFile and the update thread, which both depend on this path.
		sdpath = Environment.getExternalStorageDirectory().getPath() + "/jobtone";
		Comm.InitFile(sdpath);
		// Runs off the main thread because it reads files and makes a blocking HTTP request.
		new Thread(() -> this.UpdateVersion(sdpath)).start();

		webview = findViewById(R.id.jobtoneView);
		
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDatabasePath("/data/data/Melleren.APK.JobTone/databases/");
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setDefaultTextEncodingName("UTF-8");
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setAppCacheEnabled(true);
		webview.getSettings().setNeedInitialFocus(false);
		webview.getSettings().setUseWideViewPort(false);
		webview.setWebChromeClient(new WebViewChromeClient());
		webview.setWebViewClient(new JobWebViewClient());
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Page script reaches JavaScriptInterface under the name clientInterface.
		webview.addJavascriptInterface(new JavaScriptInterface(), "clientInterface");
		webview.loadUrl("file:///android_asset/index.html");

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private class WebViewChromeClient extends WebChromeClient {
		/**
		 * Returning true tells the WebView the alert is handled here. The dialog cannot be
		 * cancelled, so the page stays blocked until the button runs result.confirm().
		 */
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {

			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
					.setTitle("提示")
					.setMessage(message)
					.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							});

			builder.setCancelable(false);
			builder.create();
			builder.show();

			return true;
		}
	}

	public class JobWebViewClient extends WebViewClient {
		

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Asset URLs load in place, and every other URL goes to whatever activity handles
			// ACTION_VIEW. Returning true in both cases stops the WebView from loading it a second
			// time.
			if (url.startsWith("file:///android_asset/"))
				view.loadUrl(url);
			else
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}

		public void onReceivedError(WebView view, int errorCode,
				String description, final String failingUrl) {
			// After this swap, error.html is the current URL, which the back-key handler treats as
			// a top-level page.
			webview.loadUrl("file:///android_asset/error.html");
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					MainActivity.this);
			alertDialog.setTitle("网络异常");
			alertDialog.setMessage("数据加载失败，是否检查网络设置？" + failingUrl);
			alertDialog.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

						}
					});
			alertDialog.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// The explicit component selects the wireless settings screen, and the
							// action set below replaces the one given here.
							Intent intent = new Intent("/");
							ComponentName cm = new ComponentName(
									"com.android.settings",
									"com.android.settings.WirelessSettings");
							intent.setComponent(cm);
							intent.setAction("android.intent.action.VIEW");
							try {
								startActivityForResult(intent, 0);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}
					});
			alertDialog.show();
		}
	}

	final class JavaScriptInterface {

		public void load() {
			// Bridge methods are called off the main thread, so the reload is posted to mHandler.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					webview.loadUrl(webview.getUrl());
				}

			});

		}
	}

	private void UpdateVersion(String spath) {
		File filepath = new File(spath + "/update");
		// The update folder is created even when app.data.js is missing.
		if (!filepath.exists()) {
			filepath.mkdirs();
		}
		int nVersion;
		try {
			File comfile = new File(spath + "/app.data.js");
			if (comfile.exists()) {
				FileInputStream inStream = new FileInputStream(comfile);
				byte[] b = new byte[inStream.available()];
				inStream.read(b);
				inStream.close();
				String readData = new String(b);
				// strip the "define(...);" wrapper to get the bare JSON
				getjson = new JSONObject(readData.replace("define(", "").replace(
								");", ""));
				// Dots are removed from the version before parsing, so "1.2.3" becomes 123, and
				// that number is sent as the query value.
				nVersion = Integer.parseInt(getjson.getString("version")
						.replace(".", ""));
				String guid = getjson.getString("anonymousId");
				String rUrl = "http://3g.appsite.example/home/versioninfo?version="
						+ nVersion;

				HttpURLConnection conn = (HttpURLConnection) new URL(rUrl)
						.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				byte[] bytedata = Comm.getByte(is);
				is.close();
				String StringData = new String(bytedata);
				getjson = new JSONObject(StringData);
				// The guid comes from the local file, while the version passed on is the server's
				// string.
				if (getjson.getBoolean("status")) {
					UpdateManager manager = new UpdateManager(this);
					manager.checkUpdate(true, getjson.getString("must"),
							getjson.getString("files"),
							getjson.getString("content"), spath, guid,
							getjson.getString("version"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The main, search-history, error and bare index pages count as top level. On them,
			// back returns to index and asks before exiting; anywhere else, the web app's own
			// goBack is called.
			if (webview.getUrl().equals(
					"file:///android_asset/index.html#main")
					|| webview
							.getUrl()
							.equals("file:///android_asset/index.html#searchhistory")
					|| webview.getUrl().equals(
							"file:///android_asset/error.html")
					|| webview.getUrl()
							.equals("file:///android_asset/index.html")) {
				webview.loadUrl("file:///android_asset/index.html");
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setTitle("微求职");
				alert.setMessage("确认退出吗？");
				alert.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}

						});

				alert.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								System.exit(0);
							}

						});

				alert.show();
			}
			
			else
				webview.loadUrl("javascript:$base.jQT.goBack()");
				
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The third argument sets display order, so items appear as ids 5, 3, 7, 6, 2, 4.
		menu.add(0, 2, 5, "搜索");
		menu.add(0, 3, 2, "退出");
		menu.add(0, 4, 6, "更多");
		menu.add(0, 5, 1, "首页");
		menu.add(0, 6, 4, "收藏");
		menu.add(0, 7, 3, "简历");
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The ids match onCreateOptionsMenu. Id 3 ends the process, and the routes with
		// reload=true pass that flag to the page.
		switch (item.getItemId()) {
		case 2:
			webview.loadUrl("file:///android_asset/index.html#searchadv");
			break;
		case 3:
			System.exit(0);
			break;
		case 4:
			webview.loadUrl("file:///android_asset/index.html#center?reload=true");
			break;
		case 5:
			webview.loadUrl("file:///android_asset/index.html");
			break;
		case 6:
			webview.loadUrl("file:///android_asset/index.html#favorite?reload=true");
			break;
		case 7:
			webview.loadUrl("file:///android_asset/index.html#resume?reload=true");
			break;
		}
		return false;
	}

}
