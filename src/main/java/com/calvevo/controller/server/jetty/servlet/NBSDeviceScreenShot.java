/*
 * HTTP servlet overriding GET handling for a device screenshot endpoint.
 */
package com.calvevo.controller.server.jetty.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NBSDeviceScreenShot extends HttpServlet {
	/**
	 * Fixed id keeps the serialized form stable, since HttpServlet is Serializable.
	 */
	private static final long serialVersionUID = 4589659454694599748L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	}

}
