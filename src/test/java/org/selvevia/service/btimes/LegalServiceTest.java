package org.selvevia.service.btimes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.selvevia.model.Enums;
import org.selvevia.utils.Tools;

/**
 * LegalService exports the seeded BT articles (stubs/seed/btimes-articles.sql) whose title holds
 * 财报深度解读, not deleted and with status 3: a #title line and the paragraphs of each.
 */
class LegalServiceTest {

    @Test
    void exportsOnlyPublishedReportArticles() {
        File file = Enums.Dirs.Tmp.toPath("财报深度解读.txt");
        file.delete();
        LegalService.main(new String[0]);
        assertEquals("#【财报深度解读】贵州茅台2023年报：营收首破1500亿\n\n"
                + "贵州茅台2023年实现营业收入1505亿元，同比增长18%。\n 直销渠道占比提升至45%，i茅台贡献显著。\n\n\n"
                + "#【财报深度解读】宁德时代一季报：毛利率回升\n\n"
                + "宁德时代一季度营收797亿元。\n 毛利率回升至26%，海外收入占比提高。\n\n\n", Tools.readFileToString(file));
        file.delete();
    }
}
