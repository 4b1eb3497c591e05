/*
 * Payment entry point: the caller fills the inherited payment fields, then calls doPayment from an
 * Activity. doPayment runs checkValidation, signs gatewayId, amount and referenceId with
 * createSecureHash and sign, and posts a "capture" request whose JSON body createJsonParams builds
 * from those fields. A success reply's secureUrl is opened in WebViewActivity with
 * startActivityForResult, and the outcome comes back to the activity's onActivityResult.
 * Validation errors, offline state and failed replies are shown as alert popups on the same
 * activity. The signature fields must be set before the request is queued, because Volley builds
 * the body only when it sends.
 */
package com.calmeria.qpayandroidsdk.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calmeria.qpayandroidsdk.activities.WebViewActivity;
import com.calmeria.qpayandroidsdk.service.PaymentGatewayTO;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class QpaySdk extends PaymentGatewayTO implements Serializable {

    /**
     * Holds the message of the first failed check in checkValidation; doPayment shows it when
     * validation fails.
     */
    private String mMessageString = "";
    /**
     * Shows dialogs and popups, and launches WebViewActivity, whose result returns to this
     * activity's onActivityResult.
     */
    private Activity mCntxt;
    private String urlString = "";

    public QpaySdk(Activity contxt) {
        this.mCntxt = contxt;
    }

    /**
     * Validates the payment data, requests a secure payment URL from the gateway
     * and opens it in WebViewActivity on success.
     */
    public void doPayment() {

        try {
            if (checkValidation()) {
                if (SdkUtils.isNetworkAvailable(mCntxt)) {

                    // A new loader for each call, dismissed by whichever listener runs.
                    final ProgressDialog loader = new ProgressDialog(mCntxt);
                    loader.setMessage("Loading...");
                    loader.setCancelable(false);
                    loader.show();

                    // Same mode-to-address mapping as WebViewActivity; an unmatched mode keeps the
                    // previous urlString, which starts empty.
                    if (getMode().equalsIgnoreCase("dev")) {
                        urlString = Constants.devGatewayUrl;
                    } else if (getMode().equalsIgnoreCase("test")) {
                        urlString = "https://demopaymentapi.paygate.example/api/gateway/v2.0";
                    } else if (getMode().equalsIgnoreCase("live")) {
                        urlString = "https://paygate.example:9100/api/gateway/v2.0";
                    }
                    // Must run before the request is queued: getBody calls createJsonParams on
                    // send, which reads signature, signatureFields, token and action from these
                    // fields.
                    setSignature(createSecureHash(getGatewayId(), getAmount(), getReferenceId(), getSecretKey()));
                    setSignatureFields("gatewayId,amount,referenceId");
                    setToken(true);
                    // "capture" starts the payment, while WebViewActivity later sends "status" for
                    // the same gateway to confirm it.
                    setAction("capture");
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, urlString,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String res) {
                                    try {
                                        if (loader != null) {
                                            if (loader.isShowing()) {
                                                loader.dismiss();
                                            }
                                        }
                                        JSONObject json = new JSONObject(res);
                                        String status = json.optString("status");
                                        // The gateway's reason text is what the popup shows when
                                        // status is not success.
                                        String message = json.optString("reason");

                                        if (status.equalsIgnoreCase("success")) {

                                            // optString gives "" if secureUrl is missing, and
                                            // WebViewActivity would then load an empty URL.
                                            String urlDataString = json.optString("secureUrl");

                                            Intent webIntent = new Intent(mCntxt, WebViewActivity.class);
                                            webIntent.putExtra("url", urlDataString);
                                            webIntent.putExtra("gatewayId", getGatewayId());
                                            webIntent.putExtra("secretKey", getSecretKey());
                                            // Passed as text; WebViewActivity parses it back into
                                            // a BigDecimal before signing the status request.
                                            webIntent.putExtra("amount", getAmount().toString());
                                            webIntent.putExtra("referenceId", getReferenceId());
                                            webIntent.putExtra("mode", getMode());
                                            // Request code 101 identifies this flow in the
                                            // caller's onActivityResult, where the result carries
                                            // WebViewActivity's "data" extra.
                                            mCntxt.startActivityForResult(webIntent, 101);

                                        } else {
                                            SdkUtils.showAlertPopUp(mCntxt, message);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    try {
                                        if (loader != null) {
                                            if (loader.isShowing()) {
                                                loader.dismiss();
                                            }
                                        }
                                        // Network and HTTP failures all get this fixed message;
                                        // the gateway's own reason is not read on this path.
                                        SdkUtils.showAlertPopUp(mCntxt, "There is some error in payment, plese try after some time.");
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                    ) {
                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            // Built when Volley sends the request, so it reflects the field values
                            // at that moment.
                            return createJsonParams().toString().getBytes();
                        }

                        @Override
                        public String getBodyContentType() {
                            return "application/json;";
                        }

                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> params = new HashMap<>();
                            return params;
                        }
                    };


                    // This capture call waits 30 seconds with Volley's default retries, unlike the
                    // status check, which uses the values in Constants.
                    int socketTimeout = 30000;
                    DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                    stringRequest.setRetryPolicy(policy);
                    // One queue per payment attempt, stopped once its only request finishes.
                    final RequestQueue requestQueue = Volley.newRequestQueue(mCntxt);
                    requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
                        @Override
                        public void onRequestFinished(Request<String> request) {
                            requestQueue.stop();
                        }
                    });
                    requestQueue.add(stringRequest);
                } else {

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("status", "error");
                    jsonObject.put("reason", "No Internet connection available.");
                    SdkUtils.showAlertPopUp(mCntxt, "No Internet connection available.");
                }
            } else {
                // Validation failed, so the first failed rule's message from checkValidation is
                // shown and nothing is sent.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", "error");
                jsonObject.put("reason", mMessageString);
                SdkUtils.showAlertPopUp(mCntxt, mMessageString);
            }
        } catch (Exception ex) {
            // Any exception, such as a null mode in the compare above, is only printed; no popup
            // appears.
            ex.printStackTrace();
        }
    }

    //create signature
    public static String createSecureHash(String gatewayId, BigDecimal amount, String referenceId, String secretKey) {
        // Both sides must sign two decimals: 25.5 becomes 25.50 and 9.999 becomes 10.00, giving
        // "gatewayId=G1,amount=25.50,referenceId=R7". A null amount throws here, which
        // checkValidation rules out first.
        amount = amount.multiply(new BigDecimal("1.00")).setScale(2, RoundingMode.HALF_DOWN);

        String input = "gatewayId=" + gatewayId + "," + "amount="
                + amount.toString() + "," + "referenceId=" + referenceId;

        return sign(input, secretKey);
    }

    //sign the data
    public static String sign(String input, String key) {
        // Same HMAC-SHA256 and Base64 steps as WebViewActivity.sign, so the two flows produce
        // matching signatures for the same text and key.
        String hash = null;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            hash = Base64.encodeToString(sha256_HMAC.doFinal(input.getBytes())
                    , Base64.DEFAULT);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * check validation
     *
     * @return true if valid
     */
    public boolean checkValidation() {
        // Rules run in a fixed order and the first failure sets mMessageString and returns false,
        // so the caller sees one error at a time.
        String regex = "";
        Pattern pattern = null;
        Matcher matcher = null;


        if (name != null && name.length() > 0) {

        } else {

            mMessageString = "Validation failed, name is a required field.";
            return false;
        }
        // The length check runs after the presence check, so name is known to be non-null here;
        // the same order guards each later length check.
        if (name.length() > 128) {
            mMessageString = "Maximum length should be 128.";
            return false;
        }
        if (address != null && address.length() > 0) {

        } else {
            mMessageString = "Validation failed, address is a required field.";
            return false;
        }
        if (address.length() > 255) {
            mMessageString = "Maximum length should be 255.";
            return false;
        }
        if (city != null && city.length() > 0) {

        } else {

            mMessageString = "Validation failed, city is a required field.";
            return false;
        }
        if (city.length() > 32) {
            mMessageString = "Maximum length should be 32.";
            return false;
        }
        // Only letters and whitespace are allowed, and the length limit follows: "IN" passes,
        // "IND" passes the pattern but fails the two-character limit, and "I1" fails the pattern.
        if (country != null && country.length() > 0) {

            //Check if Alphabetic
            regex = "^^[a-zA-Z\\s]+$";
            pattern = Pattern.compile(regex);
            matcher = pattern.matcher(country);
            if (!matcher.matches()) {
                mMessageString = "Validation failed, Invlalid country.";
                return false;
            }

        } else {

            mMessageString = "Validation failed, country is a required field.";
            return false;
        }
        if (country.length() > 2) {
            mMessageString = "2 digit ISO2 country code should be passed.";
            return false;
        }
        // Phone is checked only for presence, with no format or length rule.
        if (phone != null && phone.length() > 0) {

        } else {

            mMessageString = "Validation failed, phone is a required field.";
            return false;
        }
        if (email != null && email.length() > 0) {

            //Check if valid email
            regex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
                    "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

            pattern = Pattern.compile(regex);
            matcher = pattern.matcher(email);
            if (!matcher.matches()) {
                mMessageString = "Validation failed, Invalid email.";
                return false;
            }
        } else {

            mMessageString = "Validation failed, email is a required field.";
            return false;
        }
        // The length is checked after the pattern, so a well-formed address longer than 40
        // characters still fails here.
        if (email.length() > 40) {
            mMessageString = "Maximum length should be 40";
            return false;
        }
        if (currency != null && currency.length() > 0) {
            //Check if Alphabetic
            regex = "^[a-zA-Z]+$";
            pattern = Pattern.compile(regex);
            matcher = pattern.matcher(currency);
            if (!matcher.matches()) {
                mMessageString = "Validation failed, Invalid currency";
                return false;
            }
        } else {

            mMessageString = "Validation failed, currency is a required field.";
            return false;
        }
        // The pattern allows only letters, so with this limit "USD" passes while "US1" or "DOLL"
        // fail.
        if (currency.length() > 3) {
            mMessageString = "Maximum length should be 3";
            return false;
        }
        if (amount != null) {

        } else {
            mMessageString = "Validation failed, amount is a required field.";
            return false;
        }
        // Rejects any amount whose text form BigDecimal cannot parse; the parsed value itself is
        // discarded.
        try {
            BigDecimal decimal = new BigDecimal(amount.toString());
        } catch (Exception ex) {
            mMessageString = "Validation failed, invalid amount.";
            return false;
        }
        // Letters, digits, whitespace and hyphens only, so "Order 12-A" passes while "Order #12"
        // fails.
        if (description != null && description.length() > 0) {
            //Check for [a-zA-Z0-9 -]
            regex = "^[a-zA-Z0-9\\s-]+$";
            pattern = Pattern.compile(regex);
            matcher = pattern.matcher(description);
            if (!matcher.matches()) {
                mMessageString = "Validation failed, Invalidn description.";
                return false;
            }
        } else {

            mMessageString = "Validation failed, description is a required field.";
            return false;
        }
        if (description.length() > 255) {
            mMessageString = "Maximum length should be 255";
            return false;
        }

        if (gatewayId != null && gatewayId.length() > 0) {
        } else {

            mMessageString = "Validation failed, gateway Id is a required field.";
            return false;
        }
        // State is never checked, so it may be missing and is then left out of the JSON body.
        return true;
    }

    //create json object for web request
    private JSONObject createJsonParams() {
        // Maps the inherited fields to the capture request body; org.json's put with a null value
        // removes the key, so unset optional fields are simply omitted.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("gatewayId", gatewayId);
            jsonObject.put("token", token);
            jsonObject.put("signatureFields", signatureFields);
            jsonObject.put("name", name);
            jsonObject.put("address", address);
            jsonObject.put("city", city);
            jsonObject.put("state", state);
            jsonObject.put("country", country);
            jsonObject.put("email", email);
            jsonObject.put("currency", currency);
            jsonObject.put("action", action);
            jsonObject.put("phone", phone);
            jsonObject.put("amount", amount);
            jsonObject.put("mode", mode);
            jsonObject.put("description", description);
            jsonObject.put("signature", signature);
            jsonObject.put("referenceId", referenceId);
            // Tags the request as coming from this mobile SDK, next to the caller's own fields.
            jsonObject.put("source", "mobileSdk");

        } catch (JSONException e) {
        }
        return jsonObject;
    }

}
