/*
 * Scans a code and searches the client list for a matching discount card. Exactly one match
 * returns that client to the caller. Any other outcome stores the raw code through saveData and
 * still finishes with OK, but without a client extra.
 */
package com.mellelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.mellelor.cstobj.CstObjClient;
import com.mellelor.utils.UtilsNetwork;
import com.huawei.hms.ml.scan.HmsScan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class ActHmsBCAddClient extends ActHmsBC {
	/**
	 * Простой метод для поиска карты.
	 *
	 * @param cardCode Код дисконтной карты из ШК.
	 * @return Массив контрагентов с данной картой.
	 */
	private ArrayList findClientsByCode(final String cardCode) {
		// Linear pass over every client; TextUtils.equals also handles clients that have no card.
		final ArrayList<CstObjClient> clients = new ArrayList();
		for (CstObjClient client : (Collection<CstObjClient>) UtilsNetwork.getClients().values())
			if (TextUtils.equals(cardCode, client.getDiscountCard()))
				clients.add(client);
		return clients;
	}

	/**
	 * Scanning pauses before the result is handled so that repeated hits do not trigger it twice.
	 * It resumes only when the result is empty.
	 */
	private void onScanResult(HmsScan[] scanResults) {
		// Pause continuous scanning to prevent frequent recognition results.
		scanView.pauseContinuouslyScan();
		// Obtain scanning results.
		if (scanResults != null && scanResults.length > 0 && scanResults[0] != null && !TextUtils.isEmpty(scanResults[0].getOriginalValue())) {
			playBeepAndVibrate();
			String scanResult = scanResults[0].getOriginalValue();
			final ArrayList<CstObjClient> clients = findClientsByCode(scanResult);
			// Zero or several matches both take the saveData branch, so the caller has to check
			// for the "ARG.client" extra.
			if (clients.size() == 1) {
				final Intent intentResult = new Intent();
				intentResult.putExtra("ARG.client", (Serializable) clients.get(0));
				setResult(Activity.RESULT_OK, intentResult);
				finish();
			} else {
				saveData(scanResult);
				setResult(Activity.RESULT_OK);
				finish();
			}
		} else
			scanView.resumeContinuouslyScan();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come after super.onCreate, which inflates the layout that initRemoteView adds the
		// scanner to.
		initRemoteView(savedInstanceState, this::onScanResult);
	}
}
