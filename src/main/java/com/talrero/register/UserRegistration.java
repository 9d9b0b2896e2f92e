/*
 * Wraps the registration and reporting calls a client app makes against a server. It validates a
 * verification code, validates or registers an app user, and fetches dashboard and report URL
 * lookups over SOAP, plus a token over plain HTTP with JSON. The validation calls fill companyName
 * and companyGatewayURL through parseConfigParams, and registerAppUser fills clientId, so the
 * getters return null until the matching call succeeds. Each public call catches every exception
 * and rethrows it as a UserRegistrationException with a call-specific prefix.
 */
package com.talrero.register;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.tableau.TableauDashboard;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class UserRegistration {
	
	public static final String PUBLIC_SERVER_IP = "www.portal.example:449";
	
	/**
	 * Value the first response element must carry for validateUser to go on.
	 */
	private static final String RESPONSE_KEY_SUCCESS = "SUCCESS";
	/**
	 * Key that marks an error entry in a validation response. Its value becomes the exception
	 * message.
	 */
	private static final String RESPONSE_KEY_ERROR = "ERROR";
	
	/**
	 * Sent as the macadddress parameter by verifyToken, validateUser and registerAppUser.
	 */
	private static final String SEMNOX_APP_MANAGER = "semnox-appmanager";
	
	/**
	 * Set by parseConfigParams. It keeps its previous value when a response lacks the CompanyName
	 * key.
	 */
	private String companyName;
	private String companyGatewayURL;
	/**
	 * Set only by a successful registerAppUser.
	 */
	private String clientId;
	
	public String getCompanyName() {
		return companyName;
	}
	
	public String getCompanyGatewayURL() {
		return companyGatewayURL;
	}
	
	public String getClientId() {
		return clientId;
	}
	
	/**
	 * Sends the fixed identifier and the code to ValidateClient and stores the company settings it
	 * returns. For example, a response entry with Key ERROR and Value X fails with the message
	 * "Validation Failed. X".
	 */
	public void verifyToken(Server server, String verificationCode) throws UserRegistrationException {
		try {
			ArrayList<NameValuePair> validateClientParams = new ArrayList<NameValuePair>();
			validateClientParams.add(new BasicNameValuePair("macadddress", SEMNOX_APP_MANAGER));
			validateClientParams.add(new BasicNameValuePair("token", verificationCode));
			SoapObject response = ServerCallHandler.performGenericWSCall(
					server, "ValidateClient",
					"http://service.example/ValidateClient", validateClientParams);
			parseConfigParams(response);
		} catch (Exception e) {
			throw new UserRegistrationException("Validation Failed. "+e.getMessage());
		} 
	}
	
	/**
	 * Walks every Key/Value entry in order. An ERROR entry stops the walk at that point, after
	 * settings from earlier entries are already stored. Unknown keys are ignored, and a repeated
	 * key keeps its last value.
	 */
	private void parseConfigParams(SoapObject response) throws UserRegistrationException {
		try {
			int propertyCount = response.getPropertyCount();
			for(int p=0;p < propertyCount;p++) {
				SoapObject element = (SoapObject) response.getProperty(p);
				String key = element.getPropertyAsString("Key");
				String value = element.getPropertyAsString("Value");	
				if(key.compareTo(RESPONSE_KEY_ERROR) == 0) {
					throw new UserRegistrationException(value);
				}
				if(key.compareTo("CompanyName") == 0) {
					companyName = value;
				}
				if(key.compareTo("GatewayUrl") == 0) {
					companyGatewayURL = value;
				}
			}
		}
		catch(Exception e) {
			// The exception thrown above is caught here too and rewrapped with the same message.
			// Callers therefore see only their own prefix added.
			throw new UserRegistrationException(""+e.getMessage());
		}
		
	}

	/**
	 * Unlike verifyToken, this first checks that the first element's Value is SUCCESS and fails
	 * with that value otherwise. It then parses the whole response, including that first element,
	 * for settings.
	 */
	public void validateUser(Server server, ClientAppUserParams clientAppUserParams) throws UserRegistrationException {
		try {
			LinkedHashMap<String, Object> regCompanyUserParams = new LinkedHashMap<String, Object>();
			regCompanyUserParams.put("macadddress", SEMNOX_APP_MANAGER);
			regCompanyUserParams.put("clientAppUserParams", clientAppUserParams);
			regCompanyUserParams.put("IsUpdateLog", true);
			
			LinkedHashMap<String, Object> mapping = new LinkedHashMap<String, Object>();
			// Blank instance registered under its type name and passed to the call handler
			// alongside the parameters, as TransactionDetails does for its request type.
			mapping.put("ClientAppUserParams", new ClientAppUserParams());
			
			SoapObject response = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(
					server, "ValidateClientAppUser", 
					"http://service.example/ValidateClientAppUser", regCompanyUserParams, mapping);
			
			SoapObject responseElement = (SoapObject) response.getProperty(0);
			if(responseElement.getPropertyAsString("Value").compareTo(RESPONSE_KEY_SUCCESS) != 0) {
				throw new Exception(responseElement.getPropertyAsString("Value"));
			}
			parseConfigParams(response);
		} catch (Exception e) {
			throw new UserRegistrationException("User Validation Failed. "+e.getMessage());
		}
	}

	/**
	 * Asks the lookup service for TABLEAU_DASHBOARDS and turns each returned pair into a
	 * dashboard, in response order. A null or empty response fails, and an ERROR name anywhere
	 * discards the dashboards already read.
	 */
	public ArrayList<TableauDashboard> getTableauDashboards(Server server) throws UserRegistrationException {
		try {
			ArrayList<NameValuePair> reportLookupNameParams = new ArrayList<NameValuePair>();
			reportLookupNameParams.add(new BasicNameValuePair("reportLookUpName", "TABLEAU_DASHBOARDS"));
			SoapObject responseFromWS = ServerCallHandler.performServerWSCall(
					server, "GetTableauDashboardURL",
					"http://service.example/GetTableauDashboardURL", reportLookupNameParams);
			if (responseFromWS == null) {
				throw new Exception("Get Dashboards: Failure to fetch the dashboards");
			}

			int numberOfProp = responseFromWS.getPropertyCount();
			if (numberOfProp == 0) {
				throw new Exception("Get Dashboards: No Dashboards Found");
			}

			ArrayList<TableauDashboard> dashboards = new ArrayList<TableauDashboard>();
			for(int i =0;i< numberOfProp;i++)
			{
				SoapObject lookupElement = (SoapObject) responseFromWS.getProperty(i);
				// Fields are read by position, 0 as the name and 1 as the value, whatever their
				// element names are.
				String name = lookupElement.getProperty(0).toString();
				String value = lookupElement.getProperty(1).toString();


				// if there is any error in the validation
				if (name.compareTo("ERROR") == 0) {
					throw new Exception("Get Dashboards: "+value);
				}
				else {
					dashboards.add(new TableauDashboard(name, value));
				}
			}
			return dashboards;
		}
		catch(Exception e)
		{
			throw new UserRegistrationException("Fetch Dashboard Failed. "+e.getMessage());
		}
	}

	/**
	 * Makes the same lookup call as the dashboard method above but with the report URL lookup
	 * name. Results go into a map keyed by trimmed name: a repeated name keeps its last value, and
	 * response order is lost because HashMap keeps none.
	 */
	public HashMap<String, String> getTableauReportUrl(Server server) throws UserRegistrationException {
		try {
			ArrayList<NameValuePair> reportLookupNameParams = new ArrayList<NameValuePair>();
			reportLookupNameParams.add(new BasicNameValuePair("reportLookUpName", "TABLEAU_REPORT_URL"));
			SoapObject responseFromWS = ServerCallHandler.performServerWSCall(
					server, "GetTableauDashboardURL",
					"http://service.example/GetTableauDashboardURL", reportLookupNameParams);
			if (responseFromWS == null) {
				throw new Exception("Tableau Report URLs: Failure to fetch the Report URLs");
			}

			int numberOfProp = responseFromWS.getPropertyCount();
			if (numberOfProp == 0) {
				throw new Exception("Tableau Report URLs: No URL Found");
			}

			HashMap<String, String>tableauUrls=new HashMap<String, String>();
			for(int i =0;i< numberOfProp;i++)
			{
				SoapObject lookupElement = (SoapObject) responseFromWS.getProperty(i);
				String name = lookupElement.getProperty(0).toString();
				String value = lookupElement.getProperty(1).toString();


				// if there is any error in the validation
				if (name.compareTo("ERROR") == 0) {
					throw new Exception("Tableau Dashboards URLS: "+value);
				}
				else {
					// Both sides are trimmed, so callers look up names without surrounding spaces.
					tableauUrls.put(name.trim(), value.trim());
				}
			}
			return tableauUrls;
		}
		catch(Exception e)
		{
			throw new UserRegistrationException("Tableau Dashboards URLS. "+e.getMessage());
		}
	}

	/**
	 * Posts a JSON body with url, username and an empty client_ip to serviceCallURL, and returns
	 * the string field d of the JSON reply. A reply without d fails through a JSONException, which
	 * is wrapped below.
	 */
	public String getTableauToken(String serviceCallURL, String tokenizationUrl, String user) throws UserRegistrationException {
		try {
			JSONObject json = new JSONObject();

			json.put("url", tokenizationUrl);
			json.put("username", user);
			json.put("client_ip", "");
			String requestBody=json.toString();

			URL url = new URL(serviceCallURL);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			// Enabling output makes HttpURLConnection send the request as POST once the body is
			// written.
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "application/json");

			OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "utf-8"));
			writer.write(requestBody);
			writer.flush();
			// Closing the writer ends the request body before the response code is read below.
			writer.close();
			outputStream.close();

			InputStream inputStream;
			// get stream
			if (urlConnection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
				// Codes 400 and above read the error body instead. It goes through the same JSON
				// parsing, so an error reply without d fails at that lookup.
				inputStream = urlConnection.getInputStream();
			} else {
				inputStream = urlConnection.getErrorStream();
			}
			// parse stream

			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			// Lines are joined without separators. JSON tolerates this, because line breaks there
			// are only whitespace between tokens.
			String temp, response = "";
			while ((temp = bufferedReader.readLine()) != null) {
				response += temp;
			}
			JSONObject object = new JSONObject(response);
			return object.getString("d");
		}
		catch (Exception e)
		{
			throw new UserRegistrationException("Tableau Token Fetch Failed. "+e.getMessage());
		}
	}

	/**
	 * Sends the user to RegisterClientAppUser without the IsUpdateLog flag. The first response
	 * element is checked twice: by Key for ERROR, then by its first field for SUCCESS. Only on
	 * SUCCESS is clientId read, as field 1 of the second element. Any other result returns without
	 * error and leaves clientId as it was.
	 */
	public void registerAppUser(Server server, ClientAppUserParams clientAppUserParams) throws UserRegistrationException {
		try {
			LinkedHashMap<String, Object> regCompanyUserParams = new LinkedHashMap<String, Object>();
			regCompanyUserParams.put("macadddress", SEMNOX_APP_MANAGER);
			regCompanyUserParams.put("clientAppUserParams", clientAppUserParams);
			 
			LinkedHashMap<String, Object> mapping = new LinkedHashMap<String, Object>();
			mapping.put("ClientAppUserParams", new ClientAppUserParams());
			
			SoapObject response = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(
					server, "RegisterClientAppUser", 
					"http://service.example/RegisterClientAppUser", regCompanyUserParams, mapping);
			
			SoapObject responseElement = (SoapObject) response.getProperty(0);
			final String regResult = responseElement.getPropertyAsString(0);
			if(responseElement.getPropertyAsString("Key").compareTo("ERROR") == 0) {
				throw new Exception(responseElement.getPropertyAsString("Value"));
			}
			if(regResult.compareTo("SUCCESS") == 0) {
				SoapObject respProperty = (SoapObject) response.getProperty(1);
				clientId = respProperty.getPropertyAsString(1); 
			}
		}
		catch(Exception e) {
			throw new UserRegistrationException("Registration Failed. "+e.getMessage());
		}
	}
	
	/**
	 * Package-private and non-static, so each instance needs an enclosing UserRegistration to be
	 * created.
	 */
	class UserRegistrationException extends Exception {
		private static final long serialVersionUID = 1L;

		public UserRegistrationException() {
			super();
		}

		public UserRegistrationException(String detailMessage) {
			super(detailMessage);
		}
	}

}
