package org.selvevia.model.btimes.pubopinion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FeedAuthorTest {

    /** Newer data that is given replaces the stored data; missing data (blank, 0) never wipes it; no change, no write. */
    @Test
    void updateTakesOnlyGivenNewerData() {
        SinaFeed feed = new SinaFeed();
        feed.setBaseDomain("weibo");
        feed.setAuthor("药圈小王");
        feed.setUserOriginLevel("中小");
        feed.setFansNumber(2300000);
        feed.setCity("成都");
        FeedAuthor stored = new FeedAuthor(feed);

        SinaContentAuthor seenInComment = new SinaContentAuthor();
        seenInComment.setName("药圈小王");
        seenInComment.setUid("u3002");
        seenInComment.setFansNumber(2350000);
        FeedAuthor newer = new FeedAuthor(seenInComment, feed);

        assertEquals("weibo:药圈小王", newer.getSlug());
        assertTrue(stored.update(newer));
        assertEquals(2350000, stored.getFansNumber());
        assertEquals("u3002", stored.getUid());
        assertEquals("中小", stored.getUserOriginLevel());
        assertEquals("成都", stored.getCity());
        assertFalse(stored.update(newer));
    }
}
