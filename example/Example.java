/*
 * Connects the shared Balancer to a server, waits for the connection to open, then sends one of
 * each of the twelve requests and prints every event and answer. Two latches set the order: main
 * blocks on oOpened until onKitOpen fires, and later on oAnswers until every answer and pushed
 * notification has counted down. Answers reach oPrint, while pushes from the server reach the
 * KitNode's onKitMessage, and both count down the same latch. The exit code is 0 only if all
 * fourteen arrive within five seconds.
 */
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.cydemex.Balancer;
import com.cydemex.KitEvent;
import com.cydemex.KitNode;

/**
 * Calls each of Balancer's requests once against a server and prints what comes back.
 *
 * Run: Example [host] [port] [appid] [appsecret], defaults matching the stand-in in stubs/.
 */
public class Example {

    public static void main(String[] args) throws InterruptedException {
        String sHost = args.length > 0 ? args[0] : "localhost";
        int iPort = args.length > 1 ? Integer.parseInt(args[1]) : 9092;
        // Released by the first onKitOpen, whatever its code, so no request is sent before the
        // connection has reported in.
        final CountDownLatch oOpened = new CountDownLatch(1);
        final CountDownLatch oAnswers = new CountDownLatch(14); // 12 answers and 2 notifications

        Balancer oBalancer = Balancer.getInstance();
        // The node is set before connect so that the open event, and everything after it, reaches
        // these callbacks.
        oBalancer.setKitNode(new KitNode() {
            public void onKitOpen(String sMessage, int iCode) {
                System.out.println("onKitOpen " + iCode + " " + sMessage);
                oOpened.countDown();
            }

            public void onKitSent(String sMessage, int iCode) {
                System.out.println("onKitSent " + iCode + " " + sMessage);
            }

            public void onKitMessage(String sMessage, int iCode) {
                System.out.println("onKitMessage " + iCode + " " + sMessage);
                // Notifications pushed by the server arrive here rather than at the request's
                // KitEvent, so they count down the same latch as the answers.
                oAnswers.countDown();
            }

            public void onKitClose(String sMessage, int iCode) {
                System.out.println("onKitClose " + iCode + " " + sMessage);
            }
        });
        // The appid and appsecret go out with every request, and GameServerStub answers STOP when
        // they don't match its own pair.
        oBalancer.setProductID(args.length > 2 ? args[2] : "app", args.length > 3 ? args[3] : "secret");
        oBalancer.connect(sHost, iPort);
        // Without an open connection within five seconds, the requests below would have nowhere to
        // go, so the program exits with code 1.
        if (!oOpened.await(5, TimeUnit.SECONDS)) {
            System.out.println("No connection to " + sHost + ":" + iPort);
            System.exit(1);
        }

        // A single KitEvent serves all twelve requests, so the printed text is the only way to
        // tell the answers apart.
        KitEvent oPrint = new KitEvent() {
            public void onMessage(String sMessage, int iCode) {
                System.out.println("answer " + iCode + " " + sMessage);
                oAnswers.countDown();
            }
        };
        HashMap<String, String> arrProperties = new HashMap<String, String>();
        arrProperties.put("map", "forest");
        HashMap<String, Integer> arrPoints = new HashMap<String, Integer>();
        arrPoints.put("point", 10);
        String[] arrUserID = {"u1", "u2"};

        // The requests go out back to back without waiting for answers, and their boolean results
        // are ignored, so a rejected request only shows up as a latch that never reaches zero.
        oBalancer.authenticate("u1", oPrint);
        oBalancer.createRoom("u1", arrProperties, 4, oPrint);
        oBalancer.joinRoom("u2", "r1", oPrint);
        oBalancer.leaveRoom("u2", "r1", oPrint);
        oBalancer.getRoom("r1", oPrint);
        oBalancer.getListRoom("u1", oPrint);
        oBalancer.getUser("u1", oPrint);
        oBalancer.updatePoint("u1", arrPoints, oPrint);
        oBalancer.getListUser(arrUserID, oPrint);
        oBalancer.getLeaderBoard("point", oPrint);
        // With ignore_me false, the server also pushes the notification back to this client, and
        // that push is one of the two counted notifications.
        oBalancer.notifyInRoom("r1", 1, "hello room", false, oPrint);
        oBalancer.notifyListUser(arrUserID, 2, "hello users", false, oPrint);

        // Waits for the answers and pushes and then closes either way, so the exit code shows
        // whether all of them arrived.
        boolean bAll = oAnswers.await(5, TimeUnit.SECONDS);
        oBalancer.close();
        // The connection's threads never end by themselves
        System.exit(bAll ? 0 : 1);
    }
}
