/*
 * Shared set-up for the SDK tests. Before each test it starts a fresh GatewayStandIn on a free
 * port, points Constants.devGatewayUrl at it and creates a bare Activity as the merchant. order
 * builds a valid dev-mode order, and openSecurePage pays and opens WebViewActivity from the intent
 * the merchant started, keeping that intent in secure for transactionId. land fakes the page
 * reaching a URL, await polls the main looper until a value appears, and alertMessage reads the
 * latest alert.
 */
package com.calmeria.qpayandroidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.calmeria.qpayandroidsdk.activities.WebViewActivity;
import com.calmeria.qpayandroidsdk.base.Constants;
import com.calmeria.qpayandroidsdk.base.QpaySdk;

import gateway.GatewayStandIn;

import java.math.BigDecimal;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

//a merchant activity that pays through the SDK against the gateway stand-in
public abstract class PaymentTestBase {

    /**
     * Must equal the pair the server is built with; any other key gives the "Invalid signature."
     * refusal.
     */
    static final String GATEWAY_ID = "merchant-1", SECRET_KEY = "secret-1";

    GatewayStandIn gateway;
    Activity merchant;
    Intent secure;

    @Before
    public void startGateway() throws Exception {
        gateway = new GatewayStandIn(GATEWAY_ID, SECRET_KEY);
        // Reset before every test, since each server has a new port.
        Constants.devGatewayUrl = gateway.url();
        merchant = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void stopGateway() {
        // Runs after each test, failed or not, so the port is freed.
        gateway.stop();
    }

    /**
     * Each call builds a new order with every field valid, since QpaySdkTest checks that
     * checkValidation returns true for it. Only the key varies, so a test can force a signature
     * refusal.
     */
    QpaySdk order(String secretKey) {
        QpaySdk order = new QpaySdk(merchant);
        order.setName("Jane Doe");
        order.setAddress("1 Main Street");
        order.setCity("Doha");
        order.setState("Doha");
        order.setCountry("QA");
        order.setPhone("5550100");
        order.setEmail("jane@shop.example");
        order.setCurrency("QAR");
        order.setAmount(new BigDecimal("10.5"));
        order.setDescription("Order 42");
        order.setGatewayId(GATEWAY_ID);
        order.setSecretKey(secretKey);
        order.setReferenceId("ref-42");
        order.setMode("dev");
        return order;
    }

    //pays and opens the secure page as the merchant's activity would
    WebViewActivity openSecurePage() throws InterruptedException {
        order(SECRET_KEY).doPayment();
        // Kept in a field for transactionId(). await throws AssertionError if no activity is
        // started within about 10 s.
        secure = await(() -> shadowOf(merchant).getNextStartedActivity());
        return Robolectric.buildActivity(WebViewActivity.class, secure).setup().get();
    }

    /**
     * Needs openSecurePage() first, because it reads the "url" extra of secure.
     */
    String transactionId() {
        return Uri.parse(secure.getStringExtra("url")).getQueryParameter("transactionId");
    }

    //plays the renderer: the WebView has landed on the url
    static void land(WebViewActivity page, String url) {
        WebView view = page.findViewById(R.id.webview);
        // Robolectric renders nothing, so the client's onPageFinished is called directly.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    //Volley answers on its own threads and delivers on the main looper
    static <T> T await(Supplier<T> result) throws InterruptedException {
        // 200 rounds of 50 ms give about 10 s. The looper is idled before each check so results
        // posted to the main thread run first, and the first non-null value is returned.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no result in 10 s");
    }

    //the message of the latest alert, unless that is the loader
    static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so the loader would otherwise be read as an alert.
        // The result is null when there is no alert or when the loader is the latest one.
        return alert == null || alert instanceof ProgressDialog ? null : shadowOf(alert).getMessage().toString();
    }
}
