/*
 * Scanner activity that saves the first non-empty code under the preferences key from ARG.data and
 * returns it to the caller in ARG.barcode with RESULT_OK. An empty result leaves the activity open
 * and resumes scanning.
 */
package com.mellelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.ml.scan.HmsScan;

public class ActHmsBCIntoPref extends ActHmsBC {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Start the scanner; the first non-empty code is saved and returned as the result.
		initRemoteView(savedInstanceState, new OnResultCallback() {
			@Override
			public void onResult(HmsScan[] results) {
				scanView.pauseContinuouslyScan();

				// Check the result.
				if (results != null && results.length > 0 &&
						results[0] != null && !TextUtils.isEmpty(results[0].getOriginalValue())) {
					playBeepAndVibrate();
					String result = results[0].getOriginalValue();
					saveData(result);
					setResult(Activity.RESULT_OK, new Intent().putExtra("ARG.barcode", result));
					finish();
				} else {
					scanView.resumeContinuouslyScan();
				}
			}
		});
	}
}
