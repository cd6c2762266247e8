/*
 * Picks the TCP gateway host the app connects to and pushes it into Api.TCP_HOST and Api.TCP_PORT.
 * For each DNS line it sends its own UDP A-record query for GATEWAY_DOMAIN, times a TCP connect to
 * the resolved IP, and keeps the fastest reachable one, falling back to DIRECT_IP. The chosen
 * name, host, latency, mode and timestamp live in static fields and in SharedPreferences, kept in
 * step by apply. The selection methods call init first, so preferences are loaded before anything
 * is read or written.
 */
package com.obrerex.vodapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;

/**
 * 网关线路选择:
 * 1. 用常用 UDP DNS 解析网关域名
 * 2. 对解析到的可用 IP 做 TCP 测速，选择可连通且最快的网关，全部失败时回退到直连备用 IP
 */
public class GatewayManager {
    // 用于解析网关 IP 的域名
    public static String GATEWAY_DOMAIN = "gateway.example";
    /**
     * Fallback host used whenever resolution or validation fails; the direct line in LINES copies
     * this value when the class loads, but resolveLineHost returns the field itself.
     */
    public static String DIRECT_IP = "203.0.113.10"; // 直连备用 IP
    public static int TCP_PORT = 19090; // 测速所用的 TCP 端口

    // DNS 线路选项
    public static final GatewayLine[] LINES = new GatewayLine[] {
        new GatewayLine("auto", "自动选择最快线路", "", false),
        new GatewayLine("aliyun", "阿里云 DNS", "223.5.5.5", false),
        new GatewayLine("tencent", "腾讯 DNS", "119.29.29.29", false),
        new GatewayLine("baidu", "百度 DNS", "180.76.76.76", false),
        new GatewayLine("360", "360 DNS", "101.226.4.6", false),
        new GatewayLine("direct", "直连备用 IP", DIRECT_IP, true)
    };

    /**
     * Source of the random 16-bit DNS transaction IDs that let resolveA match a reply to its own
     * query.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SharedPreferences sp;
    /**
     * Set while autoSelect is probing; an overlapping autoSelect call returns the current host
     * instead of starting a second round.
     */
    private static volatile boolean selecting = false;
    /**
     * In-memory copy of the last selection, loaded by init and replaced by apply; currentMs is -1
     * when nothing was measured or the connect failed.
     */
    private static String currentName = "直连备用 IP";
    private static String currentHost = DIRECT_IP;
    private static long currentMs = -1;

    /**
     * One selectable line: key doubles as the stored mode, dns is the server queried for the
     * gateway domain, and direct lines skip DNS entirely.
     */
    public static class GatewayLine {
        public String key;
        public String name;
        public String dns;
        public boolean direct;
        public GatewayLine(String key, String name, String dns, boolean direct) {
            this.key = key;
            this.name = name;
            this.dns = dns;
            this.direct = direct;
        }
    }

    /**
     * Preferences are opened once, from the application context; every call reloads the saved
     * selection into memory and into Api, so Api always reflects the last stored choice.
     */
    public static void init(Context ctx) {
        if (ctx != null && sp == null) {
            sp = ctx.getApplicationContext().getSharedPreferences("gateway_line", Context.MODE_PRIVATE);
        }
        if (sp != null) {
            currentHost = sp.getString("host", DIRECT_IP);
            currentName = sp.getString("name", "直连备用 IP");
            currentMs = sp.getLong("ms", -1);
            Api.TCP_HOST = currentHost;
            Api.TCP_PORT = TCP_PORT;
        }
    }

    public static String getMode() {
        return sp == null ? "auto" : sp.getString("mode", "auto");
    }

    public static String getCurrentName() {
        return currentName == null ? "未知线路" : currentName;
    }

    public static String getCurrentHost() {
        return currentHost == null || currentHost.length() == 0 ? DIRECT_IP : currentHost;
    }

    public static long getCurrentMs() {
        return currentMs;
    }

    /**
     * Only auto mode is ever refreshed, and a missing timestamp forces it; with maxAgeMs 600000
     * and a selection made 700000 ms ago this returns true.
     */
    public static boolean shouldRefreshAuto(long maxAgeMs) {
        if (sp == null || !"auto".equals(getMode())) return false;
        long selectedAt = sp.getLong("selected_at", 0);
        if (selectedAt <= 0) return true;
        return System.currentTimeMillis() - selectedAt >= maxAgeMs;
    }

    /**
     * Latency is appended only when positive, so a failed probe (-1) shows just "name · host".
     */
    public static String summary() {
        String base = getCurrentName() + " · " + getCurrentHost();
        if (getCurrentMs() > 0) base += " · " + getCurrentMs() + "ms";
        return base;
    }

    public static void setMode(Context ctx, String mode) {
        init(ctx);
        if (sp != null) sp.edit().putString("mode", mode).apply();
    }

    public static String selectSavedOrAuto(Context ctx) {
        init(ctx);
        String mode = getMode();
        if ("auto".equals(mode)) return autoSelect(ctx);
        return selectLine(ctx, mode);
    }

    /**
     * Probes every line except auto in LINES order, including the direct line, which skips DNS.
     * Strict "<" keeps the earlier line on a tie; if aliyun answers in 80 ms and tencent in 45 ms,
     * tencent wins. Each line can take up to 1400 ms of DNS plus 1400 ms of connect, and the loop
     * runs sequentially on the calling thread.
     */
    public static String autoSelect(Context ctx) {
        init(ctx);
        if (selecting) return getCurrentHost();
        selecting = true;
        try {
            GatewayLine best = null;
            String bestHost = DIRECT_IP;
            long bestMs = Long.MAX_VALUE;
            for (GatewayLine line : LINES) {
                if ("auto".equals(line.key)) continue;
                String ip = resolveLineHost(line);
                if (!isGoodIp(ip)) continue;
                long ms = testTcp(ip, TCP_PORT, 1400);
                if (ms > 0 && ms < bestMs) {
                    bestMs = ms;
                    best = line;
                    bestHost = ip;
                }
            }
            // The fallback is stored even if its own connect fails, so bestMs may be saved as -1.
            if (best == null) {
                // 自动模式全部失败时，回退到直连备用 IP
                bestHost = DIRECT_IP;
                bestMs = testTcp(bestHost, TCP_PORT, 1400);
                best = new GatewayLine("direct", "直连备用 IP", DIRECT_IP, true);
            }
            apply(ctx, "auto", best.name, bestHost, bestMs);
            return bestHost;
        } finally {
            selecting = false;
        }
    }

    /**
     * An unknown key or "auto" falls back to automatic selection. For a named line the result is
     * always applied: a failed lookup swaps in DIRECT_IP but keeps the line's name, and a failed
     * connect stores -1.
     */
    public static String selectLine(Context ctx, String key) {
        init(ctx);
        GatewayLine line = findLine(key);
        if (line == null || "auto".equals(line.key)) return autoSelect(ctx);
        String ip = resolveLineHost(line);
        if (!isGoodIp(ip)) ip = DIRECT_IP;
        long ms = testTcp(ip, TCP_PORT, 1500);
        apply(ctx, key, line.name, ip, ms);
        return ip;
    }

    private static GatewayLine findLine(String key) {
        if (key == null) return null;
        for (GatewayLine line : LINES) {
            if (key.equals(line.key)) return line;
        }
        return null;
    }

    /**
     * Single place where a selection takes effect. The selected_at value written here is what
     * shouldRefreshAuto compares against.
     */
    private static void apply(Context ctx, String mode, String name, String host, long ms) {
        if (!isGoodIp(host)) host = DIRECT_IP;
        currentName = name;
        currentHost = host;
        currentMs = ms;
        Api.TCP_HOST = host;
        Api.TCP_PORT = TCP_PORT;
        if (sp != null) {
            sp.edit()
              .putString("mode", mode)
              .putString("name", name)
              .putString("host", host)
              .putLong("ms", ms)
              .putLong("selected_at", System.currentTimeMillis())
              .apply();
        }
    }

    /**
     * Returns "" rather than DIRECT_IP on a failed lookup so that autoSelect skips the line;
     * selectLine does its own fallback.
     */
    private static String resolveLineHost(GatewayLine line) {
        if (line == null) return DIRECT_IP;
        if (line.direct) return DIRECT_IP;
        String ip = resolveA(GATEWAY_DOMAIN, line.dns, 1400);
        if (isGoodIp(ip)) return ip;
        return "";
    }

    public static boolean isGoodIp(String ip) {
        if (ip == null) return false;
        ip = ip.trim();
        if (ip.length() == 0) return false;
        if ("0.0.0.0".equals(ip) || "127.0.0.1".equals(ip) || "::".equals(ip)) return false;
        if (ip.startsWith("127.") || ip.startsWith("0.")) return false;
        return ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+");
    }

    /** 通过 UDP DNS 直接查询 A 记录 */
    public static String resolveA(String host, String dnsIp, int timeoutMs) {
        // Sends one query and then reads until a packet from the server's port 53 carries the same
        // ID with the response bit set. Any other packet is dropped and the wait continues.
        // Timeouts and all other exceptions yield "".
        DatagramSocket socket = null;
        try {
            if (host == null || host.length() == 0 || dnsIp == null || dnsIp.length() == 0) return "";
            int id = RANDOM.nextInt(0x10000);
            byte[] query = buildDnsQuery(host, id);
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMs);
            InetAddress server = InetAddress.getByName(dnsIp);
            DatagramPacket req = new DatagramPacket(query, query.length, server, 53);
            socket.send(req);
            long deadline = System.currentTimeMillis() + timeoutMs;
            byte[] buf = new byte[512];
            while (true) {
                long remain = deadline - System.currentTimeMillis();
                if (remain <= 0) return "";
                // Shrinks each receive timeout to the time left, so stray packets cannot extend
                // the total wait beyond timeoutMs after sending.
                socket.setSoTimeout((int) remain);
                DatagramPacket resp = new DatagramPacket(buf, buf.length);
                socket.receive(resp);
                if (!server.equals(resp.getAddress()) || resp.getPort() != 53) continue;
                int len = resp.getLength();
                if (len < 12) continue;
                // Bytes 0–1 hold the transaction ID; bit 0x80 of byte 2 marks a response rather
                // than a query.
                int rid = ((buf[0] & 0xff) << 8) | (buf[1] & 0xff);
                if (rid != id || (buf[2] & 0x80) == 0) continue;
                return parseA(buf, len);
            }
        } catch (Exception ignore) {
            return "";
        } finally {
            if (socket != null) socket.close();
        }
    }

    /**
     * Writes the 12-byte header and then the name as length-prefixed labels; "gateway.example"
     * becomes 7,"gateway",7,"example",0 before the type and class.
     */
    private static byte[] buildDnsQuery(String host, int id) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write((id >> 8) & 0xff);
        bos.write(id & 0xff);
        bos.write(0x01); bos.write(0x00); // flags: standard query, recursion desired
        bos.write(0x00); bos.write(0x01); // qdcount
        bos.write(0x00); bos.write(0x00); // ancount
        bos.write(0x00); bos.write(0x00); // nscount
        bos.write(0x00); bos.write(0x00); // arcount
        String[] parts = host.split("\\.");
        for (String part : parts) {
            byte[] b = part.getBytes("UTF-8");
            bos.write(b.length);
            bos.write(b);
        }
        bos.write(0x00); // qname end
        bos.write(0x00); bos.write(0x01); // qtype A
        bos.write(0x00); bos.write(0x01); // qclass IN
        return bos.toByteArray();
    }

    /**
     * Skips the question entries (labels up to a zero byte plus 4 bytes of type and class), then
     * walks the answers and returns the first A/IN record with 4 data bytes that passes isGoodIp.
     * Other records such as CNAMEs are stepped over by their data length, and an out-of-range
     * index is caught and gives "".
     */
    private static String parseA(byte[] data, int len) {
        if (len < 12) return "";
        try {
            int qd = ((data[4] & 0xff) << 8) | (data[5] & 0xff);
            int an = ((data[6] & 0xff) << 8) | (data[7] & 0xff);
            int pos = 12;
            for (int i = 0; i < qd; i++) {
                while (pos < len) {
                    int n = data[pos++] & 0xff;
                    if (n == 0) break;
                    pos += n;
                }
                pos += 4;
            }
            for (int i = 0; i < an && pos + 12 <= len; i++) {
                // A name starting with the top two bits set is a 2-byte compression pointer.
                if ((data[pos] & 0xc0) == 0xc0) pos += 2;
                else {
                    while (pos < len) {
                        int n = data[pos++] & 0xff;
                        if (n == 0) break;
                        pos += n;
                    }
                }
                if (pos + 10 > len) return "";
                int type = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
                int cls = ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
                // After the name come type (2), class (2), TTL (4) and data length (2), so the
                // length sits at offset 8.
                int rdlen = ((data[pos + 8] & 0xff) << 8) | (data[pos + 9] & 0xff);
                pos += 10;
                if (type == 1 && cls == 1 && rdlen == 4 && pos + 4 <= len) {
                    String ip = (data[pos] & 0xff) + "." + (data[pos + 1] & 0xff) + "." + (data[pos + 2] & 0xff) + "." + (data[pos + 3] & 0xff);
                    if (isGoodIp(ip)) return ip;
                }
                pos += rdlen;
            }
        } catch (Exception ignore) {
        }
        return "";
    }

    public static long testTcp(String host, int port, int timeoutMs) {
        // Times only the TCP connect with the wall clock; no data is sent, and the socket is
        // closed straight away.
        long s = System.currentTimeMillis();
        Socket sock = null;
        try {
            sock = new Socket();
            sock.connect(new InetSocketAddress(host, port), timeoutMs);
            // A connect inside the same millisecond still counts as reachable: callers read 0 as failed.
            return Math.max(1, System.currentTimeMillis() - s);
        } catch (Exception e) {
            return -1;
        } finally {
            if (sock != null) try { sock.close(); } catch (Exception ignore) {}
        }
    }
}
