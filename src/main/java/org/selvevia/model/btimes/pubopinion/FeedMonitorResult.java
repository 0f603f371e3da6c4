/*
 * Holds one monitored feed item as a row of the feed_monitor_result table, with Nutz annotations
 * mapping each field to a column and Lombok generating the accessors, the constructors and an
 * equals/hashCode that includes the superclass. One constructor fills source metadata from a
 * SinaFeed and stamps updateDate. The other copies same-named fields reflectively from a
 * FeedMonitorResultEmbeddings. The remaining methods turn the stored values into display text: a
 * platform title, an author with a source tag, and one line for each risk flag that is set.
 */
package org.selvevia.model.btimes.pubopinion;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import org.selvevia.model.Enums;
import org.selvevia.model.PrimaryKey;
import org.selvevia.utils.DateHelper;
import org.selvevia.utils.Tools;
import org.apache.commons.lang3.StringUtils;
import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("feed_monitor_result")
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class FeedMonitorResult extends PrimaryKey {

    /**
     * Primary key that getPK returns; the SinaFeed constructor fills it from the feed's sn as a
     * string.
     */
    @Name
    @ColDefine(type = ColType.INT, width = 20)
    String id;

    @Column
    @ColDefine(type = ColType.INT)
    int topicId;

    @Column
    @ColDefine(type = ColType.INT)
    int refId;

    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean duplicated;

    @Column
    @ColDefine(type = ColType.INT)
    int clusterId;

    @Column
    @ColDefine(type = ColType.FLOAT)
    float score;

    // 作者
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 120)
    String author;

    // 层级
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 16)
    String userOriginLevel;

    // 是否评论
    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean comment;

    // 是否视频
    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean video;

    // 平台
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 200)
    String platform;

    // 网站
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 200)
    String captureWebsiteNew;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 40)
    String originType;

    // 综合粉丝数
    @Column
    @ColDefine(type = ColType.INT)
    int fansNumber;

    // 话题互动数
    @Column
    @ColDefine(type = ColType.INT)
    int topicInteractionCount;

    // 城市(用户所在地)
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 60)
    String city;

    // 原文链接
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 1000)
    String link;

    @Column
    @ColDefine(type = ColType.TEXT)
    String title;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 255)
    String label;

    @Column
    @ColDefine(type = ColType.TEXT)
    String summary;

    /**
     * The flags type1 to type14 are read by riskTypes through the field name "type"+i, so renaming
     * them silently drops them from that output.
     */
    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean type1;
    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean type2;
    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean type3;
    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean type4;
    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean type5;
    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean type6;
    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean type7;
    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean type8;
    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean type9;
    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean type10;
    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean type11;
    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean type12;
    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean type13;
    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean type14;

    // 风险点
    @Column
    @ColDefine(type = ColType.TEXT)
    List<String> scopes = new ArrayList<>();


    @Column
    @ColDefine(type = ColType.TEXT)
    String reason;

    // 情绪
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 8)
    Enums.Sentiment emotion;

    // 地域匹配
    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean regionMatched;

    // 所属地域
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 100)
    String region;

    // 模型分析花费时间
    @Column
    @ColDefine(type = ColType.FLOAT)
    float analyzeCost;

    // 初检工具花费时间
    @Column
    @ColDefine(type = ColType.FLOAT)
    float checkCost;

    // 发布时间
    @Column
    @ColDefine(type = ColType.DATETIME)
    Date date;

    @Column
    @ColDefine(type = ColType.DATETIME)
    Date updateDate;

    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean checked;

    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean doubleChecked;

    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean reported;

    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean skip;

    // 重点舆情是否已分析
    @Column
    @ColDefine(type = ColType.BOOLEAN)
    boolean reportAnalyzed;

    /**
     * Copies only source metadata; topicId, the score, the risk flags, the analysis results and
     * the check states keep their defaults (0, false, null, empty scopes).
     */
    public FeedMonitorResult(SinaFeed feed) {
        id = String.valueOf(feed.getSn());
        author = feed.getAuthor();
        userOriginLevel = feed.getUserOriginLevel();
        comment = feed.isComment();
        video = feed.isVideo();
        platform = feed.getPlatform();
        captureWebsiteNew = feed.getCaptureWebsiteNew();

        originType = feed.getOriginType();
        // A second-level origin type of "zmt" or "xsp" replaces the first-level one; any other
        // second-level value leaves getOriginType's result in place.
        if (Tools.equalsAny(feed.getOriginTypeSecond(), "zmt", "xsp"))
            originType = feed.getOriginTypeSecond();
        fansNumber = feed.getFansNumber();
        topicInteractionCount = feed.getTopicInteractionCount();
        city = feed.getCity();
        date = feed.getPublished();
        // updateDate records when this object was built, not when the feed was published, which
        // goes into date.
        updateDate = DateHelper.nowDate();
    }

    /**
     * Walks only the fields declared in this class, not those inherited from PrimaryKey, and looks
     * up a field of the same name on fmre; when getByField yields an empty Optional the field
     * keeps its initializer value, so scopes stays an empty list.
     */
    public FeedMonitorResult(FeedMonitorResultEmbeddings fmre) {
        for (Field field: this.getClass().getDeclaredFields()) {
            // For a primitive field, getType().getName() is "boolean" or "int", while a boxed
            // Boolean reports "java.lang.Boolean"; only primitives take these branches, and they
            // ask for the boxed class because the Optional can only hold objects.
            if (StringUtils.equalsIgnoreCase(field.getType().getName(), "boolean")) {
                Optional<Boolean> value = Tools.getByField(fmre, field.getName(), Boolean.class);
                value.ifPresent(o -> Tools.setByField(this, field.getName(), o));
            } else if (StringUtils.equalsIgnoreCase(field.getType().getName(), "int")) {
                Optional<Integer> value = Tools.getByField(fmre, field.getName(), Integer.class);
                value.ifPresent(o -> Tools.setByField(this, field.getName(), o));
            } else {
                // Every other field, including List, Date and the enum, is requested with its own
                // declared type.
                Optional<?> value = Tools.getByField(fmre, field.getName(), field.getType());
                value.ifPresent(o -> Tools.setByField(this, field.getName(), o));
            }
        }
    }

    /**
     * The key is the string id, so two results with the same feed sn share a key.
     */
    @Override
    public String getPK() {
        return this.id;
    }

    /**
     * The displayed platform title comes from originType, which the SinaFeed constructor may have
     * replaced with the second-level type.
     */
    public String platformType() {
        return Enums.PlatformType.parseByName(originType).title;
    }

    /**
     * The branches are checked in order: "中小" first, then 央级, 省级 or 地市, then 企业商业 or 商业, and
     * anything else counts as a netizen. Where fansNumber decides the tag, the threshold is
     * inclusive; for example, "中小" with 2000000 fans and author "A" gives "[自媒体号][网络大V]A".
     */
    public String formatAuthor() {
        String level = userOriginLevel;

        // A null author is replaced in the field itself, so calling this method changes the
        // object's state.
        if (author == null)
            author = "";
        if (!Tools.equalsAny(level, "央级", "省级", "地市")) {
            level = "其他";
        }
        // 自媒体
        if (StringUtils.equals(userOriginLevel, "中小"))
            return fansNumber >= 2000000 ? "[自媒体号][网络大V]" + author : "[自媒体号]" + author;
        // 央级、省级、地市级
        else if (Tools.equalsAny(userOriginLevel, "央级", "省级", "地市"))
            return "[" + userOriginLevel + "媒体]" + author;
        // 商业
        else if (Tools.equalsAny(userOriginLevel, "企业商业", "商业"))
            return fansNumber >= 2000000 ? "[知名商业自媒体]" + author : "[商业自媒体]" + author;
        // 网民
        return fansNumber >= 2000000 ? "[网络大V]" + author : "[网民]" + author;
    }

    /**
     * Joins one line for each set flag, in order from 1 to 14; for example, with type2 and type9
     * set the result is the two lines for risk ids 2 and 9, in the form "title: color预警,
     * levelTitle".
     */
    public String riskTypes() {
        List<String> types = new ArrayList<>();
        for (int i=1; i<=14; ++i) {
            // Flag 7 never appears in the output, even when type7 is true.
            if (i == 7) continue;
            Optional<Boolean> value = Tools.getByField(this, "type"+i, Boolean.class);
            if (value.isPresent() && value.get()) {
                Enums.GovPORiskType type = Enums.GovPORiskType.getById(i);
                // Ids that getById does not resolve are dropped without a line.
                if (type != null) {
                    types.add(type.title +": "+ type.level.color +"预警, "+ type.level.title);
                }
            }
        }
        // With no set flags the result is the empty string, not null.
        return types.isEmpty() ? "" : StringUtils.join(types, "\n");
    }
}
