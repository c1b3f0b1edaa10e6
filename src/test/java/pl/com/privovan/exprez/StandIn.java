package pl.com.privovan.exprez;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

/**
 * Starts the stand-in server by its README command, once for the whole test run. URLs open through
 * OkHttp, as Android's HttpURLConnection does: the JDK's drops the body of a 401 to a request that
 * streams its own body, so a wrong password's message would not reach ApiClient.
 */
final class StandIn {
    static final int LIFETIME = 3;

    static void start() throws Exception {
        try { URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient())); } catch (Error alreadySet) {}
        if (listening()) return;
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandInServer.java",
            String.valueOf(LIFETIME)).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int tries = 0; tries < 300 && !listening(); tries++) Thread.sleep(100);
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 443)) { return true; } catch (IOException closed) { return false; }
    }
}
