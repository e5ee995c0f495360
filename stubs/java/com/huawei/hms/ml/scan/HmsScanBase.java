// Stand-in for Huawei ScanKit's HmsScanBase (com.huawei.hms:scan, not served by any reachable registry): the code
// format flags a scanner is set to look for.
package com.huawei.hms.ml.scan;

public class HmsScanBase {
	public static final int ALL_SCAN_TYPE = 0;
	public static final int QRCODE_SCAN_TYPE = 1;
	public static final int DATAMATRIX_SCAN_TYPE = 4;
}
