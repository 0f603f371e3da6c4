/*
 * Runs a browser-driven service loop and holds routines that turn financial-report data into
 * stored records and render charts. run reloads its two configs, then calls listenStatus and test,
 * restarting the WebDriver and retrying whenever a WebDriverException escapes. importData reads a
 * CSV of page, part, content and embedding columns, saves each row as a Resource through
 * DBManager, reads it back and writes an index CSV of id, embeddings, category and slug.
 * shiftStyle loads one article through the inherited driver, walks its long text paragraphs and
 * saves the parsed page. The three chart routines render fixed datasets with JFreeChart and write
 * JPEG files into the temp directory.
 */
package org.selvevia.service.btimes;

import com.alibaba.fastjson.JSON;
import com.google.inject.Inject;

import io.milvus.grpc.FieldData;
import io.milvus.grpc.SearchResults;
import io.milvus.param.R;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.selvevia.database.DBManager;
import org.selvevia.model.Config;
import org.selvevia.model.Embedding;
import org.selvevia.model.Enums;
import org.selvevia.model.ServiceOption;
import org.selvevia.model.btimes.Resource;
import org.selvevia.service.ApplicationContext;
import org.selvevia.utils.CSVUtils;
import org.selvevia.utils.ConfigLoader;
import org.selvevia.utils.MilvusDB;
import org.selvevia.utils.PageUtils;
import org.selvevia.utils.RegexUtils;
import org.selvevia.utils.Tools;
import org.apache.commons.lang3.math.NumberUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.openqa.selenium.WebDriverException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArticleCreator extends BTService {

    private static final Logger logger = LoggerFactory.getLogger(ArticleCreator.class);
    @Inject
    private BTRequest btRequest;
    @Inject
    private DBManager dbManager;
    /**
     * Reassigned on every pass of run's loop, including each retry after a driver restart.
     */
    Config config;

    private Config gptConfig;

    @Override
    public <T extends ServiceOption> void run(T option) {
        // Loops only to retry: a pass that ends without a WebDriverException breaks out, while
        // each driver failure restarts the driver and starts another pass, until isStop reports
        // true; other exceptions leave run.
        while (!isStop()) {
            config = new ConfigLoader().load("m.btimes", Config.class);
            gptConfig = new ConfigLoader().load("service.btimes", Config.class);

            try {
                listenStatus();
                test();
            } catch (WebDriverException e) {
                error("WebDriver error found, retry by restart driver: " + e.getMessage());
                restartDriver();
                // continue skips the break, so the whole pass, both config loads and listenStatus
                // included, runs again on the new driver.
                continue;
            }
            break;
        }
    }

    private void test() {
        Config gptConfig = new ConfigLoader().load("service.btimes", Config.class);
        // Each of the five fixed labels is passed, in order, to fetchEmbeddingsByText.
        String[] texts = {"管理层评论", "业绩概要", "主要财务数据", "财务指标","会计数据"};
        for (String text : texts) {
            fetchEmbeddingsByText(text);
        }
    }

    private void generateByPDF() {
        File file = Enums.Dirs.PDFEmbeddings.toPath("腾讯.pdf.csv");
    }

    private void shiftStyle() {
        String url = "https://news.example/articles/602458.html";
        driver.get(url);
        PageUtils.WaitTime.Normal.execute();
        Document doc = Jsoup.parse(driver.getPageSource());
        // selectFirst gives null when the page has no .article-content element, and the select
        // below then throws a NullPointerException; the >p selector takes only paragraphs that are
        // direct children of that element.
        Element contentElm = doc.selectFirst(".article-content");
        Elements pElms = contentElm.select(">p");
        for (Element pElm : pElms) {
            String text = pElm.text().trim();
            // Paragraphs under 50 characters after trimming, or holding an image, are skipped; a
            // 30-character caption, for instance, never reaches the prompt.
            if (text.length() < 50 || pElm.selectFirst("img") != null) continue;
            String prompts = "Use the humor style to rewrite the text below, retain the truth, retain the accuracy of the numbers, retain the words within quotation marks, these words are forbidden (听说|你知道吗|啊|呀|哈|哦), rewrite in Chinese: ";
            prompts += text;
        }
        // The six-digit id and html suffix are taken from the URL as the file name, here
        // 602458.html, and the parsed document is saved under the temp articles directory.
        String fileName = RegexUtils.getMatched(url, "\\d{6}.html");
        PageUtils.saveWebPage(doc, Enums.Dirs.Tmp.toPath("articles", fileName));
    }

    /**
     * The first CSV row written is the header id, embeddings, category, slug, and each input row
     * adds one row below it.
     */
    private void importData() {
        File file = Enums.Dirs.PDFEmbeddings.toPath("阿里巴巴3月份一季度.pdf.csv");
        List<Map<String, String>> list = loadDataList(file);
        List<List<String>> csvData = new ArrayList<>();
        List<String> header = new ArrayList<>();
        header.add("id");
        header.add("embeddings");
        header.add("category");
        header.add("slug");
        csvData.add(header);
        for (Map<String, String> entry : list) {
            // NumberUtils.toInt yields 0 for a missing or non-numeric Page or Part, so such rows
            // get 0 in both the params and the slug instead of failing.
            int page = NumberUtils.toInt(entry.get("Page"));
            int part = NumberUtils.toInt(entry.get("Part"));
            String stockCode = "9988";
            String year = "2023";
            String term = "Q1";

            Map<String, String> params = new HashMap<>();
            params.put("stockCode", stockCode);
            params.put("year", year);
            params.put("term", term);
            params.put("page", String.valueOf(page));
            params.put("part", String.valueOf(part));

            Resource.ResourceCategory category = Resource.ResourceCategory.FinanceReport;
            Resource resource = new Resource();
            // The slug joins stock code, category sn, year, term, page and part with hyphens; page
            // 3, part 1 gives 9988-<sn>-2023-Q1-3-1, so two input rows with the same page and part
            // produce the same slug.
            resource.setSlug(String.format("%s-%s-%s-%s-%s-%s", stockCode, category.sn, year, term, page, part));
            resource.setContent(entry.get("Content"));
            resource.setCategory(category);
            resource.setParams(params);
            // The CSV's Embeddings text is converted to the float array stored on the resource.
            resource.setEmbeddings(Tools.embeddingStringToFloatArray(entry.get("Embeddings")));


            dbManager.save(resource, Resource.class);
            // The record is read back by its slug and the output row is filled from that stored
            // copy, so the id column holds the id the database record carries.
            resource = dbManager.readById(resource.getSlug(), Resource.class);

            List<String> row = new ArrayList<>();

            row.add(String.valueOf(resource.getId()));
            // fastjson writes the embedding array as a single JSON array string for the embeddings
            // column.
            row.add(JSON.toJSONString(resource.getEmbeddings()));
            row.add(String.valueOf(category.sn));
            row.add(resource.getSlug());

            csvData.add(row);
        }
        // The output name adds the fixed 2023-Q1 suffix, matching the year and term put into every
        // slug.
        File csvFile = Enums.Dirs.Tmp.toPath("阿里巴巴3月份一季度-" + "2023-Q1" + ".csv");
        CSVUtils.listToCSV(csvData, csvFile);
        logger.info(csvFile.getAbsolutePath());
    }

    private Embedding fetchEmbeddingsByText(String text) {

        return null;
    }

    private void search() {
        R<SearchResults> res = MilvusDB.search(null, null, null, 0);


        List<FieldData> list = res.getData().getResults().getFieldsDataList();
        for (var data : list) {

        }
    }

    /**
     * importData looks up the Page, Part, Content and Embeddings keys in each returned map.
     */
    private List<Map<String, String>> loadDataList(File file) {
        return CSVUtils.readCSVToList(file);
    }

    private void pdfToEmbeddings(File file) {

    }

    private void create() {
        File file = Enums.Dirs.PDF.toPath("阿里巴巴3月份一季度.pdf");
        pdfToEmbeddings(file);
    }

    /**
     * Legend is on, tooltips and URLs are off; the chart is written as an 800 by 500 JPEG named
     * test.jpg, and an IOException is only printed, so callers see no failure.
     */
    private static void createPieChart() {
        String title = "各大公司JEE AS市场占有率统计";
        DefaultPieDataset<String> ds = new DefaultPieDataset<String>();
        ds.setValue("IBM", 2000.0);
        ds.setValue("ORACLE", 3500.0);
        ds.setValue("JBOSS", 1570.0);
        ds.setValue("用友", 4400.0);
        JFreeChart chart = ChartFactory.createPieChart3D(title,ds,
                true,false,false);
        chart.getTitle().setFont(new Font("宋体",Font.BOLD,25));
        chart.getLegend().setItemFont(new Font("宋体",Font.PLAIN,18));
        PiePlot plot = (PiePlot)chart.getPlot();
        plot.setLabelFont(new Font("宋体",Font.PLAIN,15));
        // Alpha 0.7 draws the sections partly transparent.
        plot.setForegroundAlpha(0.7f);
        // {0} is the key, {1} the value, {2} the percentage and {3} the total, so the first
        // section shows its key with 2000 over a total of 11470, about 17%.
        plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0}({1}/{3}-{2})"));
        try {
            ChartUtils.saveChartAsJPEG(Enums.Dirs.Tmp.toPath("test.jpg"),chart,800,500);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Each addValue takes value, series key and category key; four series over three categories
     * give twelve bars in three groups of four, saved as bar.jpg.
     */
    private static void createBarChart() {
        DefaultCategoryDataset ds = new DefaultCategoryDataset();
        ds.addValue(2000.0,"IBM","一季度");
        ds.addValue(2300.0,"ORACLE","一季度");
        ds.addValue(2800.0,"JBOSS","一季度");
        ds.addValue(3300.0,"用友","一季度");

        ds.addValue(4800.0,"IBM","二季度");
        ds.addValue(4300.0,"ORACLE","二季度");
        ds.addValue(3200.0,"JBOSS","二季度");
        ds.addValue(1800.0,"用友","二季度");

        ds.addValue(1500.0,"IBM","三季度");
        ds.addValue(2600.0,"ORACLE","三季度");
        ds.addValue(3900.0,"JBOSS","三季度");
        ds.addValue(2100.0,"用友","三季度");
        String title = "前三季度各大公司JEE AS销量统计";
        // After the dataset come vertical orientation, legend on, tooltips off and URLs off.
        JFreeChart chart = ChartFactory.createBarChart(
                title,
                "季度",
                "销量(单位:万台)",
                ds,
                PlotOrientation.VERTICAL,
                true,
                false,
                false);
        chart.getTitle().setFont(new Font("宋体",Font.BOLD,25));
        chart.getLegend().setItemFont(new Font("宋体",Font.BOLD,15));
        CategoryPlot plot = (CategoryPlot)chart.getPlot();
        plot.getDomainAxis().setLabelFont(new Font("宋体",Font.BOLD,18));
        plot.getDomainAxis().setTickLabelFont(new Font("宋体",Font.PLAIN,15));
        plot.getRangeAxis().setLabelFont(new Font("宋体",Font.BOLD,15));
        plot.setForegroundAlpha(0.6f);
        try {
            ChartUtils.saveChartAsJPEG(Enums.Dirs.Tmp.toPath("bar.jpg"),chart,800,500);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Uses the same twelve values as createBarChart but draws each series as one line across the
     * three categories, saved as line.jpg.
     */
    private static void createLineChart() {
        DefaultCategoryDataset ds = new DefaultCategoryDataset();
        ds.addValue(2000.0,"IBM","一季度");
        ds.addValue(2300.0,"ORACLE","一季度");
        ds.addValue(2800.0,"JBOSS","一季度");
        ds.addValue(3300.0,"用友","一季度");

        ds.addValue(4800.0,"IBM","二季度");
        ds.addValue(4300.0,"ORACLE","二季度");
        ds.addValue(3200.0,"JBOSS","二季度");
        ds.addValue(1800.0,"用友","二季度");

        ds.addValue(1500.0,"IBM","三季度");
        ds.addValue(2600.0,"ORACLE","三季度");
        ds.addValue(3900.0,"JBOSS","三季度");
        ds.addValue(2100.0,"用友","三季度");
        String title = "前三季度各大公司JEE AS销量统计";
        JFreeChart chart = ChartFactory.createLineChart(
                title,
                "季度",
                "销量(单位:万台)",
                ds,
                PlotOrientation.VERTICAL,
                true,
                false,
                false);
        chart.getTitle().setFont(new Font("宋体",Font.BOLD,25));
        chart.getLegend().setItemFont(new Font("宋体",Font.BOLD,15));
        CategoryPlot plot = (CategoryPlot)chart.getPlot();
        plot.getDomainAxis().setLabelFont(new Font("宋体",Font.BOLD,18));
        plot.getDomainAxis().setTickLabelFont(new Font("宋体",Font.PLAIN,15));
        plot.getRangeAxis().setLabelFont(new Font("宋体",Font.BOLD,15));
        plot.setForegroundAlpha(0.6f);
        try {
            ChartUtils.saveChartAsJPEG(Enums.Dirs.Tmp.toPath("line.jpg"), chart,800,500);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the instance from ApplicationContext rather than constructing it, then calls the
     * inherited execute with a null option.
     */
    public static void main(String[] args) {
        ArticleCreator bean = ApplicationContext.getBean(ArticleCreator.class);
        bean.execute(null);
    }
}
