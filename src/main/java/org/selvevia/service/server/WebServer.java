/*
 * Starts an embedded Jetty server on the port read once from jetty.properties when the class
 * loads, and hands requests to a WebAPI handler.
 */
package org.selvevia.service.server;

import java.io.IOException;
import java.util.Properties;

import org.selvevia.utils.Exceptions;
import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServer {

    private static final Logger logger = LoggerFactory.getLogger(WebServer.class);

    private static String port;

    static {
        Properties pro = new Properties();
        try {
            pro.load(WebServer.class.getResourceAsStream("/jetty.properties"));
            // If the key is absent, port stays null and Integer.parseInt in start throws
            // NumberFormatException.
            port = pro.getProperty("port");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void start() {
        Server server = new Server(Integer.parseInt(port));
        server.setHandler(new WebAPI());
        try {
            server.start();
            // join blocks the calling thread until the server stops, so start returns only after
            // shutdown.
            server.join();
        } catch (Exception e) {
            logger.error("Unable to start server: ", e);
            throw new Exceptions.BusinessException(e);
        }
    }

    public static void main(String[] args) {
        new WebServer().start();
    }

}
