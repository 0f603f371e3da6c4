package org.selvevia.model.btimes.legal;

import lombok.Data;

/**
 * The AI's judgement of a search: {"illegal": true|false, "reason": "..."}.
 */
@Data
public class SearchResultAnalyze {
    private boolean illegal;
    private String reason;
}
