package stubs;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts the stand-in servers on this machine: the upload endpoint (TLS), the web app that
 * discovers it, and the push server. Port 0 picks a free port. main() uses the ports that
 * src/main/assets/configurations.json and res/values/push.xml name.
 */
public class StubServers {
    public static final Path SEED = Paths.get("stubs/data/webapp.json");
    public static final Path KEY_STORE = Paths.get("target/stubs-tls.p12");
    public static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
    public static final String PUSH_CLIENT_KEY = "fieldnotes-android";
    public static final String PUSH_SECRET = "fieldnotes-push-secret";

    public final UploadEndpointStub uploads;
    public final WebAppStub webApp;
    public final PushServerStub push;

    public StubServers(int webAppPort, int uploadPort, int pushPort) throws Exception {
        uploads = new UploadEndpointStub(uploadPort, KEY_STORE, KEY_STORE_PASSWORD);
        webApp = new WebAppStub(webAppPort, SEED, uploads);
        push = new PushServerStub(pushPort, PUSH_CLIENT_KEY, PUSH_SECRET);
    }

    public void stop() {
        webApp.stop();
        uploads.stop();
        push.stop();
    }

    public static void main(String[] args) throws Exception {
        StubServers servers = new StubServers(8180, 8443, 8380);
        WebAppStub staging = new WebAppStub(8280, SEED, servers.uploads);
        System.out.println("web app " + servers.webApp.url() + " (staging " + staging.url() + "), upload endpoint https://"
                + servers.uploads.endpoint() + ", push server " + servers.push.url() + "; Ctrl-C stops them");
        Thread.currentThread().join();
    }
}
