/*
 * The setting that points the hosts the app names (api.app.example, main_url's host, api.weixin.qq.com)
 * at the stand-in servers on this machine, without changing app code: a JVM-wide URL stream handler
 * factory sends http/https requests for a routed host to http://127.0.0.1:PORT (same path and query),
 * and every other host to the JDK's own handler. Its state lives in System properties, as each
 * Robolectric sandbox has its own copy of static fields.
 */
package com.ixnebex.standin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class LocalRedirect {

    private static final String ROUTE = "localredirect.route.";

    private LocalRedirect() {
    }

    /** Sends requests for these hosts to 127.0.0.1:port from now on. */
    public static void route(int port, String... hosts) {
        synchronized (System.class) {
            for (String host : hosts) {
                System.setProperty(ROUTE + host, Integer.toString(port));
            }
            if (System.getProperty("localredirect.installed") != null) {
                return;
            }
            final URL http;
            final URL https; // made before the factory, so they keep the JDK's own handlers
            try {
                http = new URL("http://127.0.0.1/");
                https = new URL("https://127.0.0.1/");
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
            URL.setURLStreamHandlerFactory(protocol -> {
                if (!protocol.equals("http") && !protocol.equals("https")) {
                    return null;
                }
                final URL jdk = protocol.equals("http") ? http : https;
                return new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        return target(u).openConnection();
                    }

                    @Override
                    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                        return target(u).openConnection(p);
                    }

                    private URL target(URL u) throws MalformedURLException {
                        String port = System.getProperty(ROUTE + u.getHost());
                        if (port != null) {
                            return new URL(http, "http://127.0.0.1:" + port + u.getFile());
                        }
                        return new URL(jdk, u.toExternalForm());
                    }
                };
            });
            System.setProperty("localredirect.installed", "true");
        }
    }
}
