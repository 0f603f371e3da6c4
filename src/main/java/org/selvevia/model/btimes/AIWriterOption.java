package org.selvevia.model.btimes;

import org.selvevia.model.ServiceOption;

/**
 * Options of the AI writer services.
 */
public class AIWriterOption extends ServiceOption {
}
