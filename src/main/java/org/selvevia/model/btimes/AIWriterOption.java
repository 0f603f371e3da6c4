package org.selvevia.model.btimes;

import org.selvevia.model.ServiceOption;

/**
 * Options of the BT site's AI-backed services.
 */
public class AIWriterOption extends ServiceOption {
}
