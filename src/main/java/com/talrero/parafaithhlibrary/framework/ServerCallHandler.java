package com.talrero.parafaithhlibrary.framework;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Sends a SOAP call to a Server and returns the call's result element. The method's namespace is
 * its SOAP action less the method name.
 */
public class ServerCallHandler {

	/**
	 * Simple parameters as name/value pairs; null sends none.
	 */
	public static SoapObject performServerWSCall(Server server, String methodName, String soapAction,
			ArrayList<NameValuePair> params) throws Exception {
		SoapObject request = newRequest(methodName, soapAction);
		if (params != null) {
			for (NameValuePair param : params) {
				request.addProperty(param.getName(), param.getValue());
			}
		}
		return (SoapObject) call(server, soapAction, request, new SoapSerializationEnvelope());
	}

	public static SoapObject performGenericWSCall(Server server, String methodName, String soapAction,
			ArrayList<NameValuePair> params) throws Exception {
		return performServerWSCall(server, methodName, soapAction, params);
	}

	/**
	 * Complex parameters in order; mapping names the SOAP type of each class that may be sent, by
	 * a blank instance of it.
	 */
	public static Object performGenericComplexParamsWSCall(Server server, String methodName, String soapAction,
			LinkedHashMap<String, Object> params, LinkedHashMap<String, Object> mapping) throws Exception {
		SoapObject request = newRequest(methodName, soapAction);
		for (Map.Entry<String, Object> param : params.entrySet()) {
			request.addProperty(param.getKey(), param.getValue());
		}
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope();
		for (Map.Entry<String, Object> type : mapping.entrySet()) {
			envelope.addMapping(namespaceOf(methodName, soapAction), type.getKey(), type.getValue().getClass());
		}
		return call(server, soapAction, request, envelope);
	}

	private static SoapObject newRequest(String methodName, String soapAction) {
		return new SoapObject(namespaceOf(methodName, soapAction), methodName);
	}

	private static String namespaceOf(String methodName, String soapAction) {
		return soapAction.substring(0, soapAction.length() - methodName.length());
	}

	private static Object call(Server server, String soapAction, SoapObject request,
			SoapSerializationEnvelope envelope) throws Exception {
		envelope.setOutputSoapObject(request);
		new HttpTransportSE(server.getServiceUrl().toString()).call(soapAction, envelope);
		return envelope.getResponse();
	}
}
