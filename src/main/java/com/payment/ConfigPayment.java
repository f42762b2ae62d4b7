/*
 * Runs an in-app card or wallet payment: a server call returns a payment page URL, which is loaded
 * into a configured WebView, and every page start is checked against success and failure URLs
 * built from the caller's redirect URL. One of the init overloads must run first, because prepare
 * builds the GeneralFunctions helper and starts the request that every later step depends on.
 * Windows the page opens are hosted in a new WebView placed in the container. On success the user
 * profile is fetched again and stored, then either passed to CardPaymentActivity or shown in an
 * alert before the activity finishes.
 */
package com.payment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.fragments.AddCardFragment;
import com.general.files.AppFunctions;
import com.general.files.ExecuteWebServerUrl;
import com.general.files.GeneralFunctions;
import com.general.files.MyApp;
import com.goov.driver.CardPaymentActivity;
import com.goov.driver.R;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.utils.Utils;
import com.view.GenerateAlertBox;

import java.util.HashMap;

public class ConfigPayment {
    /**
     * Shared instance: replaced by getInstance(boolean), created on first use by getInstance(),
     * and returned as it is, possibly null, by retrieveInstance.
     */
    private static ConfigPayment instance;
    private final int defaultMode = 1;
    /**
     * Set by prepare only when the hosting activity is a CardPaymentActivity. When set, success
     * goes through an alert before the wallet refresh, and alert dismissal goes through its back
     * button.
     */
    public CardPaymentActivity cardPaymentAct = null;
    GeneralFunctions generalFunctions;

    /**
     * pageLoading and pendingRedirect are shared between onPageStarted and onPageFinished.
     * pageLoading is cleared on entry to onPageStarted, so pendingRedirect is set on every start
     * and cleared again in onPageFinished.
     */
    boolean pageLoading = true;
    boolean pendingRedirect = false;
    AddCardFragment addCardFragment;
    IframeAppObserver iframeObserver = new IframeAppObserver();
    private MyWebChromeClient chromeClient = null;
    /**
     * Set to 1 on every page start and never reset, so after the first start onPageFinished always
     * hides the loading view.
     */
    private int loadingState;

    String requestType = "";

    String amount = "";

    Context context;

    Activity activity;

    WebView webView;

    View loadingView;

    RelativeLayout webViewContainer;

    RelativeLayout popupLayout;

    /**
     * Built by init as redirectUrl plus "?success=1" or "?success=0", and matched as substrings of
     * each started URL. For example, redirectUrl "R" gives the success URL "R?success=1".
     */
    String failureUrl = "", successUrl = "";

    private KProgressHUD progressHud;


    /**
     * Stores the context only; the views, URLs and HUD arrive through init.
     */
    public ConfigPayment(Context mContext) {
        this.context = mContext;
    }


    /**
     * Creates the shared instance from the current activity on first use. Later calls return that
     * same object even if the current activity has changed since.
     */
    public static ConfigPayment getInstance() {

        if (instance == null) {
            instance = new ConfigPayment(MyApp.getInstance().getCurrentAct());

        }
        return instance;
    }


    /**
     * Always builds a fresh instance for the current activity, first requesting garbage collection
     * if an old one exists. The boolean argument is not read.
     */
    public static ConfigPayment getInstance(boolean isbgfound) {
        if (instance != null) {
            instance.collectGarbage();
        }

        instance = new ConfigPayment(MyApp.getInstance().getCurrentAct());

        return instance;
    }


    public static ConfigPayment retrieveInstance() {


        return instance;
    }

    /**
     * Removes all WebView cookies so each payment page starts without an earlier session. From API
     * 22 the asynchronous removal plus flush is used. Older devices go through CookieSyncManager,
     * syncing around the removals so they are persisted.
     */
    public static void clearCookies(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d("Api", "Using clearCookies code for API >=" + android.os.Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d("Api", "Using clearCookies code for API <" + android.os.Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Fragment variant: the activity comes from the fragment, and the fragment is kept so popup
     * and redirect handling can switch its processing mode. All fields must be assigned before
     * prepare, because prepare starts the request whose callback uses webView and progressHud.
     */
    public void init(AddCardFragment addCardFragment, WebView webView, View loadingView, RelativeLayout webViewContainer,
                     RelativeLayout popupLayout, String redirectUrl, String requestType, String amount, KProgressHUD progressHud) {
        this.addCardFragment = addCardFragment;
        this.activity = addCardFragment.getActivity();
        this.webView = webView;
        this.loadingView = loadingView;
        this.webViewContainer = webViewContainer;
        this.popupLayout = popupLayout;
        this.successUrl = redirectUrl + "?success=1";
        this.failureUrl = redirectUrl + "?success=0";
        this.requestType = requestType;
        this.amount = amount;
        this.progressHud = progressHud;
        prepare();
    }

    /**
     * Activity variant: addCardFragment is left as it was, which is null on a fresh instance, so
     * the processing-mode calls are skipped.
     */
    public void init(Activity activity, WebView webView, View loadingView, RelativeLayout webViewContainer,
                     RelativeLayout popupLayout, String redirectUrl, String requestType, String amount, KProgressHUD progressHud) {
        this.activity = activity;
        this.webView = webView;
        this.loadingView = loadingView;
        this.webViewContainer = webViewContainer;
        this.popupLayout = popupLayout;
        this.successUrl = redirectUrl + "?success=1";
        this.failureUrl = redirectUrl + "?success=0";
        this.requestType = requestType;
        this.amount = amount;
        this.progressHud = progressHud;
        prepare();
    }

    /**
     * GeneralFunctions has to exist before loadPaymentUrl, which reads the member id from it.
     */
    private void prepare() {
        generalFunctions = new GeneralFunctions(activity);
        if (activity instanceof CardPaymentActivity) {
            cardPaymentAct = (CardPaymentActivity) activity;
        }
        loadPaymentUrl();
    }

    /**
     * Asks the server for the payment page. The response's action flag decides between loading its
     * message field as a URL and showing that field as a translated label. GenerateCustomer adds
     * iUserId, and the wallet top-up type adds iMemberId and fAmount. Any other type sends only
     * type and UserType.
     */
    private void loadPaymentUrl() {

        HashMap<String, String> paramsData = new HashMap<String, String>();
        paramsData.put("type", requestType);
        paramsData.put("UserType", Utils.app_type);

        if (requestType.equalsIgnoreCase("GenerateCustomer")) {
            paramsData.put("iUserId", generalFunctions.getMemberId());
        } else if (requestType.equalsIgnoreCase("addMoneyUserWalletMpesaFlutterWave")) {
            paramsData.put("iMemberId", generalFunctions.getMemberId());
            paramsData.put("fAmount", amount);
        }


        ExecuteWebServerUrl exeWebServer = new ExecuteWebServerUrl(activity, paramsData);
        exeWebServer.setLoaderConfig(activity, true, generalFunctions);
        exeWebServer.setDataResponseListener(response -> {

            // The HUD is dismissed before any branch runs, so it is closed even when the reply is
            // empty.
            if(progressHud!=null){
                progressHud.dismiss();
            }

            if (response != null && !response.equals("")) {

                if (GeneralFunctions.checkDataAvail(Utils.action_str, response)) {

                    // Configured before loadUrl so the clients, the JavaScript bridge and the
                    // settings already apply to the first page.
                    configureWebView();
                    webView.loadUrl(generalFunctions.getJsonValue(Utils.message_str, response));
                } else {

                    String displayError = generalFunctions.retrieveLangLBl("", generalFunctions.getJsonValue(Utils.message_str, response));
                    generalFunctions.showGeneralMessage("", displayError);

                }
            } else {
                // A null or empty reply gives the generic error, and no page is loaded.
                generalFunctions.showError();

            }

        });
        exeWebServer.execute();
    }

    /**
     * Shows a non-cancelable OK alert. When isClickToGetWallet is true, OK starts a wallet refresh
     * with the same message. Otherwise OK presses the CardPaymentActivity back button if there is
     * one, or finishes the activity when finish_act is true.
     */
    public void showAlert(String messageStr, final boolean finish_act, final boolean isClickToGetWallet) {
        final GenerateAlertBox alertBox = new GenerateAlertBox(activity);
        alertBox.setContentMessage("", messageStr);
        alertBox.setCancelable(false);
        alertBox.setPositiveBtn(generalFunctions.retrieveLangLBl("", "LBL_BTN_OK_TXT"));
        alertBox.setBtnClickList(btn_id -> {
            if (btn_id == 1) {
                if (isClickToGetWallet) {
                    getWalletBalDetails(messageStr);
                } else {
                    if (cardPaymentAct != null) {
                        cardPaymentAct.backImgView.performClick();
                    } else if (finish_act) {
                        activity.finish();
                    }
                }
            }
        });
        alertBox.showAlertBox();
    }

    /**
     * Back moves through the WebView history while it can; otherwise the activity is finished. The
     * key is reported as handled in both cases.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {

            webView.goBack();

            return true;
        } else {
            activity.finish();
        }
        return true;
    }

    private void collectGarbage() {
        Utils.runGC();
    }


    /**
     * Cookies are cleared before the first load. myWebClient keeps navigation in this view and
     * watches the redirects, and MyWebChromeClient hosts popups. The bridge named
     * IframeVideoPlayerApp forwards page events to the observer, whose listener here only logs
     * them.
     */
    private void configureWebView() {
        clearCookies(activity.getApplication());
        webView.setWebViewClient(new myWebClient());
        chromeClient = new MyWebChromeClient();
        webView.setWebChromeClient(chromeClient);


        iframeObserver.register(new IframeAppListener() {
            @Override
            public void onVastEvent(String message) {
                Utils.printLog("PayMentUrl", "onVastEvent  >>> " + message);
            }
        });

        webView.addJavascriptInterface(
                new IframeAppInterface(activity, iframeObserver),
                "IframeVideoPlayerApp");

        WebSettings websettings = webView.getSettings();
        websettings.setJavaScriptEnabled(true);
        websettings.setJavaScriptCanOpenWindowsAutomatically(true);


        // Plugins are switched on only below KitKat.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            websettings.setPluginState(WebSettings.PluginState.ON);
        }
        websettings.setSaveFormData(false);
        websettings.setSupportZoom(true);
        // No cache and no saved form data, so every load is fetched again.
        websettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        websettings.setDomStorageEnabled(true);
        // Multiple-window support together with automatic window opening is what lets the page's
        // window requests reach onCreateWindow.
        websettings.setSupportMultipleWindows(true);
        websettings.setMediaPlaybackRequiresUserGesture(false);
        websettings.setAllowFileAccessFromFileURLs(false);
        websettings.setAllowUniversalAccessFromFileURLs(false);

    }


    public class MyWebChromeClient extends WebChromeClient {

        /**
         * Hosts a window the page opens. The container is emptied, a new full-screen WebView is
         * added, and that WebView is handed back through the WebViewTransport in resultMsg;
         * sendToTarget lets WebView load the window into it. Returning true reports that the
         * window was created.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {

            // Processing mode is switched on only when both the card activity and the fragment
            // exist. The child's onPageFinished switches it off again.
            if (cardPaymentAct != null && addCardFragment != null) {
                addCardFragment.setProcessingMode();
            }

            loadingView.setVisibility(View.VISIBLE);

            final WebView newWebView;
            // Removing every view also detaches the original WebView, so the popup takes its place
            // in the container.
            webViewContainer.removeAllViews();
            popupLayout.setVisibility(View.VISIBLE);
            newWebView = new WebView(activity);

            WebSettings settings = newWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setSupportMultipleWindows(true);
            settings.setUseWideViewPort(false);

            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {

                    loadingView.setVisibility(View.GONE);

                    if (cardPaymentAct != null && addCardFragment != null) {
                        addCardFragment.closeProcessingMode();
                    }
                }
            });

            // The popup is sized to the full display in pixels.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int chromeWidth = displayMetrics.widthPixels;
            int chromeHeight = displayMetrics.heightPixels;

            newWebView.setLayoutParams(new RelativeLayout.LayoutParams(chromeWidth, chromeHeight));

            webViewContainer.addView(newWebView);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();


            Animation slide_up = AnimationUtils.loadAnimation(activity, R.anim.slide_up_anim);
            popupLayout.startAnimation(slide_up);

            return true;
        }

    }


    public class myWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return openInView(url, view);
        }

        @TargetApi(Build.VERSION_CODES.N)

        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                WebResourceRequest request) {

            Uri uri = request.getUrl();
            return openInView(uri.toString(), view);
        }

        /**
         * Loads each requested URL in the same view and returns true, so it is never handed to an
         * outside browser or app.
         */
        private boolean openInView(String url, WebView view) {
            view.loadUrl(url);
            Utils.printLog("PayMentUrl", "New overRided Url::" + url);

            return true;
        }


        @Override
        public void onLoadResource(WebView view, String url) {

            Utils.printLog("PayMentUrl", "onLoadResource Url::" + url);

            super.onLoadResource(view, url);
        }


        /**
         * Each start shows the loading view, marks loadingState, and then runs redirectHandling on
         * the URL.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            pageLoading = false;
            Utils.printLog("PayMentUrl", "::" + url);
            super.onPageStarted(view, url, icon);
            loadingState = 1;
            loadingView.setVisibility(View.VISIBLE);
            if (!pageLoading) {
                pendingRedirect = true;
            }
            redirectHandling(url, view);
            pageLoading = false;

        }

        /**
         * Checks the success URL first, then the failure URL. On success the default text depends
         * on whether amount is non-empty: a wallet credit or a card registration. A card activity
         * then gets an alert whose OK starts the wallet refresh; otherwise the refresh starts at
         * once.
         */
        public void redirectHandling(String url, WebView view) {

            String message = "";
            if (url.contains(successUrl)) {

                if (cardPaymentAct != null && addCardFragment != null) {
                    addCardFragment.closeProcessingMode();
                }
                // Stops the redirect target from loading and hides the loader.
                view.stopLoading();
                loadingView.setVisibility(View.GONE);

                message = Utils.checkText(amount) ?
                        generalFunctions.retrieveLangLBl("Entered amount is successfully credited into your account.", "LBL_WALLET_MONEY_CREDITED") :
                        generalFunctions.retrieveLangLBl("Your card detail register successfully.", "LBL_SUCESS_ADD_BRAINTREE_TXT");

                // If the URL has "&message=", the text substringAfterLast returns after it
                // replaces the default, with only "%20" turned into spaces. For example,
                // "...&message=Card%20saved" gives "Card saved".
                if (Utils.checkText(url) && url.contains("&message=")) {
                    String msg = paymentUtils.substringAfterLast(url, "&message=");
                    if (Utils.checkText(msg)) {
                        message = msg.replaceAll("%20", " ");
                    }
                }

                if (cardPaymentAct != null) {
                    showAlert(message, false, true);
                } else {
                    getWalletBalDetails(message);
                }


            } else if (url.contains(failureUrl)) {

                if (cardPaymentAct != null && addCardFragment != null) {
                    addCardFragment.closeProcessingMode();
                }

                message = generalFunctions.retrieveLangLBl("", "LBL_REQUEST_FAILED_PROCESS");
                if (Utils.checkText(url) && url.contains("&message=")) {
                    String msg = paymentUtils.substringAfterLast(url, "&message=");

                    if (Utils.checkText(msg)) {
                        message = msg.replaceAll("%20", " ");
                    }
                }

                view.stopLoading();
                loadingView.setVisibility(View.GONE);
                // Failure alert: OK presses the card activity's back button if there is one;
                // otherwise it only closes the alert.
                showAlert(message, false, false);

            }

        }

        /**
         * This older callback shows the generic error for each error it receives and logs the
         * details.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {

            generalFunctions.showError();

            Utils.printLog("PayMentUrl", "description" + description);
            Utils.printLog("PayMentUrl", "errorCode" + errorCode);
            Utils.printLog("PayMentUrl", "failingUrl" + failingUrl);


        }

        /**
         * The loading view is hidden once loadingState is 1. The flags end cleared, ready for the
         * next start.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            if (!pendingRedirect) {
                pageLoading = true;
            }
            if (loadingState == 1) {
                loadingView.setVisibility(View.GONE);
            }
            if (!pageLoading || pendingRedirect) {
                pendingRedirect = false;
            }

        }


    }

    /**
     * Fetches the user details with getDetail, asks for a device token, and stores the message
     * JSON as User_Profile. A card activity receives that profile. Otherwise the message is shown,
     * and OK finishes the activity. An empty reply or a false action flag does nothing more.
     */
    public void getWalletBalDetails(final String message) {

        final HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("type", "getDetail");
        parameters.put("iUserId", generalFunctions.getMemberId());
        parameters.put("vDeviceType", "Android");
        parameters.put("UserType", Utils.app_type);
        parameters.put("AppVersion", AppFunctions.getAppVersion());

        ExecuteWebServerUrl exeWebServerUrl = new ExecuteWebServerUrl(activity, parameters);
        exeWebServerUrl.setLoaderConfig(activity, true, generalFunctions);
        exeWebServerUrl.setIsDeviceTokenGenerate(true, "vDeviceToken", generalFunctions);
        exeWebServerUrl.setDataResponseListener(responseString -> {

            if (responseString != null && !responseString.equals("")) {
                boolean isDataAvail = GeneralFunctions.checkDataAvail(Utils.action_str, responseString);

                String response = generalFunctions.getJsonValue(Utils.message_str, responseString);


                if (isDataAvail) {
                    generalFunctions.storeData("User_Profile", response);

                    if (cardPaymentAct != null) {
                        cardPaymentAct.changeUserProfileJson(response);

                    } else {
                        showAlert(message, true, false);
                    }


                }

            }
        });
        exeWebServerUrl.execute();
    }


}
