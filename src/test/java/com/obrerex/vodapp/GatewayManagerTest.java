/*
 * Runs gateway line selection through GatewayManager and Api against the local Backend and a
 * hand-built DNS responder. The first test lets Api.init pick and save the direct line, restores
 * it through GatewayManager.init, then checks how selection reports a line whose TCP port no
 * longer answers. The second test checks that resolveA keeps only the answer whose id matches its
 * query, and that auto mode falls back to the direct IP when no other line resolves to a usable
 * address. LINES entries are static state shared with the app, so their dns fields are saved and
 * restored around the test.
 */
package com.obrerex.vodapp;

import static com.obrerex.vodapp.Backend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GatewayManagerTest {
    /**
     * The Robolectric application context; both GatewayManager and Api read and write their
     * preferences through it.
     */
    Context ctx = RuntimeEnvironment.getApplication();

    @BeforeClass public static void up() throws Exception { Backend.start(); }
    @AfterClass public static void down() { Backend.stop(); }
    @Before public void direct() throws Exception { Backend.direct(); }

    @Test
    public void apiInitSelectsTheDirectLineSavesItAndARestartRestoresIt() throws Exception {
        Api.init(ctx);
        // Selection runs in the background, so the test polls until the saved "host" key appears
        // in the "gateway_line" preferences before it reads any result.
        until(() -> ctx.getSharedPreferences("gateway_line", Context.MODE_PRIVATE).contains("host"));
        long ms = GatewayManager.getCurrentMs();
        assertTrue(ms > 0);
        assertEquals("直连备用 IP · 127.0.0.1 · " + ms + "ms", GatewayManager.summary());
        assertEquals("127.0.0.1:" + Backend.port, Api.TCP_HOST + ":" + Api.TCP_PORT);

        // A restart: a new process reads the saved line.
        Api.TCP_HOST = "";
        Backend.forgetGateway();
        GatewayManager.init(ctx);
        assertEquals("127.0.0.1 " + ms, Api.TCP_HOST + " " + GatewayManager.getCurrentMs());
        assertFalse(GatewayManager.shouldRefreshAuto(0));

        // Binding port 0 takes a free port, and leaving the try block closes it, so probes to that
        // port are refused.
        try (ServerSocket closed = new ServerSocket(0)) { GatewayManager.TCP_PORT = closed.getLocalPort(); }
        // The saved host is still chosen even though its port refuses connections, but the timing
        // becomes -1 and the summary no longer shows a millisecond figure.
        assertEquals("127.0.0.1", GatewayManager.selectSavedOrAuto(ctx));
        assertEquals(-1, GatewayManager.getCurrentMs());
        assertEquals("直连备用 IP · 127.0.0.1", GatewayManager.summary());
    }

    @Test
    public void dnsAnswersAreMatchedByIdAndAutoModeFallsBackToTheDirectIp() throws Exception {
        String[] answer = {"198.51.100.7"};
        String[] dns = new String[GatewayManager.LINES.length];
        try (DatagramSocket server = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"))) {
            Thread responder = new Thread(() -> {
                try {
                    while (true) {
                        DatagramPacket q = new DatagramPacket(new byte[512], 512);
                        server.receive(q);
                        if (!GatewayManager.GATEWAY_DOMAIN.equals(name(q.getData()))) continue;
                        // A decoy with an id that differs by one is sent first. The assertion on
                        // resolveA then shows that the mismatched reply is skipped in favour of
                        // the real one sent next.
                        server.send(reply(q, 1, "198.51.100.99"));
                        server.send(reply(q, 0, answer[0]));
                    }
                } catch (Exception closed) {
                }
            });
            responder.start();
            assertEquals("198.51.100.7", GatewayManager.resolveA(GatewayManager.GATEWAY_DOMAIN, "127.0.0.1", 1500));

            // Each line's lookup answers a loopback address, which isGoodIp refuses, so no line is timed.
            answer[0] = "127.0.0.2";
            // Each original dns value is saved, and every non-direct line is pointed at the local
            // responder.
            for (int i = 0; i < dns.length; i++) { dns[i] = GatewayManager.LINES[i].dns; if (!GatewayManager.LINES[i].direct) GatewayManager.LINES[i].dns = "127.0.0.1"; }
            GatewayManager.setMode(ctx, "auto");
            // Before selection the auto refresh is due; after it, with the same interval, it is
            // not, which shows selection records a fresh time.
            assertTrue(GatewayManager.shouldRefreshAuto(60000));
            assertEquals("127.0.0.1", GatewayManager.selectSavedOrAuto(ctx));
            assertEquals("auto 直连备用 IP · 127.0.0.1 · " + GatewayManager.getCurrentMs() + "ms", GatewayManager.getMode() + " " + GatewayManager.summary());
            assertFalse(GatewayManager.shouldRefreshAuto(60000));
        } finally {
            // Only entries that were saved are restored, so a loop cut short still leaves the
            // other lines untouched.
            for (int i = 0; i < dns.length; i++) if (dns[i] != null) GatewayManager.LINES[i].dns = dns[i];
        }
    }

    static String name(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (int p = 12; b[p] != 0; p += b[p] + 1) s.append(s.length() > 0 ? "." : "").append(new String(b, p + 1, b[p]));
        return s.toString();
    }

    /** The query with the response bit, one A answer and its id changed by idDelta. */
    static DatagramPacket reply(DatagramPacket q, int idDelta, String ip) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(q.getData(), 0, q.getLength());
        byte[] r = out.toByteArray();
        // An idDelta of 1 flips the low bit of the id's second byte; 0 leaves the id as it was.
        r[1] ^= idDelta;
        r[2] = (byte) 0x81;
        r[3] = (byte) 0x80;
        // Sets the low byte of the answer count to 1.
        r[7] = 1;
        out = new ByteArrayOutputStream();
        out.write(r);
        // An answer that points back to the name at offset 12, with type A, class IN, a TTL of 60
        // and a 4-byte address.
        out.write(new byte[] {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4});
        out.write(InetAddress.getByName(ip).getAddress());
        return new DatagramPacket(out.toByteArray(), out.size(), q.getSocketAddress());
    }
}
