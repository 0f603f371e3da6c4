package org.selvevia.model.keepa;

import org.selvevia.model.ServiceOption;

public class Option extends ServiceOption {
}
