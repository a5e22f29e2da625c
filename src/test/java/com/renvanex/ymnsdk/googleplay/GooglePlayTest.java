/*
 * Drives the Google Play payment plugin through the payment and function executors and checks
 * billing setup, product caching, the pay flow and the notify step to the trade server. start
 * points the Datafun and trade hosts at the harness server and installs the public half of one RSA
 * key pair. It also resets BillingClient's static state and registers a recorder before launch, so
 * results from init are kept. Purchases are JSON texts signed with the private half, so the
 * plugin's check passes only when text and signature belong together. result waits for a code and
 * removes it, so each expected result is taken once, in the order the test asks for them.
 */
package com.renvanex.ymnsdk.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.renvanex.platform.AppHarness;
import com.renvanex.platform.jssupport.PaymentInterfaceExecutor;
import com.renvanex.platform.jssupport.UserInterfaceExecutor;
import com.renvanex.stub.StubServer;
import com.renvanex.ymnsdk.YmnSdkWrapper;
import com.renvanex.ymnsdk.feature.YmnCallback;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Google Play payment plugin as the app starts it, driven by the game's calls. Purchases are
 * handed to the billing stand-in signed with a key made here; results are read from a callback
 * registered like the game's.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
    private static final String GEMS = "com.renvanex.gems_60";
    private static final String GEMS_330 = "com.renvanex.gems_330";
    private static final String VIP = "com.renvanex.vip_month";
    /**
     * Purchases built with an account carry this path as their profile id, and notify requests are
     * read back from it.
     */
    private static final String NOTIFY = StubServer.NOTIFY_PATH;
    private static final String INAPP = BillingClient.SkuType.INAPP;
    private static final int OK = BillingClient.BillingResponseCode.OK;
    private static final int UNAVAILABLE = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
    /**
     * One key pair for all tests: its public key goes into the metadata and its private key signs
     * every purchase.
     */
    private static final KeyPair KEYS = keys();
    private final List<String> results = new ArrayList<>();
    private final YmnCallback recorder = (code, msg) -> results.add(code + " " + msg);

    @After
    public void tearDown() throws Exception {
        AppHarness.finish();
    }

    @Test
    public void initConnectsBillingOrReportsTheFailure() throws Exception {
        // With setup OK, init reports 205 and never 206.
        start(OK);
        assertTrue(sent(205));
        assertFalse(sent(206));
        // The app is finished and results cleared so the second start is judged alone.
        AppHarness.finish();

        results.clear();
        start(UNAVAILABLE);
        // BILLING_UNAVAILABLE is response code 3, which the 206 message puts before its reason.
        assertEquals("3|Billing setup failed", result(206));
        assertFalse(sent(205));
    }

    @Test
    public void productsAreCachedOnceAndInvalidDataIsReported() throws Exception {
        start(OK);
        // An empty skuArr caches nothing; the second call caches both products, keyed by sku.
        call("google_getAllProducts", "{\"skuArr\":[]}");
        call("google_getAllProducts", "{\"skuArr\":[\"" + GEMS + "\",\"" + GEMS_330 + "\"]}");
        AppHarness.idle();
        assertEquals(Set.of(GEMS, GEMS_330), plugin().mProducts.keySet());

        // A later call with another sku adds nothing, and the plugin's tag holds both logged
        // messages, one for the invalid data and one for the repeated call.
        call("google_getAllProducts", "{\"skuArr\":[\"" + VIP + "\"]}");
        AppHarness.idle();
        assertEquals(Set.of(GEMS, GEMS_330), plugin().mProducts.keySet());
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("googleplay")) {
            logged.add(item.msg);
        }
        assertTrue(logged.contains("传递的数据无效"));
        assertTrue(logged.contains("重复调用获取商品方法"));
    }

    @Test
    public void unpaidPayGives202AndChecksMissedSubscriptions() throws Exception {
        start(OK);
        // An owned subscription the app was never told about, carrying no account.
        Purchase sub = purchase(VIP, 1, null);
        BillingClient.owned.get(BillingClient.SkuType.SUBS).add(sub);
        int from = AppHarness.server.received().size();
        String order = id("G");
        // No nextPurchase is set, so the pay ends unpaid with 202 after the order is created at
        // /v2/order with the order id, product id and platform 30016.
        pay(order, "1001");
        result(202);
        JSONObject created = AppHarness.received(from, "/v2/order").get(0);
        assertEquals(order, created.getString("order_id"));
        assertEquals("1001", created.getString("product_id"));
        assertEquals("30016", created.getString("platform_id"));
        // The cached gems product has type INAPP.
        assertEquals(INAPP, plugin().mProducts.get(GEMS).getType());

        // The check after the cancel finds the owned subscription and asks for its status.
        assertEquals(VIP, result(30016));
        assertEquals(VIP, result(208));
        // The status query has an empty order id, since the purchase has no account, and carries
        // the subscription's own token.
        JSONObject query = AppHarness.received(from, NOTIFY).get(0);
        assertEquals("", query.getString("order_id"));
        assertEquals(sub.getPurchaseToken(), query.getJSONObject("purchase").getString("purchaseToken"));

        // The game pays for it again: the parked subscription is notified and acknowledged.
        pay(id("G"), "2001");
        // The 200 result for the new order names the subscription's sku; acknowledging happens
        // later, hence await.
        assertEquals(VIP, new JSONObject(result(200)).getString("sku"));
        AppHarness.await("subscription acknowledged", sub::isAcknowledged);
    }

    @Test
    public void paidPurchaseIsNotifiedThenConsumedOrAcknowledged() throws Exception {
        start(OK);
        int from = AppHarness.server.received().size();
        String order = id("G");
        Purchase gems = purchase(GEMS, 1, null);
        // nextPurchase is what the billing flow hands back for the next pay.
        BillingClient.nextPurchase = gems;
        pay(order, "1001");
        // 200 carries the game's order id and the sku, and the notify body repeats the order with
        // the purchase's signature.
        JSONObject paid = new JSONObject(result(200));
        assertEquals(order, paid.getString("order_id"));
        assertEquals(GEMS, paid.getString("sku"));
        JSONObject notified = AppHarness.received(from, NOTIFY).get(0);
        assertEquals(order, notified.getString("order_id"));
        assertEquals(gems.getSignature(), notified.getString("signature"));
        // An INAPP purchase is consumed after notify, which empties the owned list.
        AppHarness.await("gems consumed", () -> BillingClient.owned.get(INAPP).isEmpty());

        String subOrder = id("G");
        Purchase sub = purchase(VIP, 1, null);
        // A subscription is acknowledged instead of consumed and stays owned.
        BillingClient.nextPurchase = sub;
        pay(subOrder, "2001");
        assertEquals(VIP, new JSONObject(result(200)).getString("sku"));
        AppHarness.await("subscription acknowledged", sub::isAcknowledged);
        assertTrue(BillingClient.owned.get(BillingClient.SkuType.SUBS).contains(sub));
    }

    @Test
    public void pendingOrBadlySignedPurchaseEndsThePay() throws Exception {
        start(OK);
        int from = AppHarness.server.received().size();
        String order = id("G");
        // Purchase state 2 is pending, so the pay ends with 207 Pending and nothing is notified.
        BillingClient.nextPurchase = purchase(GEMS_330, 2, order);
        pay(order, "1002");
        assertEquals("Pending", result(207));

        order = id("G");
        // The JSON of one purchase with the signature of another (each has its own token).
        BillingClient.nextPurchase = new Purchase(purchase(GEMS, 1, order).getOriginalJson(),
                purchase(GEMS, 1, order).getSignature());
        // Each purchase call makes its own token, so the signature does not match the JSON: 201
        // reports a signature error and no notify is sent.
        pay(order, "1001");
        assertEquals("purchase signature error", result(201));
        assertTrue(AppHarness.received(from, NOTIFY).isEmpty());
    }

    @Test
    public void enterGameNotifiesMissedPurchasesOrParksThemForTheNextPay() throws Exception {
        start(OK);
        // A pay whose purchase the app never heard of: found in a new run, with no order of its
        // own, by the order as account id.
        String order = id("G");
        // The first pay ends unpaid; a new launch then finds a purchase whose account id is this
        // order.
        pay(order, "1001");
        result(202);
        AppHarness.finish();
        // Registered before launch so results from the new run's init are kept.
        YmnSdkWrapper.registCallback(recorder);
        AppHarness.launch();
        Purchase missed = purchase(GEMS, 1, order);
        BillingClient.owned.get(INAPP).add(missed);
        int from = AppHarness.server.received().size();
        // enterGame checks owned purchases: this one is notified under its own order, reported
        // with 200 and consumed.
        UserInterfaceExecutor.callFunction("enterGame");
        assertEquals(order, new JSONObject(result(200)).getString("order_id"));
        assertEquals(order, AppHarness.received(from, NOTIFY).get(0).getString("order_id"));
        AppHarness.await("missed purchase consumed", () -> BillingClient.owned.get(INAPP).isEmpty());

        // Without an account id the game learns the product (208) and pays for it again; the
        // parked purchase is then notified for the new order instead of a new billing flow.
        Purchase parked = purchase(GEMS, 1, null);
        // A purchase with no account cannot be matched to an order, so enterGame reports 208
        // naming product 1001 and keeps the purchase.
        BillingClient.owned.get(INAPP).add(parked);
        UserInterfaceExecutor.callFunction("enterGame");
        assertTrue(result(208).contains("product_id=1001"));
        from = AppHarness.server.received().size();
        String again = id("G");
        // The next pay for that product uses the kept purchase: its token is notified under the
        // new order, and no 202 comes from a billing flow.
        pay(again, "1001");
        assertEquals(again, new JSONObject(result(200)).getString("order_id"));
        JSONObject notified = AppHarness.received(from, NOTIFY).get(0);
        assertEquals(parked.getPurchaseToken(), notified.getJSONObject("purchase").getString("purchaseToken"));
        AppHarness.await("parked purchase consumed", () -> BillingClient.owned.get(INAPP).isEmpty());
        assertFalse(sent(202));
    }

    @Test
    public void consumeAsyncConsumesQueriedPurchasesOnceResumeReconnected() throws Exception {
        start(OK);
        // With setup failing, the pay reports 206.
        BillingClient.setupResponseCode = UNAVAILABLE;
        pay(id("G"), "1001");
        result(206);

        BillingClient.setupResponseCode = OK;
        // onResume reconnects now that setup answers OK.
        YmnSdkWrapper.onResume();
        AppHarness.idle();
        // Connected again, the check queries at once: a further setup would fail.
        BillingClient.setupResponseCode = UNAVAILABLE;
        // A pending purchase with no account; enterGame queries it and consumeAsync consumes it
        // without another setup, so no 206 follows.
        BillingClient.owned.get(INAPP).add(purchase(GEMS, 2, null));
        UserInterfaceExecutor.callFunction("enterGame");
        AppHarness.idle();
        UserInterfaceExecutor.callFunction("consumeAsync");
        AppHarness.idle();
        assertTrue(BillingClient.owned.get(INAPP).isEmpty());
        assertFalse(sent(206));
    }

    @Test
    public void notifyRetriesTransportFailuresThreeTimesButARefusalIsFinal() throws Exception {
        // A local server that counts its hits and answers every request with 503.
        AtomicInteger hits = new AtomicInteger();
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        try {
            start(OK);
            AtomicInteger atFailure = new AtomicInteger(-1);
            // Records the hit count at the first 201 only, via compareAndSet from -1, and points
            // the trade host back at the harness server.
            YmnSdkWrapper.registCallback((code, msg) -> {
                if (code == 201 && atFailure.compareAndSet(-1, hits.get())) {
                    // The trade server is back for the check that follows the failure.
                    AppHarness.meta().putString("YMN_HOST_TRADE", AppHarness.server.url(""));
                }
            });
            // Until the first failure, the trade host is the failing server.
            AppHarness.meta().putString("YMN_HOST_TRADE", "http://127.0.0.1:" + down.getAddress().getPort());
            String unknown = id("U");
            // The purchase's account is an order the trade server has not seen.
            BillingClient.owned.get(INAPP).add(purchase(GEMS, 1, unknown));
            int from = AppHarness.server.received().size();
            UserInterfaceExecutor.callFunction("enterGame");
            // Four hits before the first 201 means one attempt plus three retries, and the message
            // carries the HTTP status.
            assertEquals("notify pay result failure, 503 | HTTP 503", result(201));
            assertEquals(4, atFailure.get());

            // The trade server does not know the order: -1, consumed, not retried.
            assertEquals("notify pay result failure, -1 | unknown order", result(201));
            AppHarness.await("refused purchase consumed", () -> BillingClient.owned.get(INAPP).isEmpty());
            // A single notify reaches the harness server and the failing server's count stays at
            // 4, so the refusal ends the retries.
            List<JSONObject> notified = AppHarness.received(from, NOTIFY);
            assertEquals(1, notified.size());
            assertEquals(unknown, notified.get(0).getString("order_id"));
            assertEquals(4, hits.get());
        } finally {
            // Stopped in finally so the port is freed even when an assert fails.
            down.stop(0);
        }
    }

    /** Starts the app with billing setup answering setup, listening to results from the start. */
    private void start(int setup) {
        Bundle meta = AppHarness.meta();
        meta.putString("YMN_DATAFUN_URL", AppHarness.server.url("/"));
        meta.putString("YMN_HOST_TRADE", AppHarness.server.url(""));
        meta.putString("base64EncodedPublicKey",
                Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded()));
        // reset clears purchases and settings left by an earlier test before the setup code is
        // chosen.
        BillingClient.reset();
        BillingClient.setupResponseCode = setup;
        // Registered before launch so init results such as 205 or 206 are caught.
        YmnSdkWrapper.registCallback(recorder);
        AppHarness.launch();
    }

    /** Runs posted work until the plugin sends code; takes that result and returns its message. */
    private String result(int code) throws Exception {
        // await runs posted work until sent sees the code; the loop then removes the first match,
        // so a second result(code) waits for a new one.
        AppHarness.await("result " + code, () -> sent(code));
        for (int i = 0; ; i++) {
            if (results.get(i).startsWith(code + " ")) {
                return results.remove(i).substring((code + " ").length());
            }
        }
    }

    private boolean sent(int code) {
        for (String result : results) {
            if (result.startsWith(code + " ")) {
                return true;
            }
        }
        return false;
    }

    private static void pay(String order, String productId) {
        // The pay JSON holds orderId, productId and roleId, the fields the game sends.
        PaymentInterfaceExecutor.payForProduct("{\"orderId\":\"" + order + "\",\"productId\":\""
                + productId + "\",\"roleId\":\"r1\"}");
    }

    private static void call(String function, String param) {
        // Wraps param in a one-element JSON array, the argument form callFunction takes.
        UserInterfaceExecutor.callFunction(function, new JSONArray().put(param).toString());
    }

    private static String id(String prefix) {
        // nanoTime gives each order and token a distinct value within a run.
        return prefix + System.nanoTime();
    }

    /** A purchase signed as Play signs it; with an account, the game's order id and notify path. */
    private static Purchase purchase(String sku, int state, String account) throws Exception {
        // purchaseState 1 is purchased and 2 pending; without an account the plugin has no order
        // to match the purchase to.
        JSONObject json = new JSONObject().put("productId", sku).put("purchaseToken", id("tok"))
                .put("purchaseState", state);
        if (account != null) {
            json.put("obfuscatedAccountId", account).put("obfuscatedProfileId", NOTIFY);
        }
        // SHA1withRSA over the UTF-8 JSON text, Base64-encoded, so any change to the JSON after
        // signing fails the plugin's check.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update(json.toString().getBytes(StandardCharsets.UTF_8));
        return new Purchase(json.toString(), Base64.getEncoder().encodeToString(signer.sign()));
    }

    private static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Wrapped unchecked so the static field initializer can call it.
            throw new IllegalStateException(e);
        }
    }

    /** The plugin instance the app loaded. */
    private static GooglePlayInterface plugin() throws Exception {
        // Reads YmnSdkWrapper's static plugins list by reflection and returns the first
        // GooglePlayInterface, failing the test when none was loaded.
        Field field = YmnSdkWrapper.class.getDeclaredField("plugins");
        field.setAccessible(true);
        for (Object plugin : (List<?>) field.get(null)) {
            if (plugin instanceof GooglePlayInterface) {
                return (GooglePlayInterface) plugin;
            }
        }
        throw new AssertionError("no googleplay plugin");
    }
}
