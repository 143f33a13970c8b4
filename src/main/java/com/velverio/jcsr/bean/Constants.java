/*
 * Holds the chat server address as one shared plain-HTTP constant.
 */
package com.velverio.jcsr.bean;

public class Constants
{
	public static final String CHAT_SERVER_URL = "http://chat.socket.io";
}
