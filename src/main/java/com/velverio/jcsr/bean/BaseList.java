/*
 * Empty serializable base for list types, with its serialVersionUID fixed at 1.
 */
package com.velverio.jcsr.bean;

import java.io.Serializable;

public class BaseList implements Serializable
{
	private static final long serialVersionUID = 1L;
}
