/*
 * Hosts the gateway's secure payment page in a WebView, watches each finished page for a return
 * URL carrying a status, and turns that into a result for the calling activity. onCreate reads the
 * URL, gateway id, secret key, amount and mode from the intent extras and loads the page. When a
 * page reports success with a transaction id, sendRequestAction posts a signed "status" request
 * built by createJsonParams, createSecureHash and sign, and the server's answer becomes the
 * activity result. A cancel or other status returns the return URL itself. Every path that ends
 * the activity sets RESULT_OK with a "data" extra.
 */
package com.calmeria.qpayandroidsdk.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calmeria.qpayandroidsdk.R;
import com.calmeria.qpayandroidsdk.base.Constants;
import com.calmeria.qpayandroidsdk.base.SdkUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends AppCompatActivity {

    private WebView mWebView;
    private ProgressDialog loader;

    /**
     * Set from the intent extras in onCreate; Bundle.getString gives null for a missing key, so an
     * absent extra replaces the empty default with null. mStatus and mTransactionId are filled
     * later from the return URL's query and feed the signed status request.
     */
    private String mUrlString = "", mGatewayId = "", mSecretKey = "", mAmount = "", mStatus = "",
    mTransactionId = "", mMode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);


        // One dialog is shared by page loads and the status request; it is not cancelable, so it
        // stays up until code dismisses it.
        loader = new ProgressDialog(WebViewActivity.this);
        loader.setTitle("PAYGATE");
        loader.setMessage("Loading...");
        loader.setCancelable(false);


        mWebView = findViewById(R.id.webview);
        // Lets the hosted payment page run its scripts inside this WebView.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Together with the wide viewport below, this zooms the page out so it fits the screen
        // width.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            mUrlString = bundle.getString("url");
            mGatewayId = bundle.getString("gatewayId");
            mSecretKey = bundle.getString("secretKey");
            mAmount = bundle.getString("amount");
            mMode = bundle.getString("mode");
            mWebView.loadUrl(mUrlString);
            mWebView.setWebViewClient(new WebViewClient() {


                @Override
                //show the web page in webview but not in web browser
                public boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest request) {
                    // The default WebViewClient answer is false, so every link and redirect loads
                    // in this WebView instead of being handed to an external browser.
                    return super.shouldOverrideUrlLoading(webview, request);
                }

                public void onPageStarted(WebView view, String url,
                                          Bitmap favicon) {

                    // Shown at every page start and dismissed in onPageFinished, so redirects make
                    // the dialog flash once per page.
                    loader.show();

                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    loader.dismiss();
                    // Result URLs are inspected only on API 21 and above; on older devices a
                    // return page never ends the activity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Log.i("response", url);
                        // The match is a plain substring test, so status must be the first query
                        // parameter. For ".../return?status=success&transactionId=T9" the loop
                        // sets mStatus to "success" and mTransactionId to "T9", and the status
                        // request is sent.
                        if (url != null && url.contains("?status=success")) {

                            Uri urlView = Uri.parse(url);
                            // Each pair is split at its first "=", and only the transactionId and
                            // status keys are kept; a later duplicate key overwrites an earlier
                            // one.
                            String[] pairs = urlView.getQuery().split("&");
                            for (String pair : pairs) {
                                int idx = pair.indexOf("=");
                                if (pair.substring(0, idx).equals("transactionId")) {
                                    mTransactionId = pair.substring(idx + 1);
                                }
                                if (pair.substring(0, idx).equals("status")) {
                                    mStatus = pair.substring(idx + 1);
                                }
                            }
                            // A value such as "successful" passes the substring test but fails
                            // this exact, case-insensitive compare, so the raw URL is returned to
                            // the caller instead of querying the server.
                            if (mStatus.equalsIgnoreCase("success")) {
                                // With success but no transactionId, nothing is sent and the
                                // activity stays on the current page.
                                if (!mTransactionId.equals("")) {
                                    sendRequestAction();
                                }
                            } else {
                                //send response to previous activity
                                setResult(RESULT_OK, getIntent().putExtra("data", url));
                                finish();
                            }
                        } else if (url != null && url.contains("?status=cancel")) {
                            //send response to previous activity
                            setResult(RESULT_OK, getIntent().putExtra("data", url));
                            // Cancel also returns RESULT_OK with the URL as data, so the caller
                            // tells outcomes apart only by reading the data string.
                            finish();
                        }
                    }

                    super.onPageFinished(view, url);
                }

                @Override
                public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                    super.onFormResubmission(view, dontResend, resend);
                }

            });
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history, and leaves the activity only once there is
        // no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Gateway address picked by mode in sendRequestAction; it keeps its previous value if the mode
     * matches none of the three names.
     */
    private String urlString = "";

    /**
     * Called from onPageFinished after a successful return; it confirms the payment with the
     * server before handing a result back.
     */
    public void sendRequestAction() {

        try {
            if (SdkUtils.isNetworkAvailable(WebViewActivity.this)) {

                loader.show();

                // "dev" reads its address from Constants, while "test" and "live" use fixed
                // addresses; the compare ignores case.
                if (mMode.equalsIgnoreCase("dev")) {
                    urlString = Constants.devGatewayUrl;
                } else if (mMode.equalsIgnoreCase("test")) {
                    urlString = "https://demopaymentapi.paygate.example/api/gateway/v2.0";
                } else if (mMode.equalsIgnoreCase("live")) {
                    urlString = "https://paygate.example:9100/api/gateway/v2.0";
                }

                StringRequest stringRequest = new StringRequest(Request.Method.POST, urlString,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                try {
                                    if (loader != null) {
                                        if (loader.isShowing()) {
                                            loader.dismiss();
                                        }
                                    }
                                    //parse the response after after getting 2xx response
                                    JSONObject jsonObject = new JSONObject(response);
                                    // optString yields "" when the key is missing, so a reply
                                    // without status takes the error branch.
                                    String status = jsonObject.optString("status");

                                    if (status.equalsIgnoreCase("success")) {
                                        // On success the whole raw JSON reply, not just the
                                        // status, is passed back as the data extra.
                                        setResult(RESULT_OK, getIntent().putExtra("data", response));
                                        finish();
                                    } else {
                                        String message = "There is some error in payment, plese try after some time.";
                                        setResult(RESULT_OK, getIntent().putExtra("data", message));
                                        finish();
                                    }
                                } catch (Exception ex) {
                                    // A reply that is not valid JSON lands here: the loader is
                                    // already gone, but no result is set and the activity stays
                                    // open.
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
                                    // Any network or HTTP failure gives the caller the same fixed
                                    // message as a non-success reply.
                                    String message = "There is some error in payment, plese try after some time.";
                                    setResult(RESULT_OK, getIntent().putExtra("data", message));
                                    finish();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                ) {
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        // The body is built when Volley sends the request, so it reflects the
                        // field values at that moment; getBytes uses the platform default charset.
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

                // Caching is off so every status check reaches the server.
                stringRequest.setShouldCache(false);
                // Timeout and retry count come from Constants, the same values for all modes.
                RetryPolicy policy = new DefaultRetryPolicy(Constants.socketTimeout, Constants.maxNumRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                stringRequest.setRetryPolicy(policy);


                // A fresh queue is made per call and stopped by the finish listener once its
                // single request completes, so its worker threads do not linger.
                final RequestQueue requestQueue = Volley.newRequestQueue(WebViewActivity.this, new HurlStack());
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
                // Offline, only an alert is shown; the activity stays on the return page with no
                // result set.
                SdkUtils.showAlertPopUp(WebViewActivity.this, "No Internet connection available.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //create json object for web request
    private JSONObject createJsonParams() {
        // If a put throws, the catch is empty and the partly filled object is still returned.
        JSONObject jsonObject = null;
        try {
            String signature = createSecureHash(mGatewayId, mAmount, mTransactionId, mSecretKey);
            // Names the signed fields in the same order createSecureHash joins them, so the server
            // can rebuild the signed string.
            String signatureFields = "gatewayId,amount,transactionId";

            jsonObject = new JSONObject();
            jsonObject.put("gatewayId", mGatewayId);
            jsonObject.put("signature", signature);
            jsonObject.put("signatureFields", signatureFields);
            // Asks the gateway for the state of an existing transaction rather than starting a new
            // one.
            jsonObject.put("action", "status");
            jsonObject.put("amount", mAmount);
            jsonObject.put("transactionId", mTransactionId);

        } catch (JSONException e) {
        }
        return jsonObject;
    }

    public static String createSecureHash(String gatewayId, String amount, String transactionId, String secretKey) {

        BigDecimal bdAmount = new BigDecimal(amount);
        // Fixes two decimals so both sides sign the same text: "10" becomes "10.00", "10.006"
        // becomes "10.01", and a tie like "10.005" rounds down to "10.00". A non-numeric amount
        // throws NumberFormatException here.
        bdAmount = bdAmount.multiply(new BigDecimal("1.00")).setScale(2, RoundingMode.HALF_DOWN);


        String input = "gatewayId=" + gatewayId + "," + "amount="
                + bdAmount.toString() + "," + "transactionId=" + transactionId;

        // For gateway G1, amount 10.00 and transaction T9 the signed text is
        // "gatewayId=G1,amount=10.00,transactionId=T9".
        return sign(input, secretKey);
    }


    //sign the data
    public static String sign(String input, String key) {
        String hash = null;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            // HMAC-SHA256 over the input's default-charset bytes, then Base64 with DEFAULT flags,
            // which wrap lines and end the text with a newline.
            hash = Base64.encodeToString(sha256_HMAC.doFinal(input.getBytes())
                    , Base64.DEFAULT);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // Null when any step throws, for example on a null key; createJsonParams then puts a null
        // signature, and org.json's put drops that key.
        return hash;
    }
}
