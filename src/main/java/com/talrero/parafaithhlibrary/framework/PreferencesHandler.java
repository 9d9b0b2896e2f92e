/*
 * Keeps the app's settings in one private Android SharedPreferences file, reading and writing each
 * entry by a numeric index instead of by its key string. The constructor fills a list of key
 * strings whose positions line up with the public int constants, so a constant such as SITENAME
 * selects the key added at that position. The Context constructor also opens the preferences file,
 * caches every value as a string, and runs a one-time rewrite of stored entries when a marker key
 * is found. The accessor methods check that the file was opened, then read, remove or write one
 * entry with a synchronous commit.
 */
package com.talrero.parafaithhlibrary.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

/**
 * An instance made with the no-arg constructor can only map indexes to key strings. It needs the
 * Context constructor before the read, clear and save methods can reach the stored values.
 */
public class PreferencesHandler 
{
	/**
	 * This is an inner, non-static class, so an instance can only be built through a
	 * PreferencesHandler object. The accessors throw it with the message "Preferences is not set"
	 * when prefSettings is still null.
	 */
	public class SavePreferencesException extends Exception {
		private static final long serialVersionUID = 1L;
		
		public SavePreferencesException()
		{
			super();
		}
		
		public SavePreferencesException(String excepMessage)
		{
			super(excepMessage);
		}
	}
	/**
	 * This is the name of the SharedPreferences file opened with MODE_PRIVATE in the Context
	 * constructor. Changing it points the handler at a different, possibly empty, file.
	 */
	public static final String PREFS_NAME = "TalreroHHAppPrefsFile";
	
	/**
	 * Each constant below is a position in preferencesList, not a stored value. The number must
	 * equal the order in which the constructor adds the matching key, so LOGINID 0 selects
	 * "loginId" and IPADDRESS 2 selects "ipAddress", the third key added.
	 */
	public static final int LOGINID = 0; 
	public static final int LASTOPERATIONTIME = 1; 
	public static final int IPADDRESS = 2; 
	public static final int IPADDRESSMASK = 3; 
	public static final int LOGINVALIDATIONWINDOW = 4; 
	public static final int PRIMARY_CARD_NUMBER = 5; 
	public static final int ISMANAGER = 6; 
	public static final int REFUNDALLOWED = 7; 
	public static final int SHIFTSTATUS = 8; 
	public static final int USAGETYPE = 9; 
	public static final int CARDREADERTYPE = 10; 
	public static final int FUNCTIONALITYTYPE = 11; 
	public static final int MACHINEID = 12; 
	public static final int GAMEPRICENORMAL = 13; 
	public static final int GAMEPRICEVIP = 14;
	public static final int CUSTOMERCODE = 15; 
	public static final int GAMENAME = 16; 
	public static final int CREDITBEFOREBONUS = 17; 
	public static final int ISCREDITALLOWED = 18; 
	public static final int ISBONUSALLOWED = 19; 
	public static final int ISCOURTESYALLOWED = 20; 
	public static final int ISCCPLUSALLOWED = 21; 
	public static final int SHIFTREQUIRED = 22; 
	public static final int MAXBONUS = 23; 
	public static final int MAXTICKETS = 24; 
	public static final int MAXLOYALTYPOINTS = 25; 
	public static final int GAMEPROFILEID = 26; 
	public static final int GAMEID = 27; 
	public static final int GAMESALLOWED = 28; 
	public static final int SYNCFREQUENCY = 29;
	public static final int SYNCNUMBER = 30; 
	public static final int SYNCRECORDSLEFT = 31; 
	public static final int SCREENTYPE = 32; 
	public static final int PORTNUMBER = 33; 
	public static final int LOADVALUESYNCCOUNT = 34;
	public static final int REGISTERCUSTOMERWITHOUTCARD = 35; 
	public static final int PACKAGEIDSELECTED = 36; 
	public static final int CHOOSEDATE = 37; 
	public static final int STARTTIME = 38; 
	public static final int ENDTIME = 39;
	public static final int GUESTCOUNT = 40; 
	public static final int BOOKINGNAME = 41; 
	public static final int CUSTOMERNAME = 42; 
	public static final int CUSTOMEREMAILID = 43; 
	public static final int CONTACTNUMBER = 44; 
	public static final int ALTCONTACTNUMBER = 45; 
	public static final int REMARKS = 46; 
	public static final int SPINNERINDEXSELECTED = 47; 
	public static final int PIDBEFOREBACKPRESS = 48; 
	public static final int SELECTEDPACKAGENAME = 49; 
	public static final int RESERVATIONCODE = 50; 
	public static final int RESERVATIONBOOKINGID = 51; 
	public static final int BOOKEDCUSTOMERID = 52; 
	public static final int ISRESERVATIONFETCHED = 53; 
	public static final int RESERVATIONINFOSTRING = 54; 
	public static final int RESERVATIONADVANCEPAID = 55; 
	public static final int RESERVATIONESTIMATEDAMOUNT = 56; 
	/**
	 * The rewrite in fixPreferenceBugIfExists starts at this index, 84, and shifts the stored
	 * values of every key from IMAGEDIRECTORYPATH onward, so entries from here down depend on that
	 * step.
	 */
	public static final int RESERVATIONMINADVANCEAMT = 57;
	public static final int RESERVATIONSTATUS = 58; 
	public static final int LOGINREQUIREDFOREACHTRX = 59; 
	public static final int PRINTERMACADDRESS = 60; 
	public static final int PRINTERPASSWORD = 61; 
	public static final int ESTABLISHPRINTERCONNECTIONCOUNT = 62; 
	public static final int RE_PAIRINGDONEFLAG = 63; 
	public static final int DEVICEDETECTEDFLAG = 64;
	public static final int ISCEC = 65; 
	public static final int ALLOWCASHPAYMENT = 66; 
	public static final int LOGGED_USER_NAME = 67;
	public static final int POSNAME = 68; 
	public static final int PRINTERNAME = 69; 
	public static final int DATEFORMAT = 70; 
	public static final int DATETIMEFORMAT = 71; 
	public static final int TABLETID = 72; 
	public static final int CREDITCARDREADERTYPE = 73; 
	public static final int ELEMENTACCOUNTID = 74; 
	public static final int ELEMENTACCOUNTTOKEN = 75; 
	public static final int ELEMENTACCEPTORID = 76; 
	public static final int ELEMENTAPPLICATIONID = 77; 
	public static final int ELEMENTTERMINALID = 78; 
	public static final int ELEMENTEXPRESSURL = 79; 
	public static final int SITENAME = 80; 
	public static final int SITEADDRESS = 81; 
	public static final int ISMANAGERAPPROVALREQUIRED = 82; 
	public static final int MERCURYSOAPADDRESS = 83; 
	public static final int IMAGEDIRECTORYPATH = 84; 
	public static final int AUTOPRINTRECEIPT = 85; 
	public static final int PAYNEARCARDREADERMACADDRESS = 86; 
	public static final int PAYNEARCARDREADERNAME = 87; 
	public static final int ISAPKUPDATEAVAILABLE = 88;
	public static final int APKUPDATERELEASEDDATE = 89;
	public static final int APKVERSIONDURINGUPDATERELEASE = 90; 
	public static final int SPLASHIMAGEFILENAME = 91; 
	public static final int SPLASHIMAGEMODIFIEDDATE = 92; 
	public static final int DOWNLOADSPLASHIMAGE = 93; 
	public static final int FACILITYID = 94; 
	public static final int FACILITYMAXROWS = 95; 
	public static final int FACILITYMAXCOLUMS = 96; 
	public static final int FACILITY_TABLEID = 97; 
	public static final int FACILITY_TABLENAME = 98; 
	public static final int FACILITY_WAITERNAME = 99; 
	public static final int FACILITY_CUSTOMERNAME = 100; 
	public static final int FACILITY_CUSTOMER_CARDNO = 101; 
	public static final int FACILITY_REMARKS = 102; 
	public static final int FACILITY_TABLE_ORDER_ID = 103; 
	public static final int FACILITY_TABLE_TRXID = 104; 
	public static final int FACILITY_TABLESTATUS = 105; 
	public static final int FACILITY_CUSTOMER_CARDID = 106; 
	public static final int FnB_PRODUCTS = 107;
	public static final int LASTSYNCTIME = 108;
	public static final int MAXITEMSINSINGLEWSCALL = 109;
	public static final int ISGAMECARDPAYMENTALLOWED = 110;
	public static final int APP_UUID = 111; 
	public static final int CUSTOMER_VERIFICATION_CODE = 112; 
	public static final int CLIENT_ID = 113; 
	public static final int COMPANY_NAME = 114; 
	public static final int COMPANY_GATEWAY_URL = 115; 
	public static final int COMPANY_GUID = 116; 
	public static final int ALLOW_TRX_REPRINT = 117; 
	public static final int LOGIN_PASSWORD = 118; 
	public static final int APP_SCREEN_ORIENTATION = 119; 

	/**
	 * Constants keep counting up without gaps across these blank-line groupings. A new setting
	 * takes the next free number together with a matching add appended at the end of the
	 * constructor.
	 */
	public static final int PAYMENT_MODES_LIST = 120; 
	public static final int CURRENCY_SYMBOL = 121; 
	public static final int ALLOW_ONLY_CREDIT_CARD_PAYMENT = 122; 
	public static final int ALLOW_ONLY_GAME_CARD_PAYMENT = 123; 
	public static final int DISPLAY_GROUP_LIST = 124; 
	public static final int LAST_SURVEY_ANSWERED_TIME = 125; 
	public static final int REGISTERED_CUSTOMER_ID = 126; 
	public static final int IS_ENABLE_CUSTOMER_FEEDBACK = 127; 
	public static final int ALLOW_CUSTOMER_REGISTRATION = 128; 
	public static final int BARCODE_READER_TYPE = 129;
	public static final int FD_SECURITY_KEY_UPDATE_INDICATOR = 130; 
	public static final int FD_TIMEOUT = 131; 
	public static final int FD_SERVICE_ID = 132; 
	public static final int FD_DID = 133; 
	public static final int FD_APP = 134; 
	public static final int FD_TPPID = 135; 
	public static final int FD_TID = 136; 
	public static final int FD_MID = 137; 
	public static final int FD_GROUP_ID = 138; 
	public static final int FD_CURRENCY_CODE = 139; 
	public static final int FD_MCC = 140; 
	public static final int FD_TOKEN_TYPE  = 141; 
	public static final int FD_TRANSACTION_URL = 142; 
	public static final int ISMP4DEVICEMACADDRESS = 143; 
	public static final int ISMP4DEVICENAME = 144; 
	public static final int FACILITY_LIST = 145; 

	public static final int DEACTIVATE_FINGERPRINT_REQUIRES_MGR_APPROVAL = 146;
	public static final int POS_USAGE_TYPE = 147; 

	public static final int PRODUCT_LAYOUT_TYPE = 148; 
	public static final int PRODUCT_LAYOUT_DIVISION = 149; 
	public static final int IS_AUTHORIZE_CHECKOUT = 150; 
	public static final int IS_SINGLE_TABLE_MODE = 151; 

	public static final int CONFIGURED_TABLE = 152; 
	public static final int IS_KIOSK_MODE = 153; 

	public static final int CONFIGURED_FACILITY = 154; 

	public static final int SCREEN_SAVERS = 155; 

	public static final int POS_INACTIVE_TIMEOUT = 156;
	public static final int CREDIT_CARD_DETAILS_MANDATORY = 157;
	public static final int SITE_ID = 158;
	public static final int PHONE_NUMBER_WIDTH = 159;
	public static final int CUSTOMER_EMAIL_OR_PHONE_MANDATORY = 160;
	public static final int CUSTOMER_NAME_VALIDATION = 161;
	public static final int IGNORE_CUSTOMER_BIRTH_YEAR = 162;
	public static final int LOGGED_USER_ID = 163;

	public static final int PRODUCTS_LIST = 164;

	public static final int ENABLE_DISCOUNT_IN_POS = 165;
	public static final int CONTINUES_SCAN_MODE = 166;
	public static final int CULTURE_CODE = 167;
	public static final int DECIMAL_SCALE = 168;
	public static final int TERMS_AND_CONDITIONS_IMAGE_PATH = 169;
	public static final int TERMS_AND_CONDITIONS_CONTENT_ID = 170;
	public static final int PRIMARY_CARD_NUMBER_STATUS = 171;
	public static final int MIFARE_CARD_KEY = 172;
	public static final int ENCRYPTION_KEY = 173;
	public static final int FD_KSP = 174;

	public static final int DISABLE_ORDER_SUSPEND = 175;
	public static final int IS_LOAD_DEBIT_CARD_TAP_GIF = 176;
	public static final int AUTO_PRINT_KOT = 177;
	public static final int ENABLE_END_OF_DAY = 178;
	public static final int MIN_TIME_FOR_SERVER_STATUS_CHECK = 179;
	public static final int BUSINESS_START_TIME = 180;
	public static final int SHOW_AMOUNT_FIELDS_IN_MY_TRANSACTIONS = 181;
	public static final int POS_ENABLED_REPORTS = 182;
	/**
	 * This is the highest index, 183. It matches the 184th and last key added in the constructor,
	 * so valid indexes run from 0 to 183 and anything larger makes ArrayList.get throw
	 * IndexOutOfBoundsException.
	 */
	public static final int TRANSFER_BALANCE_NEEDS_MANAGER_APPROVAL = 183;

	/**
	 * Key strings in index order. They are filled by the no-arg constructor and never changed
	 * afterwards.
	 */
	private ArrayList<String> preferencesList = new ArrayList<String>();
	/**
	 * This cache holds one string per key, loaded at construction and updated by
	 * saveSharedPrefProperty. It stays null when the no-arg constructor is used alone.
	 */
	private ArrayList<String> preferencesValues;

	/**
	 * This field holds the opened preferences file, or null when only the no-arg constructor ran.
	 * Each accessor except getAllSavedPreferences checks it before use.
	 */
	SharedPreferences prefSettings = null;
	/**
	 * The order of the adds below is the contract with the int constants. Inserting or removing a
	 * line in the middle shifts every later key onto the wrong constant, and stored data would
	 * then be read under different meanings.
	 */
	public PreferencesHandler()
	{
		preferencesList.add("loginId");
		preferencesList.add("lastOperTime");
		preferencesList.add("ipAddress");
		preferencesList.add("ipAddressMask");
		preferencesList.add("loginValidationTime");
		preferencesList.add("cardNumber");

		preferencesList.add("isManager");
		preferencesList.add("isRefundAllowed");
		preferencesList.add("shiftStatus");
		preferencesList.add("usageType");
		preferencesList.add("cardReaderType");
		preferencesList.add("functionalityType");
		preferencesList.add("machineId");
		preferencesList.add("gamePriceNormal");
		preferencesList.add("gamePriceVIP");
		preferencesList.add("customerCode");
		preferencesList.add("gameNameStored");
		preferencesList.add("creditBeforeBonus");
		preferencesList.add("isCreditAllowed");
		preferencesList.add("isBonusAllowed");
		preferencesList.add("isCourtesyAllowed");
		preferencesList.add("isCCPlusAllowed");
		preferencesList.add("isShiftRequired");
		preferencesList.add("maxBonus");
		preferencesList.add("maxTickets");
		preferencesList.add("maxLoyaltyPoints");
		preferencesList.add("gameProfileId");
		preferencesList.add("gameId");
		preferencesList.add("isGameAllowed");
		preferencesList.add("syncFrequency");
		preferencesList.add("syncNumber");
		preferencesList.add("gamesLeftToSync");
		preferencesList.add("screenType");
		preferencesList.add("portNumber");
		preferencesList.add("loadValueSyncCount");
		preferencesList.add("registerCustomerWithoutCard");
		preferencesList.add("packageIdSelected");
		preferencesList.add("chooseDate");
		preferencesList.add("startTime");
		preferencesList.add("endTime");
		preferencesList.add("guestCount");
		preferencesList.add("bookingName");
		preferencesList.add("customerName");
		preferencesList.add("customerEmailId");
		preferencesList.add("contactNumber");
		preferencesList.add("altContactNumber");
		preferencesList.add("bookingRemarks");
		preferencesList.add("spinnerIndexSelected");
		preferencesList.add("packageIdBeforeBackPressInAddonScreen");
		preferencesList.add("selectedPackageName");
		preferencesList.add("reservationCode");
		preferencesList.add("reservationBookingId");
		preferencesList.add("bookedCustomerId");
		preferencesList.add("isReservationFetched");
		preferencesList.add("reservationInfoString");
		preferencesList.add("reservationAdvancePaid");
		preferencesList.add("reservationEstimatedAmount");
		preferencesList.add("reservationMinAdnaceAmount");
		preferencesList.add("reservationStatus");
		preferencesList.add("loginRequiredForEachTrx");
		preferencesList.add("printerMacAddress");
		preferencesList.add("printerPassword");
		preferencesList.add("establishPrinterConnectionCount");
		preferencesList.add("rePairingDoneFlag");
		preferencesList.add("deviceDetectedFlag");
		preferencesList.add("isCec");
		preferencesList.add("allowCashPayment");
		preferencesList.add("loggedUserName");
		preferencesList.add("posName");
		preferencesList.add("printerName");
		preferencesList.add("dateFormat");
		preferencesList.add("dateTimeFormat");
		preferencesList.add("tabletId");
		preferencesList.add("creditCardReaderType");
		preferencesList.add("elementAccountId");
		preferencesList.add("elementAccountToken");
		preferencesList.add("elementAcceptorId");
		preferencesList.add("elementApplicationId");
		preferencesList.add("elementTerminalId");
		preferencesList.add("elementExpressUrl");
		preferencesList.add("siteName");
		preferencesList.add("siteAddress");
		preferencesList.add("isManagerApprovalRequired");
		preferencesList.add("mercurySoapAddress");
		preferencesList.add("imageDirPath");
		preferencesList.add("autoPrintReceipt");
		preferencesList.add("paynearCreditCardReaderMacAddress");
		preferencesList.add("paynearCreditCardReaderName");
		preferencesList.add("isApkUpdateAvailable");
		preferencesList.add("apkUpdateAvailableDate");
		preferencesList.add("apkVersionDuringUpdateRelease");
		preferencesList.add("splashImageFileName");
		preferencesList.add("splashImageModifierDate");
		preferencesList.add("downloadSplashImage");
		preferencesList.add("facilityId");
		preferencesList.add("facilityMaxRows");
		preferencesList.add("facilityMaxColums");
		preferencesList.add("fTableId");
		preferencesList.add("fTableName");
		preferencesList.add("fWaiterName");
		preferencesList.add("fCustomerName");
		preferencesList.add("fCustomerCardNo");
		preferencesList.add("fRemarks");
		preferencesList.add("facilityTableOrderId");
		preferencesList.add("facilityTableTrxId");
		preferencesList.add("facilityTableStatus");
		preferencesList.add("fCustomerCardId");
		preferencesList.add("fnbProductsList");
		preferencesList.add("lastSyncTime");
		preferencesList.add("maxItemsInSingleCall");
		preferencesList.add("isGameCardPaymentAllowed");
		preferencesList.add("appUUID");
		preferencesList.add("customerVerificationCode");
		preferencesList.add("clientId");
		preferencesList.add("companyName");
		preferencesList.add("companyGatewayUrl");
		preferencesList.add("companyGuid");
		preferencesList.add("allowTrxReprint");
		preferencesList.add("loginPassword");
		preferencesList.add("appScreenOrientation");
		preferencesList.add("paymentModesList");
		preferencesList.add("currencySymbol");
		preferencesList.add("allowOnlyCreditCardPayment");
		preferencesList.add("allowOnlyGameCardPayment");
		preferencesList.add("displayGroupList");
		preferencesList.add("lastSurveyAnsweredTime");
		preferencesList.add("registeredCustomerId");
		preferencesList.add("enableCustomerFeedback");
		preferencesList.add("allowCustomerRegistration");
		preferencesList.add("barcodeReaderType");
		preferencesList.add("firstDataSecurityKeyUpdateIndicator");
		preferencesList.add("firstDataTimeout");
		preferencesList.add("firstDataServiceId");
		preferencesList.add("firstDataDid");
		preferencesList.add("firstDataApp");
		preferencesList.add("firstDataTppid");
		preferencesList.add("firstDataTid");
		preferencesList.add("firstDataMid");
		preferencesList.add("firstDataGroupId");
		preferencesList.add("firstDataCurrencyCode");
		preferencesList.add("firstDataMcc");
		preferencesList.add("firstDataTokenType");
		preferencesList.add("firstDataTransactionUrl");
		preferencesList.add("ISMP4DeviceMacAddress");
		preferencesList.add("ISMP4DeviceName");
		preferencesList.add("facilityList");
		preferencesList.add("deactivateFingerPrintRequiresManagerApproval");
		preferencesList.add("posUsageType");
		preferencesList.add("productLayoutType"); 
		preferencesList.add("productLayoutDivision"); 
		preferencesList.add("isAuthorizeCheckout"); 
		preferencesList.add("isSingleTableMode"); 
		preferencesList.add("configuredTable"); 
		preferencesList.add("isKioskMode");
		preferencesList.add("configuredFacility");
		preferencesList.add("screenSaverList");
		preferencesList.add("posInactiveTimeout");
		preferencesList.add("creditCardDetailsMandatory");
		preferencesList.add("siteId");
		preferencesList.add("phoneNumberWidth");
		preferencesList.add("customerEmailOrPhoneMandatory");
		preferencesList.add("customerNameValidation");
		preferencesList.add("ignoreCustomerBirthYear");
		preferencesList.add("loggedUserId");
		preferencesList.add("productsList");
		preferencesList.add("enableDiscountInPOS");
		preferencesList.add("continuesScanMode");
		preferencesList.add("cultureCode");
		preferencesList.add("decimalScale");
		preferencesList.add("termsAndConditionsImage");
		preferencesList.add("termsAndConditionsContentId");
		preferencesList.add("primaryCardStatus");
		preferencesList.add("mifareCardKey");
		preferencesList.add("encryptionKey");
		preferencesList.add("fdKSP");
		preferencesList.add("disableOrderSuspend");
		preferencesList.add("isLoadDebitCardGif");
		preferencesList.add("autoPrintKOT");
		preferencesList.add("enableEndOfDay");
		preferencesList.add("minTimeForServerStatusCheck");
		preferencesList.add("businessStartTime");
		preferencesList.add("showAmountFieldsInMyTransactions");
		preferencesList.add("posEnabledReports");
		preferencesList.add("transferBalanceNeedsManagerApproval");
	}

	/**
	 * This opens the private preferences file and loads every known key into preferencesValues, so
	 * position i of the cache holds the string stored under preferencesList.get(i).
	 */
	public PreferencesHandler(Context context)
	{
		// Delegating first fills preferencesList, which the loop below needs in order to know
		// which keys to read and how many there are.
		this();
		preferencesValues = new ArrayList<String>();
		// MODE_PRIVATE keeps the file readable only by this app. getSharedPreferences creates the
		// file if it does not exist yet, in which case every value below loads as "".
		prefSettings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		for (int i=0; i<preferencesList.size(); i++)
		{
			// A key that has never been saved loads as the empty string, so the cache always ends
			// up with exactly as many entries as preferencesList, 184 in total.
			preferencesValues.add(prefSettings.getString(preferencesList.get(i), ""));
		}
		// This must run after the loop, because it inserts into the fully loaded cache by
		// position.
		fixPreferenceBugIfExists();
	}
	
	/**
	 * This runs only when the file holds a key named "ignoreError". It puts that key's value into
	 * the cache at position 84, which pushes every later cached value one slot up. It then writes
	 * each key from index 84 onward with the value now at its position and deletes the marker key.
	 */
	private void fixPreferenceBugIfExists()
	{
		String ignoreErrorKey = "ignoreError";
		// When the marker key is absent nothing is changed, so this step costs only one lookup on
		// a normal start.
		if(prefSettings.contains(ignoreErrorKey))
		{
			//rearrange the preference values
			preferencesValues.add(84, prefSettings.getString(ignoreErrorKey, "A"));
			// All writes and the removal go through one editor, so the single commit applies them
			// together.
			SharedPreferences.Editor prefSettingEditor = prefSettings.edit();
			// Example: after the insert, the cache has 185 entries and the list has 184, so the
			// loop covers indexes 84 to 183. Key 85 receives the value that was loaded for key 84,
			// and the value loaded for the last key, 183, is not written back.
			for(int pIterator = 84; pIterator < preferencesValues.size()-1; pIterator++)
				prefSettingEditor.putString(preferencesList.get(pIterator), preferencesValues.get(pIterator));
				
			// Removing the marker in the same commit keeps the rewrite from running again on the
			// next construction.
			prefSettingEditor.remove(ignoreErrorKey);
			// commit writes synchronously. Its boolean result is not checked here.
			prefSettingEditor.commit();
				
		}
		
	}
	
	/**
	 * This reads straight from the file rather than from the cached list, so it reflects writes
	 * made by any other PreferencesHandler on the same file. For example,
	 * getSharedPreferenceValue(SITENAME) reads key "siteName" and returns "" if that key was never
	 * saved.
	 */
	public String getSharedPreferenceValue(int preferenceId) throws SavePreferencesException
	{
		if (prefSettings == null)
		{
			throw new SavePreferencesException("Preferences is not set");
		}
		// An index outside 0 to 183 throws IndexOutOfBoundsException from the list lookup before
		// the file is touched.
		return prefSettings.getString(preferencesList.get(preferenceId), "");
	}
	
	/**
	 * This returns every entry in the file as the platform stores it, keyed by string, including
	 * keys that are not in preferencesList. Unlike the other accessors, it does not check
	 * prefSettings for null first.
	 */
	public Map<String, ?> getAllSavedPreferences()
	{
		return prefSettings.getAll();
	}

	/**
	 * This deletes one key from the file with a synchronous commit. Afterwards
	 * getSharedPreferenceValue returns "" for that index, while the cached entry in
	 * preferencesValues keeps its old value.
	 */
	public void clearSharedPreferenceValue(int preferenceId) throws SavePreferencesException
	{
		if (prefSettings == null)
		{
			throw new SavePreferencesException("Preferences is not set");
		}
		SharedPreferences.Editor prefSettingEditor = prefSettings.edit();
		// The key string comes from the index, so a wrong constant removes a different setting
		// without any error.
		prefSettingEditor.remove(preferencesList.get(preferenceId));
		prefSettingEditor.commit();
	}
	
	/**
	 * This updates both the cached value and the stored entry for one index. The cache is set
	 * first, so an index out of range throws from ArrayList.set before any write reaches the file.
	 */
	public void saveSharedPrefProperty(int propertyIdx, String propertyValue) throws SavePreferencesException
	{
		if (prefSettings == null)
		{
			throw new SavePreferencesException("Preferences is not set");
		}
		preferencesValues.set(propertyIdx, propertyValue);
		SharedPreferences.Editor prefSettingEditor = prefSettings.edit();
		// Every setting is stored as a string, whatever it represents, and callers convert numbers
		// or flags themselves when they read them back.
		prefSettingEditor.putString(preferencesList.get(propertyIdx), propertyValue);
		// commit blocks until the write finishes. The caller sees no failure if it returns false.
		prefSettingEditor.commit();
	}
}
