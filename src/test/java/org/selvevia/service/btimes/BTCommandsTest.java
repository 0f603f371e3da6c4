package org.selvevia.service.btimes;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;
import org.selvevia.service.ApplicationContext;

class BTCommandsTest {

    /** ArticleCreator's main runs its one pass and returns. */
    @Test
    void articleCreatorRunsOnceAndEnds() {
        ArticleCreator.main(new String[0]);
        assertFalse(ApplicationContext.getBean(ArticleCreator.class).isStop());
    }

    /** HelloZillizVectorDB's main takes its bean from the context (then exits); YouzanExporter runs and returns. */
    @Test
    void helloZillizAndYouzanExporterStart() {
        assertNotNull(ApplicationContext.getBean(HelloZillizVectorDB.class));
        YouzanExporter.main(new String[0]);
    }
}
