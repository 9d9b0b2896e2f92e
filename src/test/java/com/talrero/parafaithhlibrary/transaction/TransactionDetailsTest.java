package com.talrero.parafaithhlibrary.transaction;

import com.talrero.parafaithhlibrary.framework.Server;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Arrays;

import standin.StandInServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TransactionDetailsTest {
    private static Server gateway;

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandInServer.startShared();
        gateway = new Server(new URL("http://gateway.example:449/gateway"));
    }

    @Test
    public void keepsManualAndComboLinesWithTheGrandTotalAndRefusesEmptyAnswers() throws Exception {
        TransactionDetails details = new TransactionDetails(gateway, "mara.quinn", 5001, 1);
        assertEquals(2, details.getTransactionLines());
        // The grand total 160.92 + 52.92 + 20 = 233.84 is compared within 1e-9 to absorb
        // floating-point rounding.
        assertEquals(160.92 + 52.92 + 20, details.getGrandTotal(), 1e-9);

        // Id 9999 has no details at all, while 5002 has details but no products; each gives its
        // own message.
        assertEquals("Fetch Transaction details failed. Transaction details list empty, please check setups..", failure(9999));
        assertEquals("Fetch Transaction details failed. Transaction doesn't contain any products. TrxId:5002", failure(5002));
    }

    @Test
    public void linesGroupUnderTheirMainProducts_comboLinesAsSubProducts_othersAsModifiers() throws Exception {
        TransactionDetails details = new TransactionDetails(gateway, "mara.quinn", 5003, 1);
        assertEquals(4, details.getTransactionLines());
        assertEquals(Arrays.asList(details.getTransactionLine(0), details.getTransactionLine(3)), details.getAllMainProducts());
        assertEquals(Arrays.asList(details.getTransactionLine(1)), details.getSubProductList(1));
        assertEquals(Arrays.asList(details.getTransactionLine(2)), details.getModifierProductList(2));
        assertEquals(Arrays.asList(1, 1), Arrays.asList(details.getSubProductsCount(), details.getModifierProductsCount()));
    }

    /**
     * Turns the expected TransactionDetailsException into its message; returning normally from the
     * constructor counts as a test failure.
     */
    private static String failure(int transactionId) {
        try {
            new TransactionDetails(gateway, "mara.quinn", transactionId, 1);
        } catch (TransactionDetails.TransactionDetailsException e) {
            return e.getMessage();
        }
        throw new AssertionError("no failure for " + transactionId);
    }
}
