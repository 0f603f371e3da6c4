package org.selvevia.model.btimes.pubopinion;

import lombok.Data;

/**
 * The author of a comment, as Sina yuqing gives it in the comment data.
 */
@Data
public class SinaCommentAuthor {
    private String name;
    private String uid;
    private String city;
    private int fansNumber;
}
