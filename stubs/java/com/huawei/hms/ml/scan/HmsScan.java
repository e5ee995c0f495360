// Stand-in for Huawei ScanKit's HmsScan (com.huawei.hms:scan, not served by any reachable registry): one decoded
// code, of which the app reads the text as printed in the code.
package com.huawei.hms.ml.scan;

public class HmsScan extends HmsScanBase {
	private final String originalValue;

	public HmsScan(String originalValue) {
		this.originalValue = originalValue;
	}

	public String getOriginalValue() {
		return originalValue;
	}
}
