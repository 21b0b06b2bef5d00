/*
 * Carries a message, a code and a redirect; both strings default to empty.
 */
package com.calvevo.controller.server.bean;

public class NBSOperationBean {
	private String msg = "";
	private int code;
	private String redirect = "";
}
