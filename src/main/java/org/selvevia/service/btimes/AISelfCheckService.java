/*
 * Runs the self-check on articles, either on the single article id given in the option or, after a
 * console confirmation, on each filtered article whose stored check result contains ERROR. run
 * stores the option and initializes the helper and the "btimes" context before any check is made.
 */
package org.selvevia.service.btimes;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.selvevia.model.ServiceOption;
import org.selvevia.model.btimes.AIWriterOption;
import org.selvevia.model.btimes.ArticleContent;
import org.selvevia.model.btimes.ArticleStockReference;
import org.selvevia.model.btimes.ArticleTable;
import org.selvevia.utils.UITools;
import org.apache.commons.lang3.StringUtils;
import org.nutz.dao.Cnd;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AISelfCheckService extends AIWriter {
    private static final Logger logger = LoggerFactory.getLogger(AISelfCheckService.class);

    @Override
    public <T extends ServiceOption> void run(T option) {
        // The option must be an AIWriterOption, or this cast throws ClassCastException.
        this.option = (AIWriterOption) option;
        aiHelper.init(this);

        init("btimes");

        String articleId = this.option.getToCheckArticleId();
        if (StringUtils.isNotBlank(articleId)) {
            info("Start checking article data: " + articleId);
            aiHelper.checkArticleOnce(articleId);
        } else {
            if (UITools.confirmed("Check all the [ERROR] articles?")) {
                checkAllErrorArticles();
            }
        }
        positive("Article data check successfully: " + articleId);
    }

    // Offers to re-check every matching article whose stored self-check result contains ERROR.
    private void checkAllErrorArticles() {
        // Selects articles with status 0 that are not deleted and have mb_no "1125", and whose
        // options text holds the category array exactly as ["110"]. The LIKE is a plain text
        // match, so any other spacing or extra array entries will not match.
        Cnd cnd = Cnd.where("ar_status", "=", 0).and("ar_del", "=", 0)
                .and("mb_no", "=", "1125")
                .and("ar_options", "like", "%\"ar_cat\":[\"110\"]%");
        // Sorting by ar_id descending means higher ids are offered first.
        cnd.orderBy("ar_id", "desc");
        List<ArticleTable> articles = btdbManager.query(ArticleTable.class, cnd);
        for (ArticleTable article : articles) {
            String articleId = article.getAr_id();
            logger.info("Found article: " + articleId);
            ArticleContent content = btdbManager.readById(articleId, ArticleContent.class);
            ArticleStockReference reference = JSON.parseObject(content.getReference(), ArticleStockReference.class);
            // Articles with no parsed reference or a blank result are only warned about and never
            // re-checked here.
            if (reference == null || StringUtils.isBlank(reference.getSelfCheckResult())) {
                warn("No check result: " + articleId);
                continue;
            }
            // The match is case-sensitive, so "error" alone is skipped.
            if (!StringUtils.contains(reference.getSelfCheckResult(), "ERROR")) {
                continue;
            }
            logger.warn("Article check result: {}\n{}", articleId, reference.getSelfCheckResult());
            // Each article needs its own confirmation, so declining skips only that one.
            if (!UITools.confirmed("Re-check the article: " + articleId)) {
                continue;
            }
            aiHelper.checkArticleOnce(articleId);
            info("Done article: " + articleId);
        }
    }

    @Override
    boolean noDriver() {
        return true;
    }
}
