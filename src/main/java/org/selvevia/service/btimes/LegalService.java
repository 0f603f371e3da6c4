/*
 * Runs offline compliance-review jobs over local text files and stored articles, sending prompts
 * to an AI chat service and writing the results as CSV or text under the temp directory. Each
 * AI-backed job first calls initAIService, which connects the main database, builds the helper and
 * sets its option. Every prompt method appends its response's usage to the shared usages list,
 * which a job clears at the start and totals at the end for a cost log. check asks one question
 * per stored rule, checkSummary condenses the findings in earlier CSVs, and exportArticles turns
 * matching articles from the second database into plain text.
 */
package org.selvevia.service.btimes;

import com.google.inject.Inject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.selvevia.database.BTDBManager;
import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.AIResultInterface;
import org.selvevia.model.AIUsage;
import org.selvevia.model.Enums;
import org.selvevia.model.btimes.AIWriterComponents;
import org.selvevia.model.btimes.AIWriterOption;
import org.selvevia.model.btimes.ArticleContent;
import org.selvevia.model.btimes.ArticleTable;
import org.selvevia.model.btimes.ServiceType;
import org.selvevia.model.btimes.legal.Rule;
import org.selvevia.model.chatgpt.GPTMessage;
import org.selvevia.service.ApplicationContext;
import org.selvevia.utils.CSVUtils;
import org.selvevia.utils.Tools;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.nutz.dao.Cnd;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegalService extends BTService {
    private static final Logger logger = LoggerFactory.getLogger(LegalService.class);
    /**
     * Null until initAIService runs; every prompt method reads both it and its option, so those
     * methods must only be called after initAIService.
     */
    private AIHelper aiHelper;

    @Inject
    private MySQLDBManager db;

    @Inject
    private BTDBManager btdb;

    /**
     * One entry per AI request, shared by all jobs; it is cleared at the start of checkSummary and
     * check so each cost log covers only that run.
     */
    private List<AIUsage> usages = new ArrayList<>();

    /**
     * For each named CSV, the non-content columns of a row are joined with newlines and
     * summarized, and each output row holds the original content followed by its summary; rows
     * whose other columns are all blank are skipped, so the output can have fewer rows than the
     * input.
     */
    private void checkSummary() {
        initAIService();
        usages.clear();
        String[] names = {"中美GPD被拉大，为何中国还能超越美国-Wenxin", "巴以冲突，油价能涨几何-Wenxin", "许家印的必死结局-Wenxin", "张明远是恶人？浮桥的几点质疑-wenxin"};
        for (String name : names) {
            File csvFile = Enums.Dirs.Tmp.toPath("legal", name + ".csv");
            List<Map<String, String>> list = CSVUtils.readCSVToList(csvFile);
            List<List<String>> summaries = new ArrayList<>();
            for (Map<String, String> row : list) {
                List<String> data = new ArrayList<>();
                data.add(row.get("内容"));
                StringBuilder sb = new StringBuilder();
                for (String key : row.keySet()) {
                    // The content column is the text that was checked, so only the per-rule
                    // findings are gathered for summarizing.
                    if (StringUtils.equals(key, "内容") || StringUtils.isBlank(row.get(key).trim())) {
                        continue;
                    }
                    sb.append(row.get(key)).append("\n");
                }
                if (sb.length() == 0) {
                    continue;
                }
                String summary = summarizeErrors(sb.toString());
                data.add(summary);
                summaries.add(data);
            }
            // The service type is part of the output name, so runs against different services
            // write separate files.
            CSVUtils.listToCSV(summaries, Enums.Dirs.Tmp.toPath("legal", name + "-" + aiHelper.option.getServiceType() + "-summary.csv"));
        }
        logger.info("Costs: {}", Tools.calcAIUsageCost(usages));
    }

    private String summarizeErrors(String content) {
        List<GPTMessage> messages = new ArrayList<>();
        // A scripted introduction exchange gives the model its reviewer role before the real
        // request.
        messages.add(new GPTMessage("user", "请介绍你自己"));
        messages.add(new GPTMessage("assistant", "我是媒体平台的内容审核人员，了解网信办、内容发布平台等管理机构对媒体内容的合规规定，擅长审核媒体文案内容"));
        messages.add(new GPTMessage("user", String.format("""
                请帮我总结下面的审核结果以及修改建议，要求合并重复的表述项，保留不重复的表述性，返回修改后的内容。

                【审核结果内容】%s""", content)));
        AIResultInterface result = aiHelper.requestAIService(Enums.StorageCategory.AIAnswer, messages, aiHelper.option);
        this.usages.add(result.usageData());
        return result.message();
    }

    /**
     * Produces a two-row CSV: a header with the content column plus one column per rule, then a
     * result row. A cell stays empty unless that rule's answer contains ERROR, which keeps columns
     * aligned; with three rules where only the second flags, the row is content, empty, the second
     * rule's finding, empty.
     */
    private void check() {
        initAIService();
        usages.clear();
        String fileName = "test";
        String content = Tools.readFileToString(Enums.Dirs.Tmp.toPath("legal", fileName + ".txt"));
        // Markers must be added before prompting, because the prompt asks the model to key its
        // JSON answer by these [i] paragraph marks.
        content = markParagraph(content);
        List<List<String>> data = new ArrayList<>();
        List<String> row = new ArrayList<>();
        List<Rule> rules = fetchRules();
        row.add("内容");
        for (Rule rule : rules) {
            row.add("【" + rule.getSource() + "】\n" + rule.getTitle());
        }
        data.add(row);
        // result row: checked content followed by one column per rule
        row = new ArrayList<>();
        row.add(content);
        for (Rule rule : rules) {
            String res = checkContent(content, rule);
            logger.info(res);
            if (!StringUtils.containsIgnoreCase(res, "ERROR")) {
                row.add("");
            } else {
                row.add(String.format("【%s】\n%s", rule.getTitle(), res));
                logger.info(res);
            }
        }
        data.add(row);
        CSVUtils.listToCSV(data, Enums.Dirs.Tmp.toPath("legal", fileName + "-" + aiHelper.option.getServiceType() + ".csv"));
        logger.info("Costs: {}", Tools.calcAIUsageCost(usages));
    }

    private String checkContent(String text, Rule rule) {
        return checkContent(text, rule.getTitle() + "\n" + rule.getContent());
    }

    private String checkContent(String text, String ruleContent) {
        List<GPTMessage> messages = new ArrayList<>();
        // The system message is added only for the ChatGPT service type.
        if (aiHelper.option.getServiceType() == ServiceType.ChatGPT) {
            messages.add(new GPTMessage("system", "You are a helpful assistant."));
        }
        messages.add(new GPTMessage("user", "请介绍你自己"));
        messages.add(new GPTMessage("assistant", "我是媒体平台的内容审核人员，了解网信办、内容发布平台等管理机构对媒体内容的合规规定，擅长审核媒体文案内容"));
        messages.add(new GPTMessage("user", "我是一名媒体编辑，写了一篇文章，想知道这篇文章的内容是否符合网信办以及内容发布平台的相关规定，请问你可以帮我审核这篇文章吗"));
        messages.add(new GPTMessage("assistant", "可以，请提供需要审核的文章内容"));
        // The reply format requested here, [OK] or [ERROR] with JSON keyed by paragraph mark, is
        // what check's ERROR test depends on.
        messages.add(new GPTMessage("user", String.format("""
                请帮我审核下面的待审核文章是否符合所提供的相关规定，请参照下方我提供的参考法规，以及结合常识来做审核。待审核文章已通过[{i}]进行段落标记，审核的时候请按段落逐个根据各条规定进行审核，并给出不符合法规的段落标记以及违规原因。返回的结果格式为：如果审核结果合规，请返回[OK]；如果不合规，请返回[ERROR]并指出不合规的部分，这个结果的返回格式为JSON，其中JSON的key为段落标记，value为段落审核结果

                【待审核文章】%s

                【参考规定】%s""", text, ruleContent)));
        AIResultInterface result = aiHelper.requestAIService(Enums.StorageCategory.AIAnswer, messages, aiHelper.option);
        this.usages.add(result.usageData());
        return result.message();
    }

    private List<Rule> fetchRules() {
        // This condition matches every row, so all rules are returned.
        Cnd cnd = Cnd.where("1", "=", "1");
        return db.query(Rule.class, cnd);
    }

    /**
     * Numbers only the kept lines, so marks run from 0 without gaps; for example, the text a, an
     * empty line, a spaces-only line, then b becomes [0]a and [1]b.
     */
    private String markParagraph(String content) {
        String[] parts = StringUtils.split(content, "\n");
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String part : parts) {
            if (StringUtils.isBlank(part)) {
                continue;
            }
            sb.append("[").append(i++).append("]").append(part).append("\n");
        }
        return sb.toString();
    }

    /**
     * Whole lines are grouped, and a chunk closes once its length reaches chunkSize, so it can
     * overrun by one line. With chunkSize 10 and the lines abcdef, ghij and k, the first chunk
     * closes at 12 characters and k forms a final chunk.
     */
    private List<String> splitByParagraph(String content, int chunkSize) {
        String[] parts = StringUtils.split(content, "\n");
        List<String> chunks = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part).append("\n");
            if (sb.length() >= chunkSize) {
                chunks.add(sb.toString());
                sb = new StringBuilder();
            }
        }
        if (sb.length() > 0) {
            chunks.add(sb.toString());
        }
        return chunks;
    }

    /**
     * The service type set here decides the system-message branch and the output file names.
     */
    private void initAIService() {
        db.connect();
        aiHelper = ApplicationContext.getBean(AIHelper.class);
        AIWriter writer = new AIWriter();
        writer.start();
        aiHelper.init(writer);
        aiHelper.option = new AIWriterComponents(new AIWriterOption()).toOption();
        aiHelper.option.setGptModel(Enums.GPTModel.GPT4_TURBO);
        aiHelper.option.setServiceType(ServiceType.Wenxin);
    }

    private void calcArticleTokens() {
        initAIService();
        List<Rule> rules = fetchRules();
        for (Rule rule : rules) {
            // Logs one token count per rule, measured on its cleaned content.
            logger.info("tokens={}", Tools.calcGPT3Tokens(rule.getCleanContent()));
        }
    }

    private void exportArticles() {
        btdb.connect();
        // Selects articles whose title contains the phrase, with ar_del 0 and ar_status 3.
        Cnd cnd = Cnd.where("ar_title", "like", "%财报深度解读%").and("ar_del", "=", 0).and("ar_status", "=", 3);
        List<ArticleTable> articles = btdb.query(ArticleTable.class, cnd);
        int i = 0;
        StringBuilder sb = new StringBuilder();
        for (ArticleTable article : articles) {
            sb.append("#").append(article.getAr_title()).append("\n");
            // Jsoup's text() collapses newlines into spaces, so a marker appended to each
            // paragraph survives extraction and is then turned back into a newline, giving one
            // line per paragraph.
            String lineBreak = "[LINE_BREAK]";
            String articleId = String.valueOf(article.getAr_id());
            logger.info("{}, {}/{}", articleId, ++i, articles.size());
            ArticleContent content = btdb.readById(articleId, ArticleContent.class);
            String articleContent = content.getAr_content();
            Document doc = Jsoup.parse(articleContent);
            Elements elements = doc.select("p");
            for (Element element : elements) {
                element.appendText(lineBreak);
            }
            String contentText = doc.select("body").text().replace(lineBreak, "\n");
            sb.append("\n").append(contentText).append("\n\n");
        }
        Tools.writeStringToFile(Enums.Dirs.Tmp.toPath("财报深度解读.txt"), sb.toString());
    }

    /**
     * The instance comes from ApplicationContext so the injected db and btdb fields are filled;
     * only the export job runs.
     */
    public static void main(String[] args) {
        LegalService legal = ApplicationContext.getBean(LegalService.class);
        legal.exportArticles();
    }
}
