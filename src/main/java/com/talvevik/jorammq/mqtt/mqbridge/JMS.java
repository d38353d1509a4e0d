/*
 * Groups the JMS-side settings of a bridge: implementation name, load balancing, transaction mode
 * and timeout, a property name, a text flag and its list of Connection entries. toString nests
 * each Connection's own toString.
 */
package com.talvevik.jorammq.mqtt.mqbridge;

import java.util.Vector;

class JMS {
    String impl = null;

    boolean loadBalancing;

    /**
     * Defaults to the value defined by TransactedJMSBridgeProducer.
     */
    int transacted = TransactedJMSBridgeProducer.TRANSACTED_DFLT;

    int transactedTimeout = 100;

    String property = null;

    boolean text = true;

    /**
     * Starts empty, so toString prints an empty list until connections are added.
     */
    Vector<Connection> connections = new Vector<Connection>();

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("JMS [impl=").append(impl).append(", loadBalancing=")
               .append(loadBalancing).append(", transacted=")
               .append(transacted).append(", transactedTimeout=")
               .append(transactedTimeout).append(", property=").append(property)
               .append(", text=").append(text)
               .append(", \n\t\t\tconnections=").append(connections)
               .append("]");
        return builder.toString();
    }
}
