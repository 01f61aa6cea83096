// Stand-in for the push registration server that GcmRegister names (a game's server, not rebuilt
// here): an HTTPS server that registers a device token given as ?id=...&gcm=..., answering 200,
// or 400 when no token is given.
package standin;

import com.sun.net.httpserver.HttpsServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PushRegisterServer {
    private final HttpsServer mServer;
    /** Registered tokens with their production flag ("gcm"). */
    public final Map<String, String> registered = Collections.synchronizedMap(new HashMap<String, String>());

    /** Listens on 127.0.0.1:port with the key pair in the given JKS key store. */
    public PushRegisterServer(int port, String keyStorePath, char[] password) throws Exception {
        mServer = TwitterProxyServer.httpsServer(port, keyStorePath, password);
        mServer.createContext("/neptune/", ex -> {
            Map<String, String> p = TwitterProxyServer.params(ex.getRequestURI().getRawQuery());
            String id = p.get("id");
            boolean ok = id != null && !id.isEmpty() && !"null".equals(id);
            if (ok) {
                registered.put(id, p.get("gcm"));
            }
            ex.sendResponseHeaders(ok ? 200 : 400, -1);
            ex.close();
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }
}
