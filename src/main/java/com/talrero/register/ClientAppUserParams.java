/*
 * Carries client-app user fields as a ksoap2 serializable object so they can travel as a nested
 * SOAP parameter. The nine fields are reached by index 0 to 8 through getProperty, setProperty and
 * getPropertyInfo, which must agree on each index. The constructors fill different subsets of the
 * fields and leave the rest null or 0.
 */
package com.talrero.register;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class ClientAppUserParams implements KvmSerializable {
	private int clientId;
	private String deviceId;
	private String email;
	private String firstName;
	private String lastName;
	private String loginId;
	private String password;
	private String token;
	private int userId;

	/**
	 * Blank instance with every string null and both ids 0. UserRegistration passes one in its
	 * type mapping.
	 */
	public ClientAppUserParams() {
	}
	
	public ClientAppUserParams(int clientId, String deviceId, String email, String firstName, String lastName, String loginId, String password, String token, int userId) {
		this.clientId = clientId;
		this.deviceId = deviceId;
		this.email = email;
		this.firstName = firstName;
		this.lastName = lastName;
		this.loginId = loginId;
		this.password = password;
		this.token = token;
		this.userId = userId;
	}
	
	/**
	 * Sets only the device and credentials. clientId and userId stay 0 and the other strings stay
	 * null.
	 */
	public ClientAppUserParams(String deviceId, String loginId, String password) {
		this.deviceId = deviceId;
		this.loginId = loginId;
		this.password = password;
	}
	
	/**
	 * Same as the three-argument form, plus the token.
	 */
	public ClientAppUserParams(String deviceId, String loginId, String password, String token) {
		this.deviceId = deviceId;
		this.loginId = loginId;
		this.password = password;
		this.token = token;
	}

	public String getDeviceId() {
		return deviceId;
	}
	@Override
	public Object getProperty(int index) {
		// The index order is the wire order, from 0 for clientId through 8 for userId. Any other
		// index gives null.
		Object result = null;
		switch(index) {
		case 0:
			result = clientId;
			break;
		case 1:
			result = deviceId;
			break;
		case 2:
			result = email;
			break;
		case 3:
			result = firstName;
			break;
		case 4:
			result = lastName;
			break;
		case 5:
			result = loginId;
			break;
		case 6:
			result = password;
			break;
		case 7:
			result = token;
			break;
		case 8:
			result = userId;
			break;
		}
		return result;
	}

	@Override
	public int getPropertyCount() {
		// Must equal the number of indices the three switch methods handle.
		return 9;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		// These names are what appear on the wire. An unknown index leaves info unchanged.
		switch(index) {
		case 0:
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "ClientId";
			break;
		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "DeviceId";
			break;
		case 2:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Email";
			break;
		case 3:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "FirstName";
			break;
		case 4:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "LastName";
			break;
		case 5:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "LoginId";
			break;
		case 6:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Password";
			break;
		case 7:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Token";
			break;
		case 8:
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "UserId";
			break;
		}
	}

	@Override
	public void setProperty(int index, Object value) {
		// A value of the wrong type throws ClassCastException, and a null for clientId or userId
		// throws on unboxing.
		switch(index) {
		case 0:
			clientId = (Integer) value;
			break;
		case 1:
			deviceId = (String) value;
			break;
		case 2:
			email = (String) value;
			break;
		case 3:
			firstName = (String) value;
			break;
		case 4:
			lastName = (String) value;
			break;
		case 5:
			loginId = (String) value;
			break;
		case 6:
			password = (String) value;
			break;
		case 7:
			token = (String) value;
			break;
		case 8:
			userId = (Integer) value;
			break;
		}
	}

}
