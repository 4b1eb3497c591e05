/*
 * Runs one payment end to end under Robolectric. MerchantActivity fills and submits an order
 * through QpaySdk against a local GatewayStandIn server, and the test polls until the secure-page
 * intent has been started. It then opens WebViewActivity on that intent, marks the transaction
 * paid and fakes the page landing on the success URL. Once the page finishes, its result goes back
 * to the merchant's onActivityResult, which prints it.
 */
package com.calmeria.qpayandroidsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.calmeria.qpayandroidsdk.R;
import com.calmeria.qpayandroidsdk.activities.WebViewActivity;
import com.calmeria.qpayandroidsdk.base.Constants;
import com.calmeria.qpayandroidsdk.base.QpaySdk;

import gateway.GatewayStandIn;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A merchant app's part of a payment, run under Robolectric against the gateway stand-in:
 * mvn -q test -Dtest=PaymentExample
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {

    public static class MerchantActivity extends Activity {

        public void pay() {
            QpaySdk qpay = new QpaySdk(this);
            qpay.setName("Jane Doe");
            qpay.setAddress("1 Main Street");
            qpay.setCity("Doha");
            qpay.setState("Doha");
            qpay.setCountry("QA");
            qpay.setPhone("5550100");
            qpay.setEmail("jane@shop.example");
            qpay.setCurrency("QAR");
            qpay.setAmount(new BigDecimal("25.00"));
            qpay.setDescription("Order 1001");
            qpay.setReferenceId("order-1001");
            qpay.setGatewayId("merchant-1");
            qpay.setSecretKey("secret-1");
            qpay.setMode("dev");
            qpay.doPayment();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // 101 is the request code QpaySdkTest expects WebViewActivity to be started with. Per
            // WebViewActivityTest, the "data" extra holds JSON after a paid status check, an error
            // message when the check fails, or the cancel URL.
            if (requestCode == 101 && data != null) {
                System.out.println("Payment result: " + data.getStringExtra("data"));
            }
        }
    }

    @Test
    public void payAndPrintTheResult() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn("merchant-1", "secret-1");
        // The field is static and must be set before pay(), so the order goes to this server's
        // port.
        Constants.devGatewayUrl = gateway.url();
        MerchantActivity merchant = Robolectric.setupActivity(MerchantActivity.class);
        merchant.pay();

        Intent secure = null;
        for (int i = 0; i < 200 && secure == null; i++, Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            secure = shadowOf(merchant).getNextStartedActivity();
        }
        System.out.println("Secure URL opened: " + secure.getStringExtra("url"));
        // setup() runs the page's lifecycle with the intent that carries the "url" extra.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, secure).setup().get();

        //the customer pays on the gateway's page, which then sends the WebView to its return URL
        String transactionId = Uri.parse(secure.getStringExtra("url")).getQueryParameter("transactionId");
        // Must come before the landing, or the status check is refused with "Transaction is not
        // paid." and the result is an error message.
        gateway.markPaid(transactionId);
        WebView view = page.findViewById(R.id.webview);
        // Robolectric renders nothing, so the client's onPageFinished is called by hand with the
        // return URL.
        shadowOf(view).getWebViewClient().onPageFinished(view, gateway.successUrl(transactionId));
        // Finishing marks that the status check has answered and the page has set its result.
        for (int i = 0; i < 200 && !page.isFinishing(); i++, Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric does not deliver results by itself; receiveResult matches the intent to its
        // request code and calls the merchant's onActivityResult.
        shadowOf(merchant).receiveResult(secure, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        gateway.stop();
    }
}
