package org.selvevia.model.btimes.pubopinion;

import lombok.Data;

/**
 * The author of the feed a comment is on, as Sina yuqing gives it in the content data.
 */
@Data
public class SinaContentAuthor {
    private String name;
    private String uid;
    private String userOriginLevel;
    private int fansNumber;
}
