/*
 * Sends a chat conversation to the Spark model over a WebSocket and blocks the caller until the
 * streamed answer is done. request builds an authorized URL, opens the socket with a new listener
 * instance, then polls the volatile finish flag. onOpen sends the serialized request, onMessage
 * appends each chunk until the final frame, and service errors or connection failures also set
 * finish so the poll ends.
 */
package org.selvevia.service.xunfei;

import com.alibaba.fastjson.JSON;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.selvevia.model.AIParam;
import org.selvevia.model.Enums;
import org.selvevia.model.btimes.xunfei.Header;
import org.selvevia.model.btimes.xunfei.Message;
import org.selvevia.model.btimes.xunfei.SparkRequest;
import org.selvevia.model.btimes.xunfei.SparkResponse;
import org.selvevia.model.chatgpt.GPTMessage;
import org.selvevia.utils.PageUtils;
import org.selvevia.utils.XunFeiSparkUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 讯飞星火大模型
 */
public class SparkClient extends WebSocketListener {

    private static final Logger logger = LoggerFactory.getLogger(SparkClient.class);

    private List<GPTMessage> messages;
    private final AIParam aiParam;
    private final Enums.SparkModel model;
    /**
     * Holds the chunk contents received so far and is reset to empty once the exchange ends.
     */
    private String answer = "";
    /**
     * Volatile so the polling thread in request sees writes made on the OkHttp callback thread.
     */
    private volatile boolean finish = false;
    private volatile SparkResponse response;

    private SparkClient(List<GPTMessage> messages, Enums.SparkModel model, AIParam aiParam) {
        this.messages = messages;
        this.model = model;
        this.aiParam = aiParam;
    }

    public static SparkResponse request(List<GPTMessage> messages, Enums.SparkModel model, AIParam aiParam) {
        String authUrl = XunFeiSparkUtils.getAuthorizationUrl(model);
        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        String url = authUrl.replace("https://", "wss://").replace("http://", "ws://");
        Request request = new Request.Builder().url(url).build();
        SparkClient service = new SparkClient(messages, model, aiParam);
        okHttpClient.newWebSocket(request, service);
        // 轮询等待回答结束
        while (!service.finish) {
            PageUtils.WaitTime.Shortest.execute();
        }
        return service.response;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        // Sends on its own thread so onOpen returns at once.
        new Thread(() -> {
            // 提问内容
            SparkRequest sparkRequest = XunFeiSparkUtils.buildMessage(XunFeiSparkUtils.config, messages, model, aiParam);
            webSocket.send(JSON.toJSONString(sparkRequest));
        }).start();
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        // Overwritten by every frame, so the caller receives the last frame, with its message set
        // to the full answer.
        response = JSON.parseObject(text, SparkResponse.class);
        Header header = response.getHeader();
        if (header.getCode() == 0) {
            // 返回正常
            String temp = ((Message) response.getPayload().getChoices().getText().get(0)).getContent();
            answer += temp;
            logger.info("Received answer: {}", temp);
            // Status 2 marks the final frame; earlier frames only append.
            if (response.getHeader().getStatus() == 2) {
                response.message(answer);
                // 置空answer
                answer = "";
                finish = true;
                webSocket.close(1000, "客户端主动断开链接");
            }
        } else {
            // On a nonzero code the partial answer is dropped, and the error frame's header stays
            // in response.
            answer = "";
            finish = true;
            logger.error("返回结果错误：{} -> {}", header.getCode(), header.getMessage());
            webSocket.close(1000, "客户端主动断开链接");
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        // With no HTTP response, the caller gets the last parsed frame, or null if none arrived.
        if (response == null) {
            this.finish = true;
            return;
        }
        logger.error(JSON.toJSONString(response));
        // Turns the HTTP status into an error header; for example, a 401 on the handshake yields
        // header code 401.
        this.response = new SparkResponse();
        Header header = new Header();
        header.setMessage(response.message());
        header.setCode(response.code());
        this.response.setHeader(header);
        this.finish = true;
    }

}
