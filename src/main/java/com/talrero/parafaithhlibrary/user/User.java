/*
 * Sends the login id, password, card number, MAC address and update-log flag to the gateway's
 * AuthenticateUser SOAP operation while the object is built, then walks the answer's Key/Value
 * elements. An answer with at least one element and no ERROR key counts as valid. Recognised keys
 * are written to the activity's shared preferences through PreferencesHandler as they are met.
 * Callers construct the object, which throws if the call fails, and then read isLoginValid.
 */
package com.talrero.parafaithhlibrary.user;

import android.app.Activity;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapObject;

/**
 * Logs a user in at the company gateway when built. The answer is a list of Key/Value pairs: an
 * accepted login carries the settings the app reads, which are saved; an ERROR key refuses it.
 */
public class User {
	private static final String RESPONSE_KEY_ERROR = "ERROR";

	/**
	 * Set once by the constructor and never changed afterwards; callers read it through
	 * isLoginValid.
	 */
	private boolean loginValid;

	public User(Activity activity, String loginId, String password, String cardNumber, Server server,
			boolean isUpdateLog, String macAddress) throws Exception {
		ArrayList<NameValuePair> loginParams = new ArrayList<NameValuePair>();
		loginParams.add(new BasicNameValuePair("loginId", loginId));
		loginParams.add(new BasicNameValuePair("password", password));
		loginParams.add(new BasicNameValuePair("cardNumber", cardNumber));
		loginParams.add(new BasicNameValuePair("macAddress", macAddress));
		// The flag travels as the text "true" or "false".
		loginParams.add(new BasicNameValuePair("isUpdateLog", String.valueOf(isUpdateLog)));
		SoapObject response = ServerCallHandler.performServerWSCall(server, "AuthenticateUser",
				"http://service.example/AuthenticateUser", loginParams);

		PreferencesHandler preferencesHandler = new PreferencesHandler(activity);
		// An answer with no elements counts as a refusal, and the loop below is then skipped
		// entirely.
		loginValid = response.getPropertyCount() > 0;
		// The loop condition ends the walk at the first ERROR pair, so pairs after it are neither
		// read nor saved.
		for (int p = 0; loginValid && p < response.getPropertyCount(); p++) {
			SoapObject element = (SoapObject) response.getProperty(p);
			String key = element.getPropertyAsString("Key");
			String value = element.getPropertyAsString("Value");
			// Keys match exactly and case-sensitively; any key not named here is ignored.
			if (key.compareTo(RESPONSE_KEY_ERROR) == 0)
				loginValid = false;
			else if (key.compareTo("CurrencySymbol") == 0)
				preferencesHandler.saveSharedPrefProperty(PreferencesHandler.CURRENCY_SYMBOL, value);
			else if (key.compareTo("EncryptionKey") == 0)
				preferencesHandler.saveSharedPrefProperty(PreferencesHandler.ENCRYPTION_KEY, value);
			else if (key.compareTo("BusinessStartHour") == 0)
				preferencesHandler.saveSharedPrefProperty(PreferencesHandler.BUSINESS_START_TIME, value);
		}
	}

	public boolean isLoginValid() {
		return loginValid;
	}
}
