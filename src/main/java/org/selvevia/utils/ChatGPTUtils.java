/*
 * Builds a chat completion body from messages and AIParam, posts it through one shared OkHttp
 * client and parses the reply into GPTResult. The map overload parses a stored conversation,
 * appends one user message and delegates with default parameters. Transport failures and
 * non-success statuses both surface as the unchecked BusinessException.
 */
package org.selvevia.utils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.selvevia.model.AIParam;
import org.selvevia.model.Config;
import org.selvevia.model.btimes.AIWriterOption;
import org.selvevia.model.chatgpt.GPTMessage;
import org.selvevia.model.chatgpt.GPTResult;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Chat requests to an OpenAI-compatible API: POST {baseUrl}/chat/completions with the config's key.
 */
public class ChatGPTUtils {
    /**
     * One client serves every request; the five-minute read timeout lets long generations finish
     * before a call fails.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder().readTimeout(5, TimeUnit.MINUTES).build();

    private ChatGPTUtils() {
    }

    /** The messages of the map's "messages" (a JSON list) followed by its "q" as the user's message. */
    public static GPTResult request(Map<String, String> map, Config config) {
        List<GPTMessage> messages = JSON.parseArray(map.get("messages"), GPTMessage.class);
        messages.add(new GPTMessage("user", map.get("q")));
        return request(messages, AIParam.initParam(false, -1, new AIWriterOption()), config);
    }

    public static GPTResult request(List<GPTMessage> messages, AIParam param, Config config) {
        JSONObject body = new JSONObject();
        body.put("model", param.getModel().model);
        body.put("messages", messages);
        // Adds response_format only when the parameters ask for a JSON answer.
        if (param.isJson()) {
            body.put("response_format", JSONObject.of("type", "json_object"));
        }
        // A limit of zero or below leaves max_tokens out, so -1 sends no limit and the server's
        // default applies.
        if (param.getMaxTokens() > 0) {
            body.put("max_tokens", param.getMaxTokens());
        }
        Request.Builder request = new Request.Builder()
                .url(config.getBaseUrl() + "/chat/completions")
                .post(RequestBody.create(body.toJSONString(), MediaType.get("application/json")));
        // A blank key sends no Authorization header.
        if (StringUtils.isNotBlank(config.getApiKey())) {
            request.header("Authorization", "Bearer " + config.getApiKey());
        }
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            // The body is read before the status check so that the error message carries the
            // server's text.
            String text = response.body().string();
            if (!response.isSuccessful()) {
                throw new Exceptions.BusinessException("Chat request failed: " + response.code() + " " + text);
            }
            GPTResult result = JSON.parseObject(text, GPTResult.class);
            // Copies the reply's model name onto its usage record.
            result.getUsage().setModel(result.getModel());
            return result;
        } catch (IOException e) {
            throw new Exceptions.BusinessException(e);
        }
    }
}
