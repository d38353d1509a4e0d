/*
 * Holds one outgoing MQTT message with its packet id, completion callback, size and send order.
 * The frame is either supplied up front or built lazily by getFrame from the message, which also
 * applies the dup flag. type maps the message type code to a packet name for toString.
 */
package com.talvevik.jorammq.mqtt;

import com.talvevik.jorammq.mqtt.codec.Callback;
import com.talvevik.jorammq.mqtt.codec.MQTTFrame;
import com.talvevik.jorammq.mqtt.codec.MessageSupport;

public final class Request {
	private MQTTFrame frame = null;
	final MessageSupport.Message message;
	final short id;
	final Callback cb;
	final int size;
	private boolean dup = false;
	/**
	 * Stays at -1 until setOrder is called.
	 */
	private long order = -1;

	public long getOrder() {
		return order;
	}

	public void setOrder(long order) {
		this.order = order;
	}

	public Request(short id, MessageSupport.Message message, Callback cb) {
		this(id, message, null, cb, 0);
	}

	public Request(short id, MessageSupport.Message message, MQTTFrame frame, Callback cb) {
		this(id, message, frame, cb, 0);
	}

	public Request(short id, MessageSupport.Message message, Callback cb, int size) {
		this(id, message, null, cb, size);
	}

	public Request(short id, MessageSupport.Message message, MQTTFrame frame, Callback cb, int size) {
		this.id = id;
		this.message = message;
		this.frame = frame;
		this.cb = cb;
		this.size = size;
	}

	public short getId() {
		return id;
	}

	public MQTTFrame getFrame() {
		// Encoding happens at most once; later calls reuse the cached frame, so changes to message
		// after the first call are not reflected.
		if (frame == null)
			frame = message.encode();
		// Only raises the frame's DUP flag; dup(false) does not clear a flag already set on the
		// frame.
		if (dup && !frame.dup())
			frame.dup(true);
		return frame;
	}

	public int getSize() {
		return size;
	}

	public MessageSupport.Message getMessage() {
		return message;
	}
	
	public Callback getCallback() {
	  return cb;
	}

	public void dup(boolean dup) {
		this.dup = dup;
	}

	public String type() {
		// Codes 1 to 15 are the MQTT control packet types, and any other code reports "UNKNOW".
		switch (message.messageType()) {
		case 1:
			return "CONNECT";
		case 2:
			return "CONNACK";
		case 3:
			return "PUBLISH";
		case 4:
			return "PUBACK";
		case 5:
			return "PUBREC";
		case 6:
			return "PUBREL";
		case 7:
			return "PUBCOMP";
		case 8:
			return "SUBSCRIBE";
		case 9:
			return "SUBACK";
		case 10:
			return "UNSUBSCRIBE";
		case 11:
			return "UNSUBACK";
		case 12:
			return "PINGREQ";
		case 13:
			return "PINGRESP";
		case 14:
			return "DISCONNECT";
		case 15:
			return "AUTH";
		default:
			return "UNKNOW";
		}
	}

	@Override
	public String toString() {
		String type = type();
		return "Request [" + type + ", frame=" + frame + ", id=" + id + ", order=" + order + "]";
	}
}
