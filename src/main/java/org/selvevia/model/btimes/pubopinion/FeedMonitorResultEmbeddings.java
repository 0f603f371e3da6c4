/*
 * Extends the monitored feed result with an embedding vector and its cost, mapped to
 * feed_monitor_result_embeddings, and classifies the item's type for display.
 */
package org.selvevia.model.btimes.pubopinion;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@Table("feed_monitor_result_embeddings")
@AllArgsConstructor
@NoArgsConstructor
public class FeedMonitorResultEmbeddings extends FeedMonitorResult{
	
	@Column
	@ColDefine(type = ColType.TEXT)
	private List<Double> embeddings;
	@Column
	@ColDefine(type = ColType.FLOAT)
	private float embeddingsCost;
	
	/**
	 * Carries no column annotation, unlike the fields above.
	 */
	private double similarScore;

	public FeedMonitorResultEmbeddings(SinaFeed feed) {
		super(feed);
	}
	
	@Override
	public String getPK() {
		return this.id;
	}
	
	public String articleType() {
		// The video flag is checked first, so a video from any site gets the video label.
		if (video) {
			return "视频";
		} else if (StringUtils.equals(captureWebsiteNew, "今日头条微头条")) {
			return captureWebsiteNew;
		} else {
			return "文章";
		}
	}
}
