/*
 * Checks WebViewActivity as opened from the secure-page intent. It must load the url extra with
 * JavaScript, zoom and wide viewport on, and show a ProgressDialog when a page starts. On landing
 * at the success URL it must return a JSON result or an error message with RESULT_OK, and on the
 * cancel URL it must return that URL. The back key must step back in the WebView's history. Page
 * events are fired by hand through the WebViewClient held by the shadow, since Robolectric renders
 * nothing.
 */
package com.calmeria.qpayandroidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.calmeria.qpayandroidsdk.activities.WebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest extends PaymentTestBase {

    @Test
    public void loadsTheSecurePageWithItsLoader() throws Exception {
        WebViewActivity page = openSecurePage();
        WebView view = page.findViewById(R.id.webview);

        assertEquals(secure.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getBuiltInZoomControls());
        assertTrue(view.getSettings().getUseWideViewPort());
        // The loader appears only once a page start is reported, so the event is fired by hand.
        shadowOf(view).getWebViewClient().onPageStarted(view, secure.getStringExtra("url"), null);
        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader instanceof ProgressDialog && loader.isShowing());
    }

    @Test
    public void afterPayingTheStatusCheckComesBackToTheMerchant() throws Exception {
        WebViewActivity paid = openSecurePage();
        String paidId = transactionId();
        // Marked before landing, so the gateway's status check succeeds.
        gateway.markPaid(paidId);
        land(paid, gateway.successUrl(paidId));
        // resultData stays null until the page finishes, so await polls until the status answer
        // comes back.
        JSONObject data = new JSONObject(await(() -> resultData(paid)));
        assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());
        assertEquals("success", data.getString("status"));
        assertEquals(paidId, data.getString("transactionId"));
        assertEquals("ref-42", data.getString("referenceId"));

        // This transaction is never marked paid, so the server refuses it and the page returns a
        // fixed message instead of JSON, still with RESULT_OK.
        WebViewActivity unpaid = openSecurePage();
        land(unpaid, gateway.successUrl(transactionId()));
        assertEquals("There is some error in payment, plese try after some time.", await(() -> resultData(unpaid)));
        assertEquals(Activity.RESULT_OK, shadowOf(unpaid).getResultCode());

        WebViewActivity unreachable = openSecurePage();
        String returnUrl = gateway.successUrl(transactionId());
        // With the server stopped, the status request cannot connect, and the page gives the same
        // message as for a refusal.
        gateway.stop();
        land(unreachable, returnUrl);
        assertEquals("There is some error in payment, plese try after some time.", await(() -> resultData(unreachable)));
    }

    @Test
    public void cancelComesBackToTheMerchant() throws Exception {
        WebViewActivity page = openSecurePage();
        land(page, gateway.cancelUrl());

        // Cancel finishes the page right away, without waiting for a network answer.
        assertTrue(page.isFinishing());
        assertEquals(gateway.cancelUrl(), resultData(page));
    }

    @Test
    public void backStepsBackInTheWebViewWhileItCan() throws Exception {
        WebViewActivity page = openSecurePage();
        WebView view = page.findViewById(R.id.webview);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent lastBack = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        shadowOf(view).setCanGoBack(true);
        // While the WebView can go back, the key is consumed and FLAG_START_TRACKING stays unset,
        // so releasing it will not close the page.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals(0, back.getFlags() & KeyEvent.FLAG_START_TRACKING);

        //left to the activity, which tracks the key to go back on its release
        shadowOf(view).setCanGoBack(false);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, lastBack);
        assertEquals(KeyEvent.FLAG_START_TRACKING, lastBack.getFlags() & KeyEvent.FLAG_START_TRACKING);
    }

    /**
     * Null while the page is still open, which lets await use it as its condition.
     */
    private static String resultData(WebViewActivity page) {
        return page.isFinishing() ? shadowOf(page).getResultIntent().getStringExtra("data") : null;
    }
}
