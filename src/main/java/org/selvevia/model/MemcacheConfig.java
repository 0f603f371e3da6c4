/*
 * Joins the inherited host and port into a single host:port address string.
 */
package org.selvevia.model;

public class MemcacheConfig extends ConnectionConfig {
    public String toAddr() {
        return this.getHost() + ":" + this.getPort();
    }
}
