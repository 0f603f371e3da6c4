package org.selvevia.model.keepa;

import java.io.File;

import lombok.Data;

/**
 * One rank range of the product finder: source is the converted reference-market report,
 * reference the converted finder listing.
 */
@Data
public class FinderResult {
    private File source;
    private File reference;
    private int from;
    private int to;
}
