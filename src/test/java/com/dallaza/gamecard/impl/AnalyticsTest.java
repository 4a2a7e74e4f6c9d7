/*
 * Runs the SDK's analytics sender against a local HitCollector, whose URL is handed over through
 * the gamecard.analytics.url system property before the SDK is initialised. Tests trigger events
 * through the SDK, poll the collector for the decoded hits, and then poll the stored queue until
 * it empties, so every assertion allows for the sender working on another thread. The property is
 * restored and the collector closed after each test.
 */
package com.dallaza.gamecard.impl;

import static com.dallaza.gamecard.impl.SdkTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.offer.DailyRewardOffer;

import collector.HitCollector;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every event is queued encrypted and posted, oldest first, to the collector stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private static final String URL_PROPERTY = "gamecard.analytics.url";

    private HitCollector collector;
    private String savedUrl;
    private GameCardSdkImpl sdk;

    @Before
    public void setUp() throws Exception {
        collector = new HitCollector();
        savedUrl = System.getProperty(URL_PROPERTY);
        // The sender reads this property when it posts, as the last test shows by switching it
        // mid-run, so setting it here routes every hit to the collector.
        System.setProperty(URL_PROPERTY, collector.getUrl());
        sdk = SdkTestSupport.initBehindLicenceCheck();
    }

    @After
    public void tearDown() {
        System.setProperty(URL_PROPERTY, savedUrl);
        collector.close();
    }

    /** Waits for the hits; every wake must reach the sender, even one that came while it was busy. */
    private List<Map<String, String>> awaitHits(int count) throws InterruptedException {
        // Polls every 50 ms for at most 200 rounds, about ten seconds, and stops early once enough
        // hits arrived; the assertion afterwards also fails if more hits came than expected.
        for (int i = 1; i <= 200 && collector.getHits().size() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, collector.getHits().size());
        return collector.getHits();
    }

    private static int queued() throws Exception {
        for (int i = 0; i < 200; i++) {
            // Returns 0 as soon as the stored queue is empty; otherwise the final re-read after
            // about ten seconds reports how many entries stayed, so the failing assertion shows
            // the count.
            int size = PersistenceStore.getInstance().loadQueue(app()).getJSONArray("queue").length();
            if (size == 0) {
                return 0;
            }
            Thread.sleep(50);
        }
        return PersistenceStore.getInstance().loadQueue(app()).getJSONArray("queue").length();
    }

    @Test
    public void eventsArePostedOldestFirstWithTheirFields() throws Exception {
        // Subscribing emits its own OptInStatusSubscribedGame event, which is why two hits are
        // awaited and the scheduling event comes second.
        sdk.getOptions().setOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED);
        DailyRewardOffer offer = (DailyRewardOffer) sdk.getRewardOffer(Reward.TYPE_DAILY, "daily");
        offer.setSpinnerMode(DailyRewardOffer.SPINNER_MODE_AFTER_VIDEO);
        sdk.scheduleDailyRewardOffer(app(), offer);

        List<Map<String, String>> hits = awaitHits(2);
        assertEquals("OptInStatusSubscribedGame", hits.get(0).get("ea"));
        assertEquals("GameCardScheduled", hits.get(1).get("ea"));
        assertEquals("GameCardScheduled", hits.get(1).get("el"));
        assertEquals("DailySpinnerAfterVideo", hits.get(1).get("cd1"));
        // Only the scheduling hit carries the spinner mode in cd1; the subscription hit must not
        // have the field at all.
        assertFalse(hits.get(0).containsKey("cd1"));
        for (Map<String, String> hit : hits) {
            assertEquals("1", hit.get("v"));
            assertEquals("event", hit.get("t"));
            assertEquals(SdkTestSupport.TRACKING_ID, hit.get("tid"));
            assertEquals("gamecard", hit.get("ec"));
            assertEquals(SdkTestSupport.options().getCid(), hit.get("cid"));
            // qt is parsed as a number and must be zero or more on every hit.
            assertTrue(Long.parseLong(hit.get("qt")) >= 0);
        }
        assertEquals(0, queued());
    }

    @Test
    public void aRefusedHitStaysQueuedEncryptedAndGoesAtTheNextWake() throws Exception {
        // A 500 answer makes the collector record the hit but refuse it, so it must stay in the
        // queue.
        collector.setStatus(500);
        sdk.sendEvent(app(), GameCardSdk.EVENT_APP_LAUNCHED, null);
        awaitHits(1);
        // The extra 200 ms gives the sender time to finish handling the refusal before the stored
        // queue is read.
        Thread.sleep(200);
        assertEquals(1, PersistenceStore.getInstance().loadQueue(app()).getJSONArray("queue").length());
        byte[] file = Files.readAllBytes(GameCardUtils.getGameCardFile(app(), ".queue").toPath());
        // ISO-8859-1 maps each byte to one char, so the event name would only be found if the
        // queue file held it as plain text.
        assertFalse(new String(file, StandardCharsets.ISO_8859_1).contains("AppLaunched"));

        collector.setStatus(200);
        sdk.sendEvent(app(), GameCardSdk.EVENT_VIDEO_SKIPPED, null);
        // Three hits: the refused AppLaunched, then at the next wake AppLaunched again and
        // VideoSkipped, in queue order.
        List<Map<String, String>> hits = awaitHits(3);
        assertEquals("AppLaunched", hits.get(1).get("ea"));
        assertEquals("VideoSkipped", hits.get(2).get("ea"));
        // The client id stays the same across the refused send and the later wake.
        assertEquals(hits.get(0).get("cid"), hits.get(2).get("cid"));
        assertEquals(0, queued());
    }

    @Test
    public void anEventQueuedWhileAHitIsBeingSentIsKept() throws Exception {
        // A listening socket with a backlog of 1 that answers only when the test writes holds the
        // first POST open, so the second event is queued while the sender is busy.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + slow.getLocalPort() + "/collect");
            sdk.sendEvent(app(), GameCardSdk.EVENT_APP_LAUNCHED, null);
            try (Socket sending = slow.accept()) {
                // the sender waits for this answer while another event is queued
                System.setProperty(URL_PROPERTY, collector.getUrl());
                sdk.sendEvent(app(), GameCardSdk.EVENT_VIDEO_SKIPPED, null);
                // An empty 200 reply completes the first send; shutdownOutput then signals the end
                // of the response.
                sending.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                sending.shutdownOutput();
                // Reading to end of stream waits until the sender closes its side before the
                // socket is closed here.
                sending.getInputStream().readAllBytes();
            }
        }
        // AppLaunched was answered by the socket, so only VideoSkipped reaches the collector; its
        // arrival proves the wake that came during the send was not lost.
        assertEquals("VideoSkipped", awaitHits(1).get(0).get("ea"));
        assertEquals(0, queued());
    }
}
