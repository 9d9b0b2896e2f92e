package com.talrero.parafaithhlibrary.framework;

import android.app.Activity;

/**
 * Formats amounts for display with the currency symbol saved in the preferences.
 */
public class TalreroFormatter {
	/**
	 * Raised for an amount that is not a number.
	 */
	public class TalreroFormatException extends Exception {
		private static final long serialVersionUID = 1L;

		public TalreroFormatException(String excepMessage) {
			super(excepMessage);
		}
	}

	private final String currencySymbol;

	public TalreroFormatter(Activity activity) throws PreferencesHandler.SavePreferencesException {
		currencySymbol = new PreferencesHandler(activity).getSharedPreferenceValue(PreferencesHandler.CURRENCY_SYMBOL);
	}

	/**
	 * The symbol, a space and the amount with two decimals in the local number format, such as
	 * "$ 1,234.50" for "1234.5".
	 */
	public String formatAmount(String amount) throws TalreroFormatException {
		double value;
		try {
			value = Double.parseDouble(amount);
		} catch (NumberFormatException e) {
			throw new TalreroFormatException("Not an amount: " + amount);
		}
		return currencySymbol + " " + Utilities.convertDoubleToLocalNumberFormat(value);
	}
}
