/*
 * Nutz DAO entity for the feed_analyze_result_embeddings table, holding a topic id and several
 * numeric vectors. Lombok generates accessors, both constructors, and equals/hashCode that include
 * superclass fields.
 */
package org.selvevia.model.btimes.pubopinion;

import org.selvevia.model.PrimaryKey;
import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@Table("feed_analyze_result_embeddings")
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class FeedAnalyzeResultEmbeddings extends PrimaryKey {
	
	@Name
	@ColDefine(type = ColType.INT, width = 20)
	private String id;
	@Column
	@ColDefine(type = ColType.INT)
	private int topicId;
	/**
	 * Each double[] field from here on is stored in a TEXT column.
	 */
	@Column
	@ColDefine(type = ColType.TEXT)
	private double[] view;
	@Column
	@ColDefine(type = ColType.TEXT)
	private double[] emotion;
	@Column
	@ColDefine(type = ColType.TEXT)
	private double[] negativeViewCategory;
	@Column
	@ColDefine(type = ColType.TEXT)
	private double[] positiveViewCategory;
	@Column
	@ColDefine(type = ColType.TEXT)
	private double[] support;
	@Column
	@ColDefine(type = ColType.TEXT)
	private double[] dislike;

	@Override
	public String getPK() {
		return id;
	}
	
}
