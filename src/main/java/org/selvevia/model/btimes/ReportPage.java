/*
 * Gathers the text chunks for one report requirement and item, each with its source page, and
 * turns them into cleaned text. addChunk keeps chunks and pages index-aligned. allCleanContent
 * merges the chunks line by line and drops noise lines. For the main table it also replaces the
 * split adjustment header rows with full Markdown table headers.
 */
package org.selvevia.model.btimes;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.selvevia.model.Enums;
import org.selvevia.utils.Tools;
import org.apache.commons.lang3.StringUtils;

@Data
public class ReportPage {
    private String pageKey;
    private Requirement requirement;
    private FinancialReportItem item;
    private List<String> chunks = new ArrayList<>();
    private List<Integer> pages = new ArrayList<>();

    public void addChunk(String content, int page) {
        this.chunks.add(content);
        this.pages.add(page);
    }

    /**
     * Counts entries, not distinct pages, so two chunks from page 3 already count as multi-page.
     */
    public boolean multiPage() {
        return this.pages.size() > 1;
    }

    public String allCleanContent() {
        String all = StringUtils.join(this.chunks, "\n");
        // Splitting the joined text drops blank lines, because StringUtils.split skips empty
        // tokens.
        String[] split = StringUtils.split(all, "\n");
        StringBuilder sb = new StringBuilder();
        boolean hasAdjustment = Tools.contains(all, "调整前", "调整后");
        boolean forUpper = false;
        boolean forGeneral = false;
        for (String se : split) {
            se = StringUtils.trim(se);
            // main table: replace the split "before/after adjustment" header row with a full table header
            if (this.requirement.getKey() == Enums.RequirementKey.Main) {
                // Everything from the non-recurring items heading onward is cut off. The
                // requirement must be set before this call, or it throws NullPointerException.
                if (StringUtils.endsWith(se, "非经常性损益项目和金额")) {
                    break;
                }
                if (hasAdjustment) {
                    // Each flag records that its section heading was seen. The next exact header
                    // row is then replaced and the flag cleared. If both flags are pending, the
                    // prior-period header is used first.
                    if (StringUtils.contains(se, "上年同期")) {
                        forUpper = true;
                    }
                    if (StringUtils.contains(se, "上年度末")) {
                        forGeneral = true;
                    }
                    if (forUpper && StringUtils.equalsIgnoreCase(se, "调整前 调整后 调整后")) {
                        se = "\n\n| 项目 | 本报告期 | 上年同期调整前 | 上年同期调整后 | 本报告期比上年同期增减变动幅度调整后 |\n| -- | -- | -- | -- | -- |\n";
                        forUpper = false;
                    }
                    if (forGeneral && StringUtils.equalsIgnoreCase(se, "调整前 调整后 调整后")) {
                        se = "\n\n| 项目 | 本报告期末 | 上年度末调整前 | 上年度末调整后 | 本报告期末比上年度末增减变动幅度调整后 |\n| -- | -- | -- | -- | -- |\n";
                        forGeneral = false;
                    }
                }
            }
            if (!Tools.contains(se, "□是 \uf052否", "公司是否需追溯调整或重述以前年度会计数据")) {
                // skip lines that end with their only number, unless they mention the unit
                if (!Tools.contains(se, "单位")) {
                    List<String> nums = Tools.extractAllNumbers(se);
                    if (nums.size() != 1 || !StringUtils.endsWith(se, " " + nums.get(0))) {
                        sb.append(se).append("\n");
                    }
                } else {
                    sb.append(se).append("\n");
                }
            }
        }
        return sb.toString();
    }
}
