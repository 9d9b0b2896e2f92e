package com.talrero.parafaithhlibrary.framework;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Where a web service call goes: a host (with its port) of the registry or app server, or the
 * full URL of a company gateway. A library caller that fetches or discounts a transaction also
 * hands in its Activity with setContext.
 */
public class Server {
	private static final String WSDL_TARGET_NAMESPACE = "http://pos.example/";

	private final URL serviceUrl;
	private Context context;

	public Server(String host) throws MalformedURLException {
		this(new URL("http://" + host + "/"));
	}

	public Server(URL serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public URL getServiceUrl() {
		return serviceUrl;
	}

	public String getWsdlTargetNamespace() {
		return WSDL_TARGET_NAMESPACE;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
