package com.cyrotia;

import java.io.File;

import server.CyrotiaServer;

/**
 * Starts the local server of stubs/server once per test JVM and points the app at it, before the
 * app's API classes read the setting.
 */
public final class TestServer {
	private TestServer() {
	}

	public static synchronized String url() {
		String url = System.getProperty("cyrotia.server.url");
		if (url == null) {
			try {
				int port = CyrotiaServer.start(0, new File("stubs/server/data.json"));
				url = "http://127.0.0.1:" + port + "/";
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("cyrotia.weather.url", url + "weather");
			System.setProperty("cyrotia.track.link", url + "site/track");
			System.setProperty("cyrotia.server.url", url);
		}
		return url;
	}
}
