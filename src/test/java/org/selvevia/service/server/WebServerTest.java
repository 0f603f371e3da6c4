package org.selvevia.service.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.selvevia.utils.Exceptions;

import com.alibaba.fastjson2.JSONObject;

class WebServerTest {

    /** The server answers with a WebApiResult in JSON; a second start on the taken port fails. */
    @Test
    void servesWebApiAndRefusesSecondStart() throws Exception {
        Thread server = new Thread(() -> new WebServer().start(), "web-server");
        // A daemon thread, so the server still running does not keep the JVM alive after the
        // tests.
        server.setDaemon(true);
        server.start();
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8090/items?id=1")).build();
        HttpResponse<String> response = null;
        // Up to 50 tries 200 ms apart, about 10 seconds, retrying only on IOException; if every
        // try fails, response stays null and the status check throws.
        for (int i = 0; i < 50 && response == null; i++) {
            try {
                response = client.send(request, HttpResponse.BodyHandlers.ofString());
            } catch (java.io.IOException e) {
                TimeUnit.MILLISECONDS.sleep(200);
            }
        }
        assertEquals(200, response.statusCode());
        JSONObject json = JSONObject.parseObject(response.body());
        assertEquals(0, json.getIntValue("code"));
        // data echoes the method and the path without the query: GET /items for /items?id=1.
        assertEquals("GET /items", json.getString("data"));

        assertThrows(Exceptions.BusinessException.class, () -> new WebServer().start());
    }
}
