package com.talvevik.jorammq.mqtt.adapter;

/** Thrown when too many connections are pending. **/
class TooManyPendingConnections extends Exception {
}
