package org.selvevia.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.selvevia.model.Config;
import org.selvevia.model.Enums;
import org.selvevia.model.WebApiResult;
import org.selvevia.model.btimes.Article;
import org.selvevia.service.btimes.BTService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.alibaba.fastjson2.JSON;

import cn.hutool.crypto.SecureUtil;

/**
 * Helpers for the BT site: articles and their images go to its admin with the admin session.
 */
public class BTPageUtils {
    private static final Logger logger = LoggerFactory.getLogger(BTPageUtils.class);

    private BTPageUtils() {
    }

    /** Renames a tag in markup text, its opening and its closing form. */
    public static String replaceTagName(String html, String fromTag, String toTag) {
        return html.replaceAll("<(/?)" + fromTag + "(?=[\\s/>])", "<$1" + toTag);
    }

    /** Downloads the images of the article's content; one that fails is left out. */
    public static void fetchContentImages(Article article) {
        for (Element img : article.getContentElm().select("img[src]")) {
            String src = img.attr("src");
            try {
                byte[] bytes = Jsoup.connect(src).ignoreContentType(true).maxBodySize(0).execute().bodyAsBytes();
                String name = SecureUtil.md5(src) + "-" + FilenameUtils.getName(URI.create(src).getPath());
                File file = Enums.Dirs.Downloads.toPath("images", name);
                FileUtils.writeByteArrayToFile(file, bytes);
                article.getImages().put(src, file);
            } catch (IOException | IllegalArgumentException e) {
                logger.error("Unable to fetch image: {}", src, e);
            }
        }
    }

    /**
     * Uploads the article's images to the admin, points the content at the uploaded copies and saves
     * the article; throws when the admin refuses any step.
     */
    public static void saveArticle(Article article, Config config, Map<String, String> cookies, BTService service)
            throws IOException {
        String content = article.getContent();
        for (Map.Entry<String, File> image : article.getImages().entrySet()) {
            WebApiResult res;
            try (InputStream in = new FileInputStream(image.getValue())) {
                res = post(Jsoup.connect(config.getBaseUrl() + "/admin/upload").cookies(cookies)
                        .data("file", image.getValue().getName(), in));
            }
            if (!res.success()) {
                throw new IOException("Unable to upload image: " + res.getMessage());
            }
            content = StringUtils.replace(content, image.getKey(), String.valueOf(res.getData()));
            service.info("Image uploaded: " + res.getData());
        }
        WebApiResult res = post(Jsoup.connect(config.getBaseUrl() + "/admin/article/save").cookies(cookies)
                .data("title", article.getTitle())
                .data("content", content)
                .data("status", article.getStatus())
                .data("category", String.valueOf(article.getCategory().id))
                .data("source", article.getSource())
                .data("url", article.getUrl())
                .data("date", DateFormatUtils.format(article.getDate(), "yyyy-MM-dd HH:mm:ss")));
        if (!res.success()) {
            throw new IOException("Unable to save article: " + res.getMessage());
        }
    }

    /** Posts the request to the BT site and reads its answer. */
    public static WebApiResult post(Connection connection) throws IOException {
        String body = connection.ignoreContentType(true).ignoreHttpErrors(true)
                .method(Connection.Method.POST).execute().body();
        return JSON.parseObject(body, WebApiResult.class);
    }
}
