/*
 * Checks QpaySdk from the merchant's side against the gateway server from PaymentTestBase. A valid
 * order must start WebViewActivity for result with the order's values as extras, and a wrong key
 * must show the gateway's refusal reason. Each validation rule must show its own alert, a missing
 * network must give an alert on both the page and a new payment, and both createSecureHash methods
 * must give fixed strings. Every test gets a fresh server and merchant from the base class.
 */
package com.calmeria.qpayandroidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.calmeria.qpayandroidsdk.activities.WebViewActivity;
import com.calmeria.qpayandroidsdk.base.QpaySdk;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class QpaySdkTest extends PaymentTestBase {

    @Test
    public void paymentOpensTheGatewaysSecurePage() throws Exception {
        order(SECRET_KEY).doPayment();

        // Waits, because the activity is started only after the gateway answers; this call also
        // takes the intent out of the shadow's queue.
        IntentForResult started = await(() -> shadowOf(merchant).getNextStartedActivityForResult());
        assertEquals(101, started.requestCode);
        Intent intent = started.intent;
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        Uri url = Uri.parse(intent.getStringExtra("url"));
        // Only host and port are compared, since the secure URL's path and query come from the
        // gateway.
        assertEquals(Uri.parse(gateway.url()).getAuthority(), url.getAuthority());
        assertTrue(url.getQueryParameter("transactionId").length() > 0);
        assertEquals(GATEWAY_ID, intent.getStringExtra("gatewayId"));
        assertEquals(SECRET_KEY, intent.getStringExtra("secretKey"));
        // The amount goes as text and keeps the BigDecimal's scale: 10.5 stays "10.5".
        assertEquals("10.5", intent.getStringExtra("amount"));
        assertEquals("ref-42", intent.getStringExtra("referenceId"));
        assertEquals("dev", intent.getStringExtra("mode"));
    }

    @Test
    public void refusedPaymentShowsTheGatewaysReason() throws Exception {
        order("wrong-key").doPayment();

        // The text is the "reason" the server puts in its refusal, shown as an alert.
        assertEquals("Invalid signature.", await(PaymentTestBase::alertMessage));
        // A refused order must start no activity.
        assertNull(shadowOf(merchant).getNextStartedActivityForResult());
    }

    @Test
    public void eachValidationRuleShowsItsMessageAndSendsNothing() {
        // The unchanged order passes, so each failure below comes from the single change its
        // lambda makes.
        assertTrue(order(SECRET_KEY).checkValidation());
        // LinkedHashMap runs the rules in the listed order. Each message must be unique, or a
        // later rule would replace an earlier one.
        Map<String, Consumer<QpaySdk>> rules = new LinkedHashMap<>();
        rules.put("Validation failed, name is a required field.", order -> order.setName(""));
        rules.put("Maximum length should be 128.", order -> order.setName("a".repeat(129)));
        rules.put("Validation failed, address is a required field.", order -> order.setAddress(null));
        rules.put("Maximum length should be 255.", order -> order.setAddress("a".repeat(256)));
        rules.put("Validation failed, city is a required field.", order -> order.setCity(""));
        rules.put("Maximum length should be 32.", order -> order.setCity("a".repeat(33)));
        rules.put("Validation failed, country is a required field.", order -> order.setCountry(""));
        rules.put("Validation failed, Invlalid country.", order -> order.setCountry("Q1"));
        rules.put("2 digit ISO2 country code should be passed.", order -> order.setCountry("QAT"));
        rules.put("Validation failed, phone is a required field.", order -> order.setPhone(""));
        rules.put("Validation failed, email is a required field.", order -> order.setEmail(""));
        rules.put("Validation failed, Invalid email.", order -> order.setEmail("jane@shop"));
        // 30 letters plus "@shop.example" makes 43 characters, over the 40 limit, while the
        // address itself is well formed.
        rules.put("Maximum length should be 40", order -> order.setEmail("a".repeat(30) + "@shop.example"));
        rules.put("Validation failed, currency is a required field.", order -> order.setCurrency(""));
        rules.put("Validation failed, Invalid currency", order -> order.setCurrency("QA1"));
        rules.put("Maximum length should be 3", order -> order.setCurrency("QATR"));
        rules.put("Validation failed, amount is a required field.", order -> order.setAmount(null));
        rules.put("Validation failed, description is a required field.", order -> order.setDescription(""));
        rules.put("Validation failed, Invalidn description.", order -> order.setDescription("Order #42"));
        rules.put("Maximum length should be 255", order -> order.setDescription("a".repeat(256)));
        rules.put("Validation failed, gateway Id is a required field.", order -> order.setGatewayId(""));

        // A fresh order per rule keeps exactly one field wrong. The alert is read without waiting,
        // so validation must fail before any request is sent, and each failure's new alert becomes
        // the latest one.
        for (Map.Entry<String, Consumer<QpaySdk>> rule : rules.entrySet()) {
            QpaySdk order = order(SECRET_KEY);
            rule.getValue().accept(order);
            order.doPayment();
            assertEquals(rule.getKey(), alertMessage());
        }
    }

    @Test
    public void withoutNetworkPaymentAndStatusCheckSayNoInternet() throws Exception {
        WebViewActivity page = openSecurePage();
        // With no active network info, SdkUtils.isNetworkAvailable returns false. It is cut only
        // after the page has opened, so the page loads but its status check finds no network.
        shadowOf(merchant.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        land(page, gateway.successUrl(transactionId()));
        AlertDialog pageAlert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet connection available.", alertMessage());
        // Without network the page stays open instead of returning a result.
        assertFalse(page.isFinishing());

        order(SECRET_KEY).doPayment();
        // Proves a second alert was shown, not the page's one read again.
        assertNotSame(pageAlert, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("No Internet connection available.", alertMessage());
    }

    @Test
    public void signaturesAreTheHmacThatTheGatewayChecks() {
        // The expected strings end in a newline; GatewayStandIn trims the signature it receives
        // before comparing.
        assertEquals("uDotvcUs8qVo9sLQhozWc8UnpyTN/81V2fZs0DU8naE=\n",
                QpaySdk.createSecureHash(GATEWAY_ID, new BigDecimal("10.5"), "ref-42", SECRET_KEY));
        // The status-check form signs the transaction id in place of the reference id. The amount
        // has three decimals, which GatewayStandIn rounds HALF_DOWN to 10.55 before checking.
        assertEquals("9bnaaCTAqYV/1muHeDeuSF9TyIh50bqHWF/9sVlA67g=\n",
                WebViewActivity.createSecureHash(GATEWAY_ID, "10.555", "t-1", SECRET_KEY));
    }
}
