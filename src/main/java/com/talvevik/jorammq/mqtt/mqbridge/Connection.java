/*
 * Holds the settings of one JMS connection. The connection factory name and queue are fixed at
 * construction. The factory, URI and credentials are package-private, mutable and null until set.
 */
package com.talvevik.jorammq.mqtt.mqbridge;

class Connection {
    String factory = null;

    String uri = null;

    String cf;

    String queue;

    String user = null;

    String password = null;

    /**
     * Only cf and queue are required; the other four fields keep their null defaults unless
     * assigned directly.
     */
    Connection(String cf, String queue) {
        this.cf = cf;
        this.queue = queue;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Connection [factory=").append(factory).append(", uri=")
               .append(uri).append(", cf=").append(cf).append(", queue=")
               .append(queue).append(", user=").append(user)
               .append(", password=").append(password).append("]");
        return builder.toString();
    }
}
