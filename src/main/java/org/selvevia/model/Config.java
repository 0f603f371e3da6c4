package org.selvevia.model;

import lombok.Data;

/**
 * A site or API configuration read from config/&lt;name&gt;.json.
 */
@Data
public class Config {
    private String baseUrl;
    private String apiKey;
    private String adminUser;
    private String adminPassword;
}
