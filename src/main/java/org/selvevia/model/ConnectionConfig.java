package org.selvevia.model;

import lombok.Data;

/**
 * Where a server is and how to sign in to it, as read from config/.
 */
@Data
public class ConnectionConfig {
    private String host;
    private int port;
    private String user;
    private String password;
    private String database;
}
