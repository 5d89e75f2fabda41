/*
 * Drives MainActivity under Robolectric, through its WebView clients, JavaScript bridge, dialogs,
 * menu and back key, and checks the update flow against a local VersionServer. Robolectric runs
 * main-looper tasks only when the looper is idled, so the helpers idle it before reading dialogs
 * or URLs. The last test loads the HTML assets in HtmlUnit to check their page switching.
 */
package Melleren.APK.JobTone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.*;
import android.view.*;
import android.webkit.*;

import appsite.VersionServer;

import java.nio.file.*;

import org.htmlunit.WebClient;
import org.htmlunit.html.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static final String INDEX = "file:///android_asset/index.html";
	ActivityController<MainActivity> controller;
	MainActivity activity;
	WebView webview;

	@BeforeClass
	public static void startVersionServer() throws Exception {
		// Sending all HTTP through a proxy at the local server means that requests to any host,
		// including the update download URL, reach it; port 0 picks a free port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + VersionServer.start(0).getAddress().getPort());
	}

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume, so the page is already
		// loaded and the first-start data file is written.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webview = activity.findViewById(R.id.jobtoneView);
	}

	Path data() {
		return Environment.getExternalStorageDirectory().toPath().resolve("jobtone/app.data.js");
	}

	String lastUrl() {
		return shadowOf(webview).getLastLoadedUrl();
	}

	<T> T await(java.util.function.Supplier<T> value) throws Exception {
		// Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper each time so
		// work posted from background threads can run; returns null if nothing turns up.
		T t = null;
		for (int i = 0; i < 200 && t == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			t = value.get();
		}
		return t;
	}

	AlertDialog dialog() {
		// Idling first lets a dialog posted to the main looper be shown before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void back() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void firstStartLoadsIndexWithBridgeAndNoUpdate() throws Exception {
		assertEquals(INDEX, lastUrl());
		// The stub server's newest version is also 1.0, so a fresh install is not offered an
		// update and no dialog appears.
		assertTrue(Files.readString(data()).startsWith("define({\"version\":\"1.0\",\"anonymousId\":\""));
		assertNull(dialog());
		controller.pause().stop().destroy();
	}

	@Test
	public void resumeAndPauseReportToAnalytics() {
		controller.pause();
		assertEquals("onResume Melleren.APK.JobTone.MainActivity", ShadowLog.getLogsForTag("MobclickAgent").get(0).msg);
		assertEquals("onPause Melleren.APK.JobTone.MainActivity", ShadowLog.getLogsForTag("MobclickAgent").get(1).msg);
	}

	@Test
	public void oldVersionUpdateDownloadsRewritesDataAndStartsInstaller() throws Exception {
		Files.writeString(data(), "define({\"version\":\"0.9\",\"anonymousId\":\"g1\"});");
		// The second start() builds a fresh activity that reads the old 0.9 data, so the server
		// reports a newer version.
		start();
		AlertDialog notice = await(ShadowAlertDialog::getLatestAlertDialog);
		assertEquals("软件更新", shadowOf(notice).getTitle());
		assertEquals("检测到新版本，立即更新吗？\n修复已知问题", shadowOf(notice).getMessage());
		click(notice, AlertDialog.BUTTON_POSITIVE);
		Intent installer = await(shadowOf(activity)::getNextStartedActivity);
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The installer must receive the same bytes that the stub server serves from
		// target/jobtone.ap_.
		assertArrayEquals(Files.readAllBytes(Path.of("target/jobtone.ap_")), Files.readAllBytes(Path.of(installer.getData().getPath())));
		// The version becomes the server's 1.0 while the anonymousId g1 is kept.
		assertEquals("define({\"version\":\"1.0\",\"anonymousId\":\"g1\"});", Files.readString(data()));
	}

	@Test
	public void alertShowsDialogThatConfirms() {
		JsResult result = new JsResult(r -> {});
		shadowOf(webview).getWebChromeClient().onJsAlert(webview, INDEX, "你好", result);
		AlertDialog alert = dialog();
		assertEquals("提示", shadowOf(alert).getTitle());
		click(alert, AlertDialog.BUTTON_POSITIVE);
		assertTrue(result.getResult());
	}

	@Test
	public void followedLinkLoadsInSameWebView() {
		// Both URLs are handled by the app: the in-app hash URL loads in the WebView, while the
		// external one is passed to another activity.
		for (String url : new String[] { INDEX + "#favorite", "http://x/" })
			assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, url));
		assertEquals(INDEX + "#favorite", lastUrl());
		assertEquals("http://x/", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void loadErrorShowsErrorPageAndOffersWirelessSettings() {
		// Each error shows the dialog again; only the positive button opens wireless settings, so
		// exactly one activity is started and the next lookup is null.
		for (int which : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			shadowOf(webview).getWebViewClient().onReceivedError(webview, -2, "", "http://x/");
			assertEquals("file:///android_asset/error.html", lastUrl());
			AlertDialog alert = dialog();
			assertEquals("网络异常", shadowOf(alert).getTitle());
			click(alert, which);
		}
		assertEquals("com.android.settings.WirelessSettings", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// From here, starting an activity that nothing resolves throws, and the final click passes
		// only if the activity handles that.
		shadowOf(activity.getApplication()).checkActivities(true);
		shadowOf(webview).getWebViewClient().onReceivedError(webview, -2, "", "http://x/");
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void bridgeLoadReloadsCurrentPageOnMainThread() {
		shadowOf(webview).pushEntryToHistory(INDEX + "#resume");
		((MainActivity.JavaScriptInterface) shadowOf(webview).getJavascriptInterface("clientInterface")).load();
		// load() has not yet changed the URL; only after the main looper is idled does the current
		// history entry load.
		assertEquals(INDEX, lastUrl());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(INDEX + "#resume", lastUrl());
	}

	@Test
	public void backKeyAsksToQuitOnHomePagesAndGoesBackElsewhere() {
		webview.loadUrl(INDEX + "#searchhistory");
		back();
		assertEquals(INDEX, lastUrl());
		AlertDialog quit = dialog();
		assertEquals("确认退出吗？", shadowOf(quit).getMessage());
		// Choosing No keeps the activity open for the second part of the test.
		click(quit, AlertDialog.BUTTON_NEGATIVE);
		webview.loadUrl(INDEX + "#resume");
		back();
		// On pages other than the home pages, back hands navigation to the page script instead of
		// the WebView history.
		assertEquals("javascript:$base.jQT.goBack()", lastUrl());
	}

	@Test
	public void menuItemsInOrderOpenTheirPages() {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		String[] titles = { "首页", "退出", "简历", "收藏", "搜索", "更多" };
		// The exit item has no page and is skipped, since selecting it would leave the app.
		String[] pages = { "", null, "#resume?reload=true", "#favorite?reload=true", "#searchadv", "#center?reload=true" };
		webview.loadUrl(INDEX + "#resume");
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], menu.getItem(i).getTitle());
			if (pages[i] != null) {
				activity.onOptionsItemSelected(menu.getItem(i));
				assertEquals(INDEX + pages[i], lastUrl());
			}
		}
	}

	@Test
	public void indexShowsPageOfHashAndGoesBackErrorTellsFailure() throws Exception {
		String assets = Path.of("src/main/assets").toUri().toString();
		WebClient client = new WebClient();
		// Without a history cache, going back makes HtmlUnit load the earlier page again rather
		// than reuse it.
		client.getOptions().setHistoryPageCacheLimit(0);
		assertEquals("main", shown(client.getPage(assets + "index.html")));
		HtmlPage page = client.getPage(assets + "index.html#favorite?reload=true");
		assertEquals("favorite", shown(page));
		assertEquals("searchadv", shown(page.getAnchorByHref("#searchadv").click()));
		page.executeJavaScript("$base.jQT.goBack()");
		client.waitForBackgroundJavaScript(1000);
		assertEquals("favorite", shown(client.getCurrentWindow().getEnclosedPage()));
		assertTrue(((HtmlPage) client.getPage(assets + "error.html")).asNormalizedText().contains("数据加载失败"));
	}

	String shown(org.htmlunit.Page page) {
		// The visible page is the element with class "on", and its id names that page.
		return ((DomElement) ((HtmlPage) page).querySelector(".on")).getId();
	}
}
