// Stand-in for Huawei ScanKit's OnResultCallback (com.huawei.hms:scan, not served by any reachable registry): gets
// the codes a RemoteView decoded.
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
	void onResult(HmsScan[] result);
}
