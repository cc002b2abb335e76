// Part of the web API stand-in: sends every https URL that the app names to the stand-in server
// on this machine (the system property apistub.target), keeping the URL's path. Other URLs are
// left as they are.
package apistub;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class HttpsToLocal extends URLStreamHandler {

    static synchronized void install(String host, int port) {
        System.setProperty("apistub.target", "http://" + host + ":" + port);
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HttpsToLocal() : null);
        } catch (Error alreadySet) {
            // set by an earlier start in this JVM: it reads the property above
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // Unlike the JDK https handler, this ignores host and port and opens plain http, not an
        // HttpsURLConnection.
        return new URL(System.getProperty("apistub.target") + url.getFile()).openConnection();
    }
}
