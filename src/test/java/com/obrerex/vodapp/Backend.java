/*
 * Runs stubs/backend.py with stubs/data.json as a local backend for one test class, and holds the
 * waits and view searches the tests share. start picks a free port, launches the process, copies
 * its output lines into a shared list on a daemon thread and waits until the port accepts
 * connections; direct must run before each test so the app talks to that port and old lines are
 * dropped. printed filters those lines, until polls a condition while idling the main looper, and
 * texts/find walk a view tree depth-first.
 */
package com.obrerex.vodapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The backend replacement from stubs/ run for a test class, and the waits the tests share. */
class Backend {
    static Process process;
    static int port;
    /**
     * Written by the reader thread and read by tests, so every access synchronizes on the list
     * itself.
     */
    static final List<String> lines = new ArrayList<>();

    static void start() throws Exception {
        // Binding port 0 lets the system pick a free port, which is released again for the stub to
        // bind.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // stderr is merged into stdout so the stub's errors land in lines and show in until's
        // timeout message.
        process = new ProcessBuilder("python3", "stubs/backend.py", String.valueOf(port), "stubs/data.json")
                .directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) synchronized (lines) { lines.add(l); }
            } catch (Exception ignored) {
            }
        });
        // As a daemon the reader cannot keep the JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
        // The stub is ready once a plain TCP connection succeeds.
        until(() -> { try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; } });
    }

    static void stop() {
        process.destroy();
    }

    /** Every test and run first points the gateway at this machine, in the direct mode. */
    static void direct() throws Exception {
        // Forgetting the cached preferences first makes setMode write through freshly opened ones.
        forgetGateway();
        GatewayManager.DIRECT_IP = "127.0.0.1";
        GatewayManager.TCP_PORT = port;
        GatewayManager.setMode(RuntimeEnvironment.getApplication(), "direct");
        // Clearing lines means printed sees only what the current test caused.
        synchronized (lines) { lines.clear(); }
    }

    /** As in a new process: GatewayManager opens its saved preferences again on its next init. */
    static void forgetGateway() throws Exception {
        // The private static sp field is set to null by reflection.
        Field sp = GatewayManager.class.getDeclaredField("sp");
        sp.setAccessible(true);
        sp.set(null, null);
    }

    static List<String> printed(String part) {
        List<String> out = new ArrayList<>();
        // The matches are copied under the lock so callers can iterate without it.
        synchronized (lines) { for (String l : lines) if (l.contains(part)) out.add(l); }
        return out;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // The timeout message lists every line the stub printed, to show what it did receive.
            if (System.currentTimeMillis() > end) synchronized (lines) { throw new AssertionError("timed out; the backend printed " + lines); }
            // The main looper is idled only when the caller runs on it, so posted UI work such as
            // toasts runs between polls.
            if (Looper.getMainLooper() != null && Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The extras that both screens hand to PlayerActivity, but for the headers. */
    static String playerExtras(android.content.Intent i) {
        // A missing int extra prints as -1.
        return i.getStringExtra("vod_id") + " " + i.getStringExtra("title") + " " + i.getStringExtra("vod_name") + " "
                + i.getStringExtra("line") + " " + i.getIntExtra("group", -1) + " " + i.getIntExtra("episode", -1) + " " + i.getStringExtra("ua");
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        // Children are visited in order, depth-first, so the list follows the on-screen order of
        // the tree.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static TextView find(View v, String text) {
        // Returns the first TextView whose whole text equals the given one, or null.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }
}
