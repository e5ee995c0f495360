/*
 * Parses a bank account from server JSON and checks its type, balance, key/value bank details and
 * flags. It then copies the account and writes the copy back to JSON.
 */
package com.mellelor.cstobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mellelor.types.Enums;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A money account as the server sends it, and as the account job writes it back. */
@RunWith(RobolectricTestRunner.class)
public class CstObjAccountTest {

    @Test
    public void bankAccountKeepsItsDetailsBothWays() throws Exception {
        JSONObject sent = new JSONObject("{\"_id\":\"a1\",\"name\":\"Main bank\",\"type\":\"bank_account\",\"balance\":250.5,"
                + "\"account_number\":\"40702\",\"bank_details\":[{\"key\":\"bik\",\"value\":\"044525\"}],\"balance_on\":false}");
        CstObjAccount account = CstObjAccount.fromJson(sent);
        assertEquals(Enums.Accounts.BANK_ACCOUNT, account.getAccountType().getType());
        assertEquals(250.5, account.getBalance(), 1e-9);
        assertEquals("044525", account.getBankDetails().get("bik"));
        assertFalse(account.isBalanceOn());
        // The JSON names no active flag, yet the account reads as active.
        assertTrue(account.isActive());

        // Writing goes through the copy constructor, so the written JSON also shows that the copy
        // keeps the type, number, details and balance flag.
        JSONObject written = new CstObjAccount(account).toJson();
        assertEquals("bank_account", written.getString("type"));
        assertEquals("40702", written.getString("account_number"));
        assertEquals("bik", written.getJSONArray("bank_details").getJSONObject(0).getString("key"));
        assertFalse(written.getBoolean("balance_on"));
        assertFalse("the balance is the server's to compute", written.has("balance"));
    }
}
