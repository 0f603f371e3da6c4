package org.selvevia.service.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.selvevia.model.WebApiResult;

import com.alibaba.fastjson2.JSON;

/**
 * The web server's handler: answers every request with a WebApiResult in JSON, naming the method
 * and path it was asked for.
 */
public class WebAPI extends AbstractHandler {

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
        WebApiResult result = new WebApiResult(0, "ok", request.getMethod() + " " + target);
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json;charset=utf-8");
        response.getOutputStream().write(JSON.toJSONString(result).getBytes(StandardCharsets.UTF_8));
        baseRequest.setHandled(true);
    }
}
