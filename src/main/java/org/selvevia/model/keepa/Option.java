package org.selvevia.model.keepa;

import org.selvevia.model.ServiceOption;

/** The options of a Keepa run; the crawlers' mains hand a plain one to execute. */
public class Option extends ServiceOption {}
