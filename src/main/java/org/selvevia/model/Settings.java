package org.selvevia.model;

import lombok.Data;

/**
 * Program settings kept in config/settings.json.
 */
@Data
public class Settings {
    private boolean live;
}
