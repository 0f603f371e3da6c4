/*
 * Wraps a chat-completion service and a PDF converter. The two request methods each build a
 * system-role message list, serialize it to JSON under "messages", put the user prompt under "q",
 * and send both with the shared gptConfig. The image method writes a PDF beside its source image.
 * main runs only that conversion, on an image in the temp directory, using an instance fetched
 * from ApplicationContext.
 */
package org.selvevia.service.btimes;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.selvevia.model.Config;
import org.selvevia.model.Enums;
import org.selvevia.model.chatgpt.GPTMessage;
import org.selvevia.model.chatgpt.GPTResult;
import org.selvevia.service.ApplicationContext;
import org.selvevia.utils.ChatGPTUtils;
import org.selvevia.utils.ConfigLoader;
import org.selvevia.utils.PDFUtils;
import org.apache.commons.io.FileUtils;

public class AIAssistant extends BTService {
    /**
     * Loaded once when the class initializes, from the "service.btimes" section, and shared by
     * both requests.
     */
    private static Config gptConfig = new ConfigLoader().load("service.btimes", Config.class);

    private File imageToPPT(File imageFile) {
        // image to pdf, written next to the image
        File pdfFile = FileUtils.getFile(imageFile.getParentFile(), imageFile.getName() + ".pdf");
        PDFUtils.imageToPDF(imageFile, pdfFile);
        return pdfFile;
    }

    private GPTResult requestAnalysis(String summary) {
        List<GPTMessage> messageList = new ArrayList<>();
        GPTMessage messageSystem = new GPTMessage();
        messageSystem.setRole("system");
        messageSystem.setContent("你是一个企业级策略分析专家，擅长分析和制定企业策略方案，并擅长根据方案制作PPT文案");
        messageList.add(messageSystem);
        Map<String, String> map = new HashMap<>();
        // The prompt asks for five-page slide text, with the summary appended directly after the
        // instruction.
        map.put("q", "请根据所提供的文本写一份长度为5页的PPT文案，要求PPT文案可以准确的表达原文各个要点的逻辑关系：" + summary);
        map.put("messages", JSON.toJSONString(messageList));
        return ChatGPTUtils.request(map, gptConfig);
    }

    private GPTResult requestSummary(String text) {
        List<GPTMessage> messageList = new ArrayList<>();
        GPTMessage messageSystem = new GPTMessage();
        messageSystem.setRole("system");
        messageSystem.setContent("你是一个企业级策略分析专家，擅长分析推演企业策略方案");
        messageList.add(messageSystem);
        GPTMessage messageAssistant = new GPTMessage();
        messageAssistant.setRole("assistant");
        // The instruction to keep all of the original text is sent with the assistant role, ahead
        // of the user question in "q".
        messageAssistant.setContent("请从梳理所提供的文案的逻辑，尽可能的修复和整理文案中逻辑不合理的部分，保留原文的全部文字，不得删减");
        messageList.add(messageAssistant);
        Map<String, String> map = new HashMap<>();
        map.put("q", "请梳理下文的所有要点，有条理的整理出来：" + text);
        map.put("messages", JSON.toJSONString(messageList));
        return ChatGPTUtils.request(map, gptConfig);
    }

    public static void main(String[] args) {
        File imageFile = Enums.Dirs.Tmp.toPath("plan.jpg");
        // getBean is used instead of new, so the instance comes from the application context.
        File pptFile = ApplicationContext.getBean(AIAssistant.class).imageToPPT(imageFile);
        System.out.println(pptFile.getAbsolutePath());
    }
}
