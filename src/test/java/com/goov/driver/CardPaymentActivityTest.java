/*
 * Robolectric tests that drive the card and wallet payment flows against StubBackend, which is
 * started before each test and stopped after it. A flow stores a member id, opens the screen, and
 * waits for the web view to load the payment page. It then fetches that page's redirect by plain
 * HTTP and feeds the target to the web view client. After that it checks the alert text, the
 * stored profile and whether the screen finishes. Server calls answer on a background thread, so
 * results are polled while the main looper is idled.
 */
package com.goov.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.general.files.GeneralFunctions;
import com.payment.ConfigPayment;
import com.payment.IframeAppInterface;
import com.payment.paymentUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class CardPaymentActivityTest {
    private HttpServer server;
    private String serverUrl;

    @Before
    public void startBackend() throws Exception {
        server = StubBackend.start(StubBackend.PORT);
        // App and stub meet only if the host and port in server_url match StubBackend.PORT.
        serverUrl = RuntimeEnvironment.getApplication().getString(R.string.server_url);
    }

    @After
    public void stopBackend() {
        server.stop(0);
    }

    @Test
    public void addingCardLoadsPaymentPageAndRefreshesProfile() throws Exception {
        // The old cookie is planted so the test can show that loading the screen leaves none for
        // the server URL.
        CookieManager.getInstance().setCookie(serverUrl, "session=old");
        CardPaymentActivity activity = loadedScreen();
        WebView webView = activity.findViewById(R.id.paymentWebView);
        assertEquals(null, CookieManager.getInstance().getCookie(serverUrl));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        ((IframeAppInterface) shadowOf(webView).getJavascriptInterface("IframeVideoPlayerApp")).triggerEvent("ready");
        assertTrue(ShadowLog.getLogsForTag("PayMentUrl").stream().anyMatch(log -> log.msg.endsWith(">>> ready")));

        // A GenerateCustomer answer points to pay?member=7 with no amount, so the stub saves the
        // card and redirects to return?success=1&message=Your%20card%20is%20saved.
        finishPage(webView, redirectOf(shadowOf(webView).getLastLoadedUrl()));
        assertEquals("Your card is saved", alertMessage());
        clickOk();
        // The refreshed profile comes from the stub's getDetail answer, now with cardSaved true,
        // and arrives from a background request, hence the wait.
        waitFor(() -> activity.userProfileJson != null);
        assertTrue(activity.userProfileJson.contains("\"cardSaved\":true"));
        assertEquals(activity.userProfileJson, storedProfile());
    }

    @Test
    public void failedPaymentShowsMessageAndOkLeavesScreen() throws Exception {
        CardPaymentActivity activity = loadedScreen();
        WebView webView = activity.findViewById(R.id.paymentWebView);
        // The message after &message= is expected decoded, and without one a fixed fallback text
        // is shown.
        finishPage(webView, serverUrl + "return?success=0&message=Card%20declined");
        assertEquals("Card declined", alertMessage());
        finishPage(webView, serverUrl + "return?success=0");
        assertEquals("The payment could not be processed.", alertMessage());
        // OK on a failure alert is expected to finish the screen.
        clickOk();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void popupWindowShowsInProcessingModeUntilLoaded() throws Exception {
        CardPaymentActivity activity = loadedScreen();
        WebView webView = activity.findViewById(R.id.paymentWebView);
        // A popup request as a main-looper message holding a WebViewTransport, passed as a
        // user-gesture, non-dialog window.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = webView.new WebViewTransport();
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message);

        RelativeLayout container = activity.findViewById(R.id.webViewContainer);
        // The popup is expected as the container's first child, with the popup layout shown and
        // the back arrow hidden until the popup's page finishes.
        WebView popup = (WebView) container.getChildAt(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.popupLayout).getVisibility());
        assertEquals(View.GONE, activity.backImgView.getVisibility());
        shadowOf(popup).getWebViewClient().onPageFinished(popup, serverUrl);
        assertEquals(View.VISIBLE, activity.backImgView.getVisibility());
    }

    @Test
    public void backKeyGoesBackInWebHistoryThenCloses() throws Exception {
        CardPaymentActivity activity = loadedScreen();
        WebView webView = activity.findViewById(R.id.paymentWebView);
        // Two entries leave one step back: the first press goes back in the web view, and the
        // second, with nothing left, finishes the screen.
        shadowOf(webView).pushEntryToHistory(shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).pushEntryToHistory(serverUrl + "bank");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void walletTopUpFromAnotherScreenCreditsAndStoresProfile() throws Exception {
        signIn();
        // A plain Activity as host shows the top-up flow does not rely on CardPaymentActivity; the
        // null last argument means no HUD.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(other);
        // The stub appends &amount=25 to the pay page, and paying adds 25.0 to a balance of 0.0.
        ConfigPayment.getInstance(true).init(other, webView, new View(other), new RelativeLayout(other),
                new RelativeLayout(other), serverUrl + "return", "addMoneyUserWalletMpesaFlutterWave", "25", null);
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        finishPage(webView, redirectOf(shadowOf(webView).getLastLoadedUrl()));
        waitFor(() -> alertMessage() != null);
        assertEquals("25 is credited into your wallet", alertMessage());
        assertTrue(storedProfile().contains("\"walletBalance\":25,"));
        clickOk();
        assertTrue(other.isFinishing());
    }

    @Test
    public void serverRefusalShowsItsMessage() throws Exception {
        // No member id is stored, so the stub finds iUserId blank, answers Action 0 with its own
        // message, and the screen shows that text.
        Robolectric.setupActivity(CardPaymentActivity.class);
        waitFor(() -> alertMessage() != null);
        assertEquals("No member id was given.", alertMessage());
    }

    @Test
    public void unreachableServerShowsGeneralError() throws Exception {
        // With the server gone the post yields "", which has no Action, so a general error text is
        // expected instead of a server message.
        server.stop(0);
        signIn();
        Robolectric.setupActivity(CardPaymentActivity.class);
        waitFor(() -> alertMessage() != null);
        assertEquals("Something went wrong. Please try again.", alertMessage());
    }

    @Test
    public void answerAndLabelRules() {
        GeneralFunctions functions = new GeneralFunctions(RuntimeEnvironment.getApplication());
        // Non-JSON text and Action "0" both fail; only exactly "1" passes.
        assertFalse(GeneralFunctions.checkDataAvail("Action", "<html>"));
        assertFalse(GeneralFunctions.checkDataAvail("Action", "{\"Action\":\"0\"}"));
        assertEquals("", functions.getJsonValue("message", "{\"Action\":\"1\"}"));
        // A label that names a string resource wins over orig; an unknown label falls back to
        // orig.
        assertEquals("OK", functions.retrieveLangLBl("Fine", "LBL_BTN_OK_TXT"));
        assertEquals("Fine", functions.retrieveLangLBl("Fine", "LBL_MISSING"));
        assertEquals("", paymentUtils.substringAfterLast("return?success=1", "&message="));
    }

    private void signIn() {
        new GeneralFunctions(RuntimeEnvironment.getApplication()).storeData("iMemberId", "7");
    }

    private CardPaymentActivity loadedScreen() throws Exception {
        signIn();
        CardPaymentActivity activity = Robolectric.setupActivity(CardPaymentActivity.class);
        WebView webView = activity.findViewById(R.id.paymentWebView);
        // The page loads only after the server answers on a background thread, so the test polls.
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return activity;
    }

    /**
     * Redirects are not followed, so the stub's Location header comes back; the return page itself
     * would get a 404 from the stub.
     */
    private static String redirectOf(String pageUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection.getHeaderField("Location");
    }

    /**
     * Only tells the client that this URL started loading; nothing is fetched.
     */
    private static void finishPage(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    }

    private static String storedProfile() {
        // Mode 0 is MODE_PRIVATE, the same app_data file GeneralFunctions writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_data", 0).getString("User_Profile", null);
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so without this check the HUD would pass for an
        // alert; a dismissed dialog counts as none.
        boolean shown = dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        return shown ? shadowOf(dialog).getMessage().toString() : null;
    }

    private static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click and dismissal work the dialog posts to the main looper before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 checks 25 ms apart, about 5 seconds, idling the main looper each time so
        // callbacks posted from background threads run; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
