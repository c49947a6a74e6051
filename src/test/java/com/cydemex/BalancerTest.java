/*
 * Runs each job against Balancer.getInstance() over loopback, with one GameServerStub started for
 * the whole class on a port the system picks. A typical test connects, sends one request through a
 * fresh Answer, and roundTrip checks both the answer that came back and the JSON the server
 * recorded in arrReceived. Node queues the four connection events, and take and request wait at
 * most five seconds, so a missing event fails the test instead of hanging it. The Balancer
 * outlives each test, so setUp installs the new Node and credentials and tearDown closes the
 * connection and empties arrReceived.
 */
package com.cydemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of shared/JOBS.md, through Balancer.getInstance() against the stand-in game server.
 * Balancer is one per process: job01 runs first, before anything has connected.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BalancerTest {

    /**
     * A literal loopback address, so the client connects to the same interface the server sockets
     * bind to.
     */
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
    /**
     * Static so that one server, with its client list and received queue, serves every test in the
     * class.
     */
    private static GameServerStub oServer;
    /**
     * Each test object gets the same process-wide Balancer, so connection state and verbosity
     * carry over between tests unless they are reset.
     */
    private final Balancer oBalancer = Balancer.getInstance();
    /**
     * A fresh Node for each test, so its queues start empty and hold only this test's events.
     */
    private final Node oNode = new Node();

    // Records the four connection events as "code message"
    static class Node implements KitNode {
        /**
         * Each queue holds "code message" strings in arrival order, and tests read them with take,
         * which waits for the next one.
         */
        final BlockingQueue<String> arrOpen = new LinkedBlockingQueue<String>();
        final BlockingQueue<String> arrSent = new LinkedBlockingQueue<String>();
        final BlockingQueue<String> arrMessage = new LinkedBlockingQueue<String>();
        final BlockingQueue<String> arrClose = new LinkedBlockingQueue<String>();

        public void onKitOpen(String sMessage, int iCode) {
            arrOpen.add(iCode + " " + sMessage);
        }

        public void onKitSent(String sMessage, int iCode) {
            arrSent.add(iCode + " " + sMessage);
        }

        public void onKitMessage(String sMessage, int iCode) {
            arrMessage.add(iCode + " " + sMessage);
        }

        public void onKitClose(String sMessage, int iCode) {
            arrClose.add(iCode + " " + sMessage);
        }
    }

    /**
     * Passed as a request's KitEvent. Its queue shows which answers Balancer routed to this
     * request rather than to the node.
     */
    static class Answer implements KitEvent {
        final BlockingQueue<String> arrData = new LinkedBlockingQueue<String>();

        public void onMessage(String sMessage, int iCode) {
            arrData.add(iCode + " " + sMessage);
        }
    }

    /**
     * poll returns null after five seconds, which turns a lost event into an assertion failure
     * instead of a blocked test.
     */
    private static String take(BlockingQueue<String> arrQueue) throws InterruptedException {
        String sEvent = arrQueue.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event within 5 s", sEvent);
        return sEvent;
    }

    /**
     * Takes the oldest request the server has read. Because tearDown clears the queue, the first
     * one a test reads is its own.
     */
    private static JSONObject request() throws InterruptedException {
        JSONObject oRequest = oServer.arrReceived.poll(5, TimeUnit.SECONDS);
        assertNotNull("no request at the server within 5 s", oRequest);
        return oRequest;
    }

    /**
     * Frames a message the way the server writes it: a 4-byte big-endian length, then the UTF-8
     * bytes. For example, "not json" becomes 00 00 00 08 followed by its eight bytes.
     */
    private static byte[] frame(String sMessage) {
        byte[] arrData = sMessage.getBytes(Charset.forName("UTF-8"));
        return ByteBuffer.allocate(4 + arrData.length).putInt(arrData.length).put(arrData).array();
    }

    // A server that takes one connection and writes the given bytes to it
    private static ServerSocket badServer(final byte[]... arrFrames) throws IOException {
        // Port 0 lets the system pick a free port, bound to loopback with a backlog of 50. The
        // accepted socket is never closed after writing, so the client stays connected afterwards.
        final ServerSocket oBad = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                Socket oSocket = oBad.accept();
                // The frames go back to back on one stream, so the client must split them by their
                // length prefixes.
                for (byte[] arrFrame : arrFrames)
                    oSocket.getOutputStream().write(arrFrame);
            } catch (IOException ex) {
            }
        }).start();
        return oBad;
    }

    /**
     * Counts stack frames, not threads, whose class name ends with $SendingThread, across every
     * live thread.
     */
    private static int sendingThreads() {
        int iCount = 0;
        for (StackTraceElement[] arrStack : Thread.getAllStackTraces().values())
            for (StackTraceElement oFrame : arrStack)
                if (oFrame.getClassName().endsWith("$SendingThread"))
                    iCount++;
        return iCount;
    }

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 picks a free port. The pair "app" and "secret" matches what setUp gives Balancer,
        // so requests are answered rather than stopped.
        oServer = new GameServerStub(0, "app", "secret");
    }

    @AfterClass
    public static void stopServer() throws IOException {
        oServer.close();
    }

    @Before
    public void setUp() {
        // Reinstalled for each test because the Balancer would otherwise keep reporting to the
        // previous test's Node.
        oBalancer.setKitNode(oNode);
        oBalancer.setProductID("app", "secret");
    }

    @After
    public void tearDown() {
        // Only closes a connection that is still open, since job16 and job18 leave it closed
        // themselves.
        if (oBalancer.isConnected())
            oBalancer.close();
        // Clears requests a test sent but never read, such as the size-probing ones, so they can't
        // pass as the next test's request.
        oServer.arrReceived.clear();
    }

    private void connect(int iPort) throws InterruptedException {
        oBalancer.connect(HOST, iPort);
        assertEquals("0 OK", take(oNode.arrOpen));
        assertTrue(oBalancer.isConnected());
    }

    // The request as the server got it, once its answer has reached oAnswer under the same cbid
    private JSONObject roundTrip(boolean bAccepted, Answer oAnswer, int iType, String sMethod) throws InterruptedException {
        // Checks that Balancer accepted the request and the answer code is 0. Then it checks that
        // the server saw the expected cbtp and cb, and that the answer carries the request's cbid.
        // substring(2) strips the "0 " prefix, so this parsing holds only for code 0.
        assertTrue(bAccepted);
        String sAnswer = take(oAnswer.arrData);
        assertTrue(sAnswer, sAnswer.startsWith("0 "));
        JSONObject oRequest = request();
        assertEquals(iType, oRequest.getInt("cbtp"));
        assertEquals(sMethod, oRequest.getString("cb"));
        assertEquals(oRequest.getString("cbid"), new JSONObject(sAnswer.substring(2)).getString("cbid"));
        return oRequest;
    }

    @Test
    public void job01_connectOpensTheSocket() throws Exception {
        // Jobs 15 and 17, before anything has connected: no request goes out
        assertFalse(oBalancer.isConnected());
        // Without a connection, a request returns false and reports -1 FAILURED to onKitSent
        // instead of going out.
        assertFalse(oBalancer.getUser("u1", new Answer()));
        assertEquals("-1 FAILURED", take(oNode.arrSent));

        // A host that can't be used still produces an onKitOpen, just not one that starts with "0
        // OK".
        oBalancer.connect("[unknown", oServer.getPort());
        assertFalse(take(oNode.arrOpen).startsWith("0 OK"));

        // After the failed attempt, an ordinary connect still succeeds.
        connect(oServer.getPort());
    }

    @Test
    public void job02_authenticate() throws Exception {
        connect(oServer.getPort());
        Answer oAnswer = new Answer();
        JSONObject oRequest = roundTrip(oBalancer.authenticate("u1", oAnswer), oAnswer, 0, "authenticate");
        // The cbid sent is 32 lowercase hex characters.
        assertTrue(oRequest.getString("cbid").matches("[0-9a-f]{32}"));
        assertEquals("app", oRequest.getString("appid"));
        assertEquals("secret", oRequest.getString("appsecret"));
        assertEquals("u1", oRequest.getJSONObject("obj").getString("uid"));
    }

    @Test
    public void job03_createRoom() throws Exception {
        connect(oServer.getPort());
        Answer oAnswer = new Answer();
        HashMap<String, String> arrProperties = new HashMap<String, String>();
        arrProperties.put("map", "forest");
        JSONObject oData = roundTrip(oBalancer.createRoom("u1", arrProperties, 4, oAnswer), oAnswer, 1, "createRoom").getJSONObject("obj");
        assertEquals("u1", oData.getString("uid"));
        assertEquals(4, oData.getInt("capacity"));
        // The room properties go out as one JSON string under extras, not as a nested object.
        assertEquals("{\"map\":\"forest\"}", oData.getString("extras"));
    }

    @Test
    public void job04_joinRoom() throws Exception {
        connect(oServer.getPort());
        Answer oAnswer = new Answer();
        JSONObject oData = roundTrip(oBalancer.joinRoom("u1", "r1", oAnswer), oAnswer, 2, "joinRoom").getJSONObject("obj");
        assertEquals("u1", oData.getString("uid"));
        assertEquals("r1", oData.getString("rid"));
    }

    @Test
    public void job05_leaveRoom() throws Exception {
        connect(oServer.getPort());
        Answer oAnswer = new Answer();
        JSONObject oData = roundTrip(oBalancer.leaveRoom("u1", "r1", oAnswer), oAnswer, 3, "leaveRoom").getJSONObject("obj");
        assertEquals("u1", oData.getString("uid"));
        assertEquals("r1", oData.getString("rid"));
    }

    @Test
    public void job06_getRoom() throws Exception {
        connect(oServer.getPort());
        Answer oAnswer = new Answer();
        assertEquals("r1", roundTrip(oBalancer.getRoom("r1", oAnswer), oAnswer, 4, "getRoom").getJSONObject("obj").getString("rid"));
    }

    @Test
    public void job07_getListRoom() throws Exception {
        connect(oServer.getPort());
        Answer oAnswer = new Answer();
        assertEquals("u1", roundTrip(oBalancer.getListRoom("u1", oAnswer), oAnswer, 5, "getListRoom").getJSONObject("obj").getString("uid"));
    }

    @Test
    public void job08_getUser() throws Exception {
        connect(oServer.getPort());
        Answer oAnswer = new Answer();
        assertEquals("u1", roundTrip(oBalancer.getUser("u1", oAnswer), oAnswer, 6, "getUser").getJSONObject("obj").getString("uid"));
    }

    @Test
    public void job09_updatePoint() throws Exception {
        connect(oServer.getPort());
        Answer oAnswer = new Answer();
        HashMap<String, Integer> arrPoints = new HashMap<String, Integer>();
        arrPoints.put("coin", 5);
        arrPoints.put("exp", 7);
        JSONObject oData = roundTrip(oBalancer.updatePoint("u1", arrPoints, oAnswer), oAnswer, 7, "updatePoint").getJSONObject("obj");
        assertEquals("u1", oData.getString("uid"));
        // Each entry of the points map becomes its own key in obj, beside uid.
        assertEquals(5, oData.getInt("coin"));
        assertEquals(7, oData.getInt("exp"));
    }

    @Test
    public void job10_getListUser() throws Exception {
        connect(oServer.getPort());
        Answer oAnswer = new Answer();
        JSONObject oData = roundTrip(oBalancer.getListUser(new String[] {"u1", "u2"}, oAnswer), oAnswer, 8, "getListUser").getJSONObject("obj");
        // The user IDs are joined into one comma-separated string.
        assertEquals("u1,u2", oData.getString("ids"));
    }

    @Test
    public void job11_getLeaderBoard() throws Exception {
        connect(oServer.getPort());
        Answer oAnswer = new Answer();
        assertEquals("coin", roundTrip(oBalancer.getLeaderBoard("coin", oAnswer), oAnswer, 9, "getLeaderBoard").getJSONObject("obj").getString("orderby"));
    }

    @Test
    public void job12_notifyInRoom() throws Exception {
        connect(oServer.getPort());
        Answer oAnswer = new Answer();
        JSONObject oData = roundTrip(oBalancer.notifyInRoom("r1", 3, "hello", true, oAnswer), oAnswer, 10, "notifyInRoom").getJSONObject("obj");
        assertEquals("r1", oData.getString("rid"));
        assertTrue(oData.getBoolean("ignore_me"));
        assertEquals(3, oData.getInt("code"));
        assertEquals("hello", oData.getString("msg"));
    }

    @Test
    public void job13_notifyListUser() throws Exception {
        connect(oServer.getPort());
        Answer oAnswer = new Answer();
        JSONObject oData = roundTrip(oBalancer.notifyListUser(new String[] {"u1", "u2"}, 4, "hi", true, oAnswer), oAnswer, 11, "notifyListUser").getJSONObject("obj");
        assertEquals("u1,u2", oData.getString("ids"));
        assertTrue(oData.getBoolean("ignore_me"));
        assertEquals(4, oData.getInt("code"));
        assertEquals("hi", oData.getString("msg"));
    }

    @Test
    public void job14_serverNotificationGoesToTheNode() throws Exception {
        connect(oServer.getPort());
        Answer oAnswer = new Answer();
        // With ignore_me false, the server pushes the notification back to this same client.
        assertTrue(oBalancer.notifyInRoom("r1", 5, "pushed", false, oAnswer));
        String sNotification = take(oNode.arrMessage);
        assertTrue(sNotification.startsWith("0 "));
        JSONObject oNotification = new JSONObject(sNotification.substring(2));
        // The push carries the notify request's code and msg under the onNotifyMessage callback
        // name.
        assertEquals("onNotifyMessage", oNotification.getString("cb"));
        assertEquals(5, oNotification.getInt("code"));
        assertEquals("pushed", oNotification.getString("msg"));
        // The request's own KitEvent got its answer and nothing more
        assertTrue(take(oAnswer.arrData).contains("\"notifyInRoom\""));
        // The push went to the node, not to this request's KitEvent.
        assertTrue(oAnswer.arrData.isEmpty());
    }

    @Test
    public void job15_sentIsReportedWhenQueuedAndWhenWritten() throws Exception {
        connect(oServer.getPort());
        Answer oAnswer = new Answer();
        assertTrue(oBalancer.getUser("u1", oAnswer));
        take(oAnswer.arrData);
        // One request yields two onKitSent reports, both "0 OK", and no third one follows.
        assertEquals("0 OK", take(oNode.arrSent));
        assertEquals("0 OK", take(oNode.arrSent));
        assertTrue(oNode.arrSent.isEmpty());
    }

    @Test
    public void job16_closeEndsTheConnectionUntilConnectAgain() throws Exception {
        connect(oServer.getPort());
        // An explicit close reports "0 OK" to onKitClose, and no new onKitOpen follows within 500
        // ms, so the Balancer does not reopen by itself.
        oBalancer.close();
        assertEquals("0 OK", take(oNode.arrClose));
        assertFalse(oBalancer.isConnected());
        assertNull(oNode.arrOpen.poll(500, TimeUnit.MILLISECONDS));

        // After close, a later connect and request work as before.
        connect(oServer.getPort());
        Answer oAnswer = new Answer();
        roundTrip(oBalancer.getRoom("r1", oAnswer), oAnswer, 4, "getRoom");
    }

    @Test
    public void job18_stopClosesWithoutReconnecting() throws Exception {
        connect(oServer.getPort());
        // With a wrong secret the server answers STOP, and the Balancer then closes and stays
        // closed.
        oBalancer.setProductID("app", "wrong");
        assertTrue(oBalancer.authenticate("u1", new Answer()));
        assertEquals("0 OK", take(oNode.arrClose));
        assertFalse(oBalancer.isConnected());
        assertNull(oNode.arrOpen.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void job19_droppedConnectionIsReopened() throws Exception {
        connect(oServer.getPort());
        Answer oAnswer = new Answer();
        // Once this is answered, the server holds the connection that it drops
        roundTrip(oBalancer.getUser("u1", oAnswer), oAnswer, 6, "getUser");
        // The server closes its side of every connection but keeps listening, and the Balancer
        // reopens on its own, reported by a fresh onKitOpen.
        oServer.dropClients();
        assertEquals("0 OK", take(oNode.arrOpen));
        // Reusing oAnswer works because take already removed the first answer from its queue.
        roundTrip(oBalancer.getUser("u2", oAnswer), oAnswer, 6, "getUser");
        // The replaced clients' sending threads end, leaving the new one
        long lEnd = System.currentTimeMillis() + 5000;
        // The old sending threads end in the background, so the count is polled for up to five
        // seconds before the final check.
        while (sendingThreads() > 1 && System.currentTimeMillis() < lEnd)
            Thread.sleep(50);
        assertEquals(1, sendingThreads());
    }

    @Test
    public void job20_verboseWritesDebugLines() throws Exception {
        PrintStream oOut = System.out;
        ByteArrayOutputStream oCaptured = new ByteArrayOutputStream();
        // Replaces System.out with an auto-flushing capture, and the finally block restores it.
        System.setOut(new PrintStream(oCaptured, true));
        try {
            connect(oServer.getPort());
            Answer oAnswer = new Answer();
            oBalancer.getUser("u1", oAnswer);
            take(oAnswer.arrData);
            // With verbose off, neither the connection nor the request printed anything.
            assertEquals("", oCaptured.toString());

            oBalancer.setVerbose(true);
            oBalancer.getUser("u2", oAnswer);
            take(oAnswer.arrData);
            assertTrue(oCaptured.toString().contains("receiveCallback sMessageData = "));
        } finally {
            // Verbosity belongs to the shared Balancer, so it is switched back off even when an
            // assertion fails.
            oBalancer.setVerbose(false);
            System.setOut(oOut);
        }
    }

    @Test
    public void rule_emptyInputsAreRejectedUnsent() throws Exception {
        connect(oServer.getPort());
        Answer oAnswer = new Answer();
        String[] arrNone = new String[0];
        // Each empty input is refused with false, and nothing reaches onKitSent or the server
        // within 200 ms.
        assertFalse(oBalancer.authenticate("", oAnswer));
        assertFalse(oBalancer.createRoom("", new HashMap<String, String>(), 2, oAnswer));
        assertFalse(oBalancer.joinRoom("u1", "", oAnswer));
        assertFalse(oBalancer.leaveRoom("", "r1", oAnswer));
        assertFalse(oBalancer.getRoom("", oAnswer));
        assertFalse(oBalancer.getListRoom("", oAnswer));
        assertFalse(oBalancer.getUser("", oAnswer));
        assertFalse(oBalancer.updatePoint("u1", new HashMap<String, Integer>(), oAnswer));
        assertFalse(oBalancer.getListUser(arrNone, oAnswer));
        assertFalse(oBalancer.getLeaderBoard("", oAnswer));
        assertFalse(oBalancer.notifyInRoom("r1", 1, "", false, oAnswer));
        assertFalse(oBalancer.notifyListUser(arrNone, 1, "hi", false, oAnswer));
        assertTrue(oNode.arrSent.isEmpty());
        assertNull(oServer.arrReceived.poll(200, TimeUnit.MILLISECONDS));
    }

    // Sizes are measured on a sent request, then filled to the limit and one char past it
    @Test
    public void rule_sizeLimitsAtTheEdge() throws Exception {
        connect(oServer.getPort());
        Answer oAnswer = new Answer();
        HashMap<String, String> arrProperties = new HashMap<String, String>();
        arrProperties.put("p", "");
        assertTrue(oBalancer.createRoom("u1", arrProperties, 2, oAnswer));
        // Pads p so the recorded request reaches exactly 65535 characters. If the request with an
        // empty p measured 200, p gets 65335 x's, and 200 + 65335 = 65535. The characters are all
        // ASCII, so the count also equals the byte count.
        arrProperties.put("p", new String(new char[65535 - request().toString().length()]).replace('\0', 'x'));
        assertTrue(oBalancer.createRoom("u1", arrProperties, 2, oAnswer));
        assertEquals(65535, request().toString().length());
        arrProperties.put("p", arrProperties.get("p") + "x");
        // One more character past 65535 makes createRoom refuse the request.
        assertFalse(oBalancer.createRoom("u1", arrProperties, 2, oAnswer));

        assertTrue(oBalancer.notifyInRoom("r1", 1, "m", true, oAnswer));
        // The same measure for notifyInRoom. If the request with msg "m" measured 300, msg becomes
        // "m" plus 50900 x's, and 300 + 50900 = 51200.
        String sReason = "m" + new String(new char[51200 - request().toString().length()]).replace('\0', 'x');
        assertTrue(oBalancer.notifyInRoom("r1", 1, sReason, true, oAnswer));
        assertEquals(51200, request().toString().length());
        assertFalse(oBalancer.notifyInRoom("r1", 1, sReason + "x", true, oAnswer));
    }

    @Test
    public void rule_unroutableAnswersGoToTheNodeAsErrors() throws Exception {
        // The first frame is not JSON, and the second names a cb but has no cbid, so neither can
        // be matched to a request.
        ServerSocket oBad = badServer(frame("not json"), frame("{\"cb\":\"getUser\"}"));
        try {
            connect(oBad.getLocalPort());
            // Each unroutable frame reaches onKitMessage with code -1, and the connection stays
            // open.
            assertTrue(take(oNode.arrMessage).startsWith("-1 "));
            assertTrue(take(oNode.arrMessage).startsWith("-1 "));
            assertTrue(oBalancer.isConnected());
        } finally {
            oBad.close();
        }
    }

    @Test
    public void rule_frameLengthOver65536ClosesTheConnection() throws Exception {
        // Sends only a length header of 65537 with no body after it.
        ServerSocket oBad = badServer(ByteBuffer.allocate(4).putInt(65537).array());
        try {
            oBalancer.connect(HOST, oBad.getLocalPort());
            assertEquals("0 OK", take(oNode.arrOpen));
            // The oversized length is reported to onKitMessage as -1 FAILURED. The connection then
            // ends, with no reopen within 500 ms.
            assertEquals("-1 FAILURED", take(oNode.arrMessage));
            assertNull(oNode.arrOpen.poll(500, TimeUnit.MILLISECONDS));
            assertFalse(oBalancer.isConnected());
        } finally {
            oBad.close();
        }
    }
}
