/*
 * Drives Biller end to end under Robolectric. Each test starts a local GameServer on a free port
 * that answers from JSON files in a temporary folder and logs each request. It writes a settings
 * file pointing at that server, then checks purchases, the exit chain, store pages, gifts and
 * server settings through Biller's calls. AsyncTasks run inline unless a test changes the
 * executor, and results and exit choices collect in lists.
 */
package com.talrator.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.pelnetix.opus01.resources.Manifest;
import com.sun.net.httpserver.HttpServer;
import com.talrator.common.Consts;
import com.talrator.common.Settings;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs the game's calls of Biller with the manifest, the assets and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillerTest {

	/**
	 * A fresh folder per test, so answers written by serverAnswers never leak between tests.
	 */
	@Rule
	public final TemporaryFolder serverFolder = new TemporaryFolder();

	/**
	 * Collects what GameServer prints per request, so tests can check the exact body a path
	 * received.
	 */
	private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
	private HttpServer server;
	private Activity activity;
	/**
	 * Filled in arrival order by listener.
	 */
	private final List<BillingResult> results = new ArrayList<BillingResult>();
	private final List<String> exitChoices = new ArrayList<String>();

	private final IChinaBillingListener listener = new IChinaBillingListener() {
		@Override
		public void onChinaBillingResult(final BillingResult result) {
			results.add(result);
		}
	};

	/**
	 * Built on listener, so results handed to it land in results.
	 */
	private final AbstractChinaBillingPayCallback payCallback = new AbstractChinaBillingPayCallback(listener) {
		@Override
		public Object getCallBack(final String billingPoint) {
			return this;
		}
	};

	private final TalraTorExitCallback exitCallback = new TalraTorExitCallback(new ITalraTorExitCallbackListener() {
		@Override
		public void onCancelExit() {
			exitChoices.add("cancel");
		}

		@Override
		public void onConfirmExit() {
			exitChoices.add("confirm");
		}
	});

	@Before
	public void setUp() throws Exception {
		// Cleared so no Settings from an earlier test is seen before Biller reads the file.
		Settings.Instance = null;
		// Runs each AsyncTask at once on the calling thread, so server requests made at start
		// finish before startGame returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port, which settingsJSON reads back.
		server = GameServer.start(0, serverFolder.getRoot().toPath(), new PrintStream(serverLog, true, "UTF-8"));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Settings whose URLs point at the server stand-in; extra members override the values. */
	private String settingsJSON(final String extra) {
		// All URLs share this base, so the server tells requests apart by path: settings,
		// billingresult or iapgift.
		final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Gson applies duplicate keys in order, so extra can override latestVersionCode or
		// publisher by repeating the key.
		return "{\"settingsURL\": \"" + url + "settings\", \"billingResultURL\": \"" + url + "billingresult\", "
				+ "\"iapGiftURL\": \"" + url + "iapgift\", \"latestVersionCode\": 1, \"publisher\": \"Test Games\"" + extra + "}";
	}

	private void saveSettings(final String extra) throws Exception {
		// Writes where Settings looks first, so these tests skip the asset.
		Files.write(new File(activity.getFilesDir(), "settings.json").toPath(), settingsJSON(extra).getBytes(StandardCharsets.UTF_8));
	}

	private void serverAnswers(final String name, final String json) throws Exception {
		// The server answers a path from the file of the same name, such as iapgift.json.
		Files.write(serverFolder.getRoot().toPath().resolve(name + ".json"), json.getBytes(StandardCharsets.UTF_8));
	}

	private Biller startGame() {
		final Biller biller = new Biller();
		// The game's own start call, which also sends the gift and settings requests.
		biller.initialiseFromActivity(activity);
		return biller;
	}

	private static String dialogMessage() {
		// Reads the last dialog shown, so tests follow the dialogs in the order they appear.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void click(final int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs work the click posted, such as showing the next dialog in the exit chain.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String savedSettings() throws Exception {
		return new String(Files.readAllBytes(new File(activity.getFilesDir(), "settings.json").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void startReadsTheAssetsAndSavesTheSettings() throws Exception {
		// Drops server requests, so what gets saved is the asset's values and not a server answer.
		ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
		final Biller biller = new Biller(activity);
		assertEquals("6", biller.getPriceForBillingIndex("1"));
		assertEquals(350, biller.getAmountForBillingIndex("1"));
		assertTrue(savedSettings().contains("\"publisher\":\"Pelnetix\""));
	}

	@Test
	public void buyAnswersUnpaidAndUnknownIndexesFail() throws Exception {
		saveSettings("");
		final Biller biller = startGame();
		biller.doBilling(activity, "1", payCallback);
		// Both answer synchronously; the unknown index names itself in the description.
		biller.doBilling(activity, "9", payCallback);
		assertEquals(2, results.size());
		assertEquals("1", results.get(0).getBillingIndex());
		assertEquals(BillingResult.BILLING_RESULT_FAILED, results.get(0).getResultCode());
		assertEquals("9", results.get(1).getBillingIndex());
		assertEquals(BillingResult.BILLING_RESULT_FAILED, results.get(1).getResultCode());
		assertEquals("Billing Point '9' is null. Please check Billing Point definitions.", results.get(1).getDesc());
	}

	@Test
	public void buyWithAGiftShowsTheGiftDialogBeforeBilling() throws Exception {
		saveSettings("");
		final Biller biller = startGame();
		// Turns the gift on through the map reached from the same package, with no server answer
		// needed.
		biller.billingPoints.get("0").setGiftEnabled(true);
		biller.doBilling(activity, "0", payCallback);
		assertEquals("You will receive a bonus 10 for your purchase, if it is successful.", dialogMessage());
		// Billing waits until the gift dialog is confirmed.
		assertTrue(results.isEmpty());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("0", results.get(0).getBillingIndex());
	}

	@Test
	public void billingPointQueries() throws Exception {
		saveSettings("");
		final Biller biller = startGame();
		assertEquals("12", biller.getPriceForBillingIndex("2"));
		assertEquals(800, biller.getAmountForBillingIndex("2"));
		assertEquals("800 coins", biller.getAmountStringForBillingIndex("2"));
		assertEquals(0, biller.getIAPGiftAmountForBillingIndex("2"));
		assertFalse(biller.isIAPGiftEnabledForBillingIndex("2"));
		biller.setIAPGiftDialogShownForBillingIndex("2", true);
		assertTrue(biller.isIAPGiftDialogShownForBillingIndex("2"));
		// An unknown index gives null for strings, 0 for numbers and false for flags, rather than
		// throwing.
		assertNull(biller.getPriceForBillingIndex("9"));
		assertEquals(0, biller.getAmountForBillingIndex("9"));
		assertNull(biller.getAmountStringForBillingIndex("9"));
		assertEquals(0, biller.getIAPGiftAmountForBillingIndex("9"));
		assertFalse(biller.isIAPGiftEnabledForBillingIndex("9"));
		assertFalse(biller.isIAPGiftDialogShownForBillingIndex("9"));
	}

	@Test
	public void exitDialogChoicesReachTheListener() throws Exception {
		saveSettings("");
		final Biller biller = startGame();
		biller.exit(activity, exitCallback);
		assertEquals("Do you want to exit the game?", dialogMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		biller.exit(activity, exitCallback);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(List.of("confirm", "cancel"), exitChoices);
	}

	@Test
	public void exitShowsTheUpdateDialogFirstWhenANewerVersionIsNamed() throws Exception {
		// Repeating latestVersionCode with 2 beats the installed version 1, so an update is named.
		saveSettings(", \"latestVersionCode\": 2");
		final Biller biller = startGame();
		biller.exit(activity, exitCallback);
		assertEquals("A new version of the game is available.", dialogMessage());
		// Later must lead on to the exit dialog rather than end the exit.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Do you want to exit the game?", dialogMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("confirm"), exitChoices);
	}

	@Test
	public void exitShowsTheCrossPromotionFirstAndEachOutcomeLeadsOn() throws Exception {
		saveSettings(", \"crosspromo\": {\"text\": \"Try our new game!\", \"link\": \"market://details?id=com.example.other\"}");
		final Biller biller = startGame();
		// Both buttons must lead to the exit dialog; only OK starts an activity, so the single
		// started intent is the promotion link.
		for (final int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
			biller.exit(activity, exitCallback);
			assertEquals("Try our new game!", dialogMessage());
			click(button);
			assertEquals("Do you want to exit the game?", dialogMessage());
		}
		assertEquals("market://details?id=com.example.other", shadowOf(activity).getNextStartedActivity().getDataString());
		// with no app for the link, OK ends in onError and still leads on
		shadowOf(activity.getApplication()).checkActivities(true);
		biller.exit(activity, exitCallback);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Do you want to exit the game?", dialogMessage());
	}

	@Test
	public void exitUnitySendsTheChoiceToTheGameObject() throws Exception {
		saveSettings("");
		final Biller biller = startGame();
		biller.exitUnity(activity, "GameManager", "OnExit");
		click(AlertDialog.BUTTON_POSITIVE);
		biller.exitUnity(activity, "GameManager", "OnExit");
		click(AlertDialog.BUTTON_NEGATIVE);
		// The game object receives the choice as a logged message, "1" for Yes and "0" for No.
		final List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("UnityPlayer");
		assertEquals("GameManager.OnExit(\"1\")", sent.get(0).msg);
		assertEquals("GameManager.OnExit(\"0\")", sent.get(1).msg);
	}

	@Test
	public void viewMoreGamesOpensThePublishersStorePage() throws Exception {
		saveSettings("");
		final Biller biller = startGame();
		biller.viewMoreGames(activity);
		final Intent googlePlay = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, googlePlay.getAction());
		// The space in "Test Games" is encoded as %20 by GameStore.getPublisherPage.
		assertEquals("market://search?q=pub:Test%20Games", googlePlay.getDataString());
		biller.viewMoreGames(activity, Consts.GameStore.AMAZON);
		assertEquals("amzn://apps/android?s=Test%20Games", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void giftAnswerTurnsTheGiftOn() throws Exception {
		saveSettings("");
		// Gift values arrive as strings keyed by billing index; index 0 gets amount 15, while
		// index 1, absent from the answer, stays off.
		serverAnswers("iapgift", "{\"0\": {\"giftEnabled\": \"true\", \"giftAmount\": \"15\", \"remainingTime\": \"600000\"}}");
		final Biller biller = startGame();
		// The exact body built by Settings.getIAPGiftJSON.
		assertTrue(serverLog.toString("UTF-8").contains("/iapgift {\"packageName\": \"com.pelnetix.opus01\"}"));
		assertTrue(biller.isIAPGiftEnabledForBillingIndex("0"));
		assertEquals(15, biller.getIAPGiftAmountForBillingIndex("0"));
		assertFalse(biller.isIAPGiftEnabledForBillingIndex("1"));
	}

	@Test
	public void successIsLoggedToTheServerAndReachesEachListenerOnce() throws Exception {
		saveSettings("");
		startGame();
		// Adding the same listener again must not double delivery: results must hold the success
		// once.
		payCallback.addListener(listener);
		final BillingResult success = new BillingResult();
		success.setBillingIndex("1");
		success.setResultCode(BillingResult.BILLING_RESULT_SUCCESS);
		payCallback.launchResultReceived(success);
		assertEquals(List.of(success), results);
		// A success is also posted to the billing-result path, wrapped by getBillingResultJSON.
		assertTrue(serverLog.toString("UTF-8").contains("/billingresult {\"packageName\": \"com.pelnetix.opus01\", \"billingResult\": "
				+ success.toJSON() + "}"));
	}

	@Test
	public void startUpAnswerReplacesTheSettingsAndIsSaved() throws Exception {
		saveSettings("");
		// The answer changes publisher and raises latestVersionCode to 7, so both replacements are
		// visible afterwards.
		serverAnswers("settings", settingsJSON(", \"publisher\": \"Server Games\", \"latestVersionCode\": 7"));
		// the download finishes after the start, as it does on a phone
		final List<Runnable> downloads = new ArrayList<Runnable>();
		// Collecting the task and running it after startGame checks that a late answer still
		// replaces the values read at start.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		startGame();
		downloads.forEach(Runnable::run);
		assertTrue(serverLog.toString("UTF-8").contains("/settings {\"packageName\": \"com.pelnetix.opus01\", \"versionCode\": 1}"));
		assertEquals("Server Games", Settings.Instance.getPublisher());
		// 7 is above the installed 1, so the replaced values now name an update.
		assertTrue(Settings.Instance.isUpdateAvailable());
		assertTrue(savedSettings().contains("\"publisher\":\"Server Games\""));
	}

	@Test
	public void manifestDeclaresTheC2DMessagePermission() throws Exception {
		final PermissionInfo permission = activity.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
		// Requires the manifest's permission to carry signature protection.
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE, permission.getProtection());
	}

	@Test
	public void giftWindowEndsAtAnAbsoluteTimeAndNullEndsItAtOnce() {
		final BillingPoint billingPoint = new BillingPoint();
		billingPoint.setGiftEnabled(true);
		billingPoint.setRemainingTime("100000");
		// The end time is elapsedRealtime plus the given milliseconds; Robolectric's clock stays
		// still between the calls, so the sum matches exactly.
		assertEquals(SystemClock.elapsedRealtime() + 100000, Long.parseLong(billingPoint.getEndTime()));
		assertTrue(billingPoint.isGiftEnabled());
		// A null remaining time must turn the gift off at once.
		billingPoint.setRemainingTime(null);
		assertFalse(billingPoint.isGiftEnabled());
	}

	@Test(expected = NumberFormatException.class)
	public void amountMustBeAnInteger() throws Exception {
		saveSettings("");
		final Biller biller = startGame();
		// Amounts are parsed as whole numbers, so 10.5 must fail with NumberFormatException when
		// read.
		biller.billingPoints.get("1").setAmount("10.5");
		biller.getAmountForBillingIndex("1");
	}
}
