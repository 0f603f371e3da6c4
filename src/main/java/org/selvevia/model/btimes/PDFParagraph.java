/*
 * Holds one paragraph's text, page and paragraph numbers, and embeddings.
 */
package org.selvevia.model.btimes;

import lombok.Data;

@Data
public class PDFParagraph {
    private int page;
    private int paragraph;
    private String content;
    private String embeddings;
}
