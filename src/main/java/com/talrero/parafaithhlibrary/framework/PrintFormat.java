/*
 * Builds plain-text receipt bodies, one labelled field per line, each ended by a newline.
 */
package com.talrero.parafaithhlibrary.framework;

/**
 * Receipt texts for the POS printer, one field a line.
 */
public class PrintFormat {

	/**
	 * A credit card receipt. The card number is printed with all but its last four digits
	 * masked.
	 */
	public String getCreditCardReceipt(String siteName, String address, String date, String time, String hostName,
			String terminal, String grandTotal, String creditCardNumber, String invoiceNo, String textResponse,
			String refNo) {
		StringBuilder receipt = new StringBuilder();
		receipt.append(siteName).append('\n');
		receipt.append(address).append('\n');
		receipt.append('\n');
		receipt.append("Date: ").append(date).append("  Time: ").append(time).append('\n');
		receipt.append("Host: ").append(hostName).append('\n');
		receipt.append("Terminal: ").append(terminal).append('\n');
		// Only the masked form of the card number goes into the text.
		receipt.append("Card: ").append(maskCardNumber(creditCardNumber)).append('\n');
		receipt.append("Invoice No: ").append(invoiceNo).append('\n');
		receipt.append("Ref No: ").append(refNo).append('\n');
		receipt.append("Total: ").append(grandTotal).append('\n');
		// The gateway's text response is the last line, printed as given.
		receipt.append(textResponse).append('\n');
		return receipt.toString();
	}

	private static String maskCardNumber(String cardNumber) {
		// Null and numbers of four characters or fewer come back unchanged, with nothing masked.
		if (cardNumber == null || cardNumber.length() <= 4) {
			return cardNumber;
		}
		StringBuilder masked = new StringBuilder();
		// One X for each character before the last four: "123456789" gives "XXXXX6789".
		for (int i = 0; i < cardNumber.length() - 4; i++) {
			masked.append('X');
		}
		return masked.append(cardNumber.substring(cardNumber.length() - 4)).toString();
	}
}
