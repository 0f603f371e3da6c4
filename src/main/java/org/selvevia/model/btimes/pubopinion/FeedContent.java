/*
 * Maps a news item's full text, digest, original digest, OCR text and video text to the
 * feed_content table through Nutz, keyed by a string id that getPK also returns.
 */
package org.selvevia.model.btimes.pubopinion;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.selvevia.model.PrimaryKey;
import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@Table("feed_content")
public class FeedContent extends PrimaryKey {

    @Name
    private String id;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String newsContent;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String newsDigest;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String originNewsDigest;

    /**
     * fastjson reads and writes this field under the key "news_ocr" rather than its Java name.
     */
    @Column
    @ColDefine(type = ColType.TEXT)
    @JSONField(name = "news_ocr")
    private String newsOCR;

    /**
     * Its JSON key is the literal "newsVideoConetnt", so payloads must use that spelling to fill
     * this field.
     */
    @Column
    @ColDefine(type = ColType.TEXT)
    @JSONField(name = "newsVideoConetnt")
    private String newsVideoContent;

    @Override
    public String getPK() {
        return id;
    }
}
