/*
 * Turns numbers, dates, codes and booleans into display strings, and rounds doubles. Number
 * formatting comes in three families: grouped DecimalFormat output (formatNumberWithUnit,
 * formatWithCurrencyCode), to which most formatNumber, formatQuantity and formatDecimal overloads
 * delegate; plain BigDecimal output for input fields (formatPlain); and fixed String.format output
 * pinned to Locale.US. Label lookups read string resources through App.getAppResources(), and the
 * currency suffix comes from app preferences. Date helpers work on Calendar in the default time
 * zone and return epoch millis. The default-locale methods follow whatever default Locale is
 * current, which LocaleManager changes.
 */
package com.mellelor.utils;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.types.TypeStaff;
import com.mellelor.types.Enums;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

public abstract class UtilsConverter {


    /**
     * The percent instance multiplies by 100 and uses the default locale, so 0.256 with one digit
     * becomes "25.6%" in English, and 0.25 shows no fraction because the minimum is 0.
     */
    public static String formatPercent(double value, int decimalDigits) {
        NumberFormat percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMaximumFractionDigits(decimalDigits);
        percentFormat.setMinimumFractionDigits(0);
        return percentFormat.format(value);
    }

    /**
     * Zero returns "0" with no sign, positives get "+", and negatives keep their own minus from
     * formatTrimmed, so 1.5 gives "+1.5" and -2.0 gives "-2".
     */
    public static String formatSigned(Double value) {
        if (value == 0)
            return "0";
        String s;
        if (value > 0)
            s = "+" + UtilsConverter.formatTrimmed(value);
        else
            s = formatTrimmed(value);
        return s;
    }

    public static String formatSignedWithUnit(double value, int digits, String unit) {

        // Only strictly positive values get "+"; negatives carry the minus from the number itself
        // and zero has no sign.
        String sign = (value > 0) ? "+" : "";

        // Если дробная часть не равна 0, добавляем ее
        // Если дробная часть равна 0, то это короткий вид
        // Например "77" или "77.35"
        String valueString;
        // Subtracting the truncated integer part leaves only the fraction; the fractional branch
        // uses String.format in the default locale, so the separator may be "," instead of ".".
        if (value - (int) value != 0) {
            valueString = sign + String.format("%." + digits + "f", value);
        } else {
            valueString = sign + ((int) value);
        }

        // Если передан юнит, добавляем к числу и юнит
        if ((unit != null) && !unit.isEmpty()) {
            return valueString + " " + unit;
        }

        return valueString;
    }
    /**
     * Groups thousands with the default locale's symbols and drops trailing fraction zeros because
     * the minimum is 0, so 1234.5 with two digits gives "1,234.5" in English, and 1234.567 rounds
     * half up to "1,234.57".
     */
    public static String formatNumberWithUnit(double amount, int fracDigits, String unit) {
        final String currencyPadded = !TextUtils.isEmpty(unit) ? " " + unit : "";
        DecimalFormat format = new DecimalFormat();
        format.setDecimalSeparatorAlwaysShown(false);
        format.setGroupingSize(3);
        format.setGroupingUsed(true);
        format.setMaximumFractionDigits(fracDigits);
        format.setMinimumFractionDigits(0);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(amount) + currencyPadded;
    }
    /**
     * Same layout as formatNumberWithUnit, but DecimalFormat formats the BigDecimal directly, with
     * no conversion to double before rounding.
     */
    public static String formatDecimalWithUnit(BigDecimal amount, int fracDigits, String unit) {
        final String currencyPadded = !TextUtils.isEmpty(unit) ? " " + unit : "";
        DecimalFormat format = new DecimalFormat();
        format.setDecimalSeparatorAlwaysShown(false);
        format.setGroupingSize(3);
        format.setGroupingUsed(true);
        format.setMaximumFractionDigits(fracDigits);
        format.setMinimumFractionDigits(0);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(amount) + currencyPadded;
    }

    /**
     * The cast truncates toward zero, so 2.9 gives "2" and -2.7 gives "-2".
     */
    public static String formatAsInt(double value) {
        return String.valueOf((int) value);
    }
    public static String getSnoLabel(String code) {
        // Codes must be exactly the two-character strings "01" to "05"; anything else, "1"
        // included, maps to the lbl_sno_not text.
        switch (code) {
            case "01":
                return App.getAppResources().getString(R.string.lbl_sno_01);
            case "02":
                return App.getAppResources().getString(R.string.lbl_sno_02);
            case "03":
                return App.getAppResources().getString(R.string.lbl_sno_03);
            case "04":
                return App.getAppResources().getString(R.string.lbl_sno_04);
            case "05":
                return App.getAppResources().getString(R.string.lbl_sno_05);
            default:
                return App.getAppResources().getString(R.string.lbl_sno_not);

        }
    }



    public static String booleanToString(boolean bool) {
        return bool ? "true" : "false";
    }

    /**
     * Converts calendar value to "DD.mm" string
     *
     * @param self target calendar value
     * @return DD.mm representation
     */
    public static String formatDayMonth(Calendar self) {
        // Calendar.MONTH is zero-based, hence the +1; only the month is zero-padded, so March 5
        // gives "5.03" and November 25 gives "25.11".
        int monthOfYear = self.get(Calendar.MONTH) + 1;
        return self.get(Calendar.DAY_OF_MONTH) + (monthOfYear < 10 ? ".0" : ".") + monthOfYear;
    }

    public static Bitmap drawableToBitmap(Drawable happyFace) {
        // A BitmapDrawable that already holds a bitmap returns that same bitmap, so the caller
        // shares it with the drawable.
        if (happyFace instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) happyFace;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables with no intrinsic size, such as color drawables that report -1, are rendered
        // into a 1x1 bitmap.
        if (happyFace.getIntrinsicWidth() <= 0 || happyFace.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(happyFace.getIntrinsicWidth(), happyFace.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the drawable's own bounds, as a side effect, so that it fills the
        // whole canvas when drawn.
        happyFace.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        happyFace.draw(canvas);
        return bitmap;
    }


    /**
     * Truncates to local midnight, adds one day and steps back one millisecond, giving
     * 23:59:59.999 of the same day in the default time zone.
     */
    public static long endOfDay(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.add(Calendar.DATE, 1);
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTimeInMillis();
    }

    /**
     * Starts from the current time, so offset 0 gives today's midnight, -1 yesterday's and 1
     * tomorrow's, in the default time zone.
     */
    public static long startOfDayWithOffset(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.add(Calendar.DATE, offset);
        return cal.getTimeInMillis();
    }

    public static long toDateOnly(long sellDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(sellDate);
        cal.set(Calendar.MILLISECOND, 0);
        // The six-argument set clears hours, minutes and seconds but leaves milliseconds alone,
        // which is why MILLISECOND is reset on its own above; the result matches startOfDay.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        return cal.getTimeInMillis();
    }

    public static long startOfDay(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return cal.getTimeInMillis();
    }

    public static String trimOrEmpty(String value) {
        // Null and "" both give ""; otherwise surrounding whitespace is removed, so "  a " becomes
        // "a".
        return TextUtils.isEmpty(value) ? "" : value.trim();
    }


    public static String getMarkingLabel(String code) {
        // Null or empty codes get their own lbl_marking_not text, distinct from the
        // lbl_marking_noname text used for unknown codes; the known codes run from "01" to "37",
        // always written with two digits.
        if (TextUtils.isEmpty(code)) return App.getAppResources().getString(R.string.lbl_marking_not);
        switch (code) {
            case "01":
                return App.getAppResources().getString(R.string.lbl_marking_01);
            case "02":
                return App.getAppResources().getString(R.string.lbl_marking_02);
            case "03":
                return App.getAppResources().getString(R.string.lbl_marking_03);
            case "04":
                return App.getAppResources().getString(R.string.lbl_marking_04);
            case "05":
                return App.getAppResources().getString(R.string.lbl_marking_05);
            case "06":
                return App.getAppResources().getString(R.string.lbl_marking_06);
            case "07":
                return App.getAppResources().getString(R.string.lbl_marking_07);
            case "08":
                return App.getAppResources().getString(R.string.lbl_marking_08);
            case "09":
                return App.getAppResources().getString(R.string.lbl_marking_09);
            case "10":
                return App.getAppResources().getString(R.string.lbl_marking_10);
            case "11":
                return App.getAppResources().getString(R.string.lbl_marking_11);
            case "12":
                return App.getAppResources().getString(R.string.lbl_marking_12);
            case "13":
                return App.getAppResources().getString(R.string.lbl_marking_13);
            case "14":
                return App.getAppResources().getString(R.string.lbl_marking_14);
            case "15":
                return App.getAppResources().getString(R.string.lbl_marking_15);
            case "16":
                return App.getAppResources().getString(R.string.lbl_marking_16);
            case "17":
                return App.getAppResources().getString(R.string.lbl_marking_17);
            case "18":
                return App.getAppResources().getString(R.string.lbl_marking_18);
            case "19":
                return App.getAppResources().getString(R.string.lbl_marking_19);
            case "20":
                return App.getAppResources().getString(R.string.lbl_marking_20);
            case "21":
                return App.getAppResources().getString(R.string.lbl_marking_21);
            case "22":
                return App.getAppResources().getString(R.string.lbl_marking_22);
            case "23":
                return App.getAppResources().getString(R.string.lbl_marking_23);
            case "24":
                return App.getAppResources().getString(R.string.lbl_marking_24);
            case "25":
                return App.getAppResources().getString(R.string.lbl_marking_25);
            case "26":
                return App.getAppResources().getString(R.string.lbl_marking_26);
            case "27":
                return App.getAppResources().getString(R.string.lbl_marking_27);
            case "28":
                return App.getAppResources().getString(R.string.lbl_marking_28);
            case "29":
                return App.getAppResources().getString(R.string.lbl_marking_29);
            case "30":
                return App.getAppResources().getString(R.string.lbl_marking_30);
            case "31":
                return App.getAppResources().getString(R.string.lbl_marking_31);
            case "32":
                return App.getAppResources().getString(R.string.lbl_marking_32);
            case "33":
                return App.getAppResources().getString(R.string.lbl_marking_33);
            case "34":
                return App.getAppResources().getString(R.string.lbl_marking_34);
            case "35":
                return App.getAppResources().getString(R.string.lbl_marking_35);
            case "36":
                return App.getAppResources().getString(R.string.lbl_marking_36);
            case "37":
                return App.getAppResources().getString(R.string.lbl_marking_37);
            default:
                return App.getAppResources().getString(R.string.lbl_marking_noname);

        }
    }


    public static long millisToSeconds(long millis) {
        // Integer division truncates toward zero, so 1999 ms gives 1 second and -1999 gives -1.
        return millis / 1000L;
    }

    public static double roundHalfUp(double amount, int fraction) {
        return round(amount, fraction, RoundingMode.HALF_UP);
    }

    public static double round(double amount, int fraction) {
        return roundHalfUp(amount, fraction);
    }

    public static double round(double amount, int fraction, RoundingMode mode) {
        // BigDecimal.valueOf goes through Double.toString, so 2.675 is treated as the decimal
        // 2.675 and HALF_UP gives 2.68, not the rounding of the slightly smaller binary value.
        return BigDecimal.valueOf(amount).setScale(fraction, mode).doubleValue();
    }

    public static double round2(double v) {
        // Math.rint breaks ties toward the even neighbour, so round2(0.125) gives 0.12 while
        // roundHalfUp(0.125, 2) gives 0.13.
        return Math.rint(v * 100) / 100;
    }

    public static double round3(double v) {
        // Scales by 1000 and uses the same half-even tie rule as round2, not the HALF_UP used by
        // roundHalfUp.
        return Math.rint(v * 1000) / 1000;
    }

    public static String getRoleLabel(String role) {
        Resources res = App.getAppResources();
        // Roles other than the four listed fall to the em dash resource.
        switch (role) {
            case "manager":
                return res.getString(R.string.lbl_manager);
            case "owner":
                return res.getString(R.string.lbl_owner);
            case "cashier":
                return res.getString(R.string.lbl_cashier);
            case "storeman":
                return res.getString(R.string.lbl_storeman);
            default:
                return res.getString(R.string.smb_em_dash);
        }
    }

    public static String formatStaffType(String role) {
        return getRoleLabel(role);
    }

    public static String getRoleTitle(Enums.Staff role) {
        // The label comes from a TypeStaff built for the enum value, not from the string lookup in
        // getRoleLabel.
        return new TypeStaff(role).getLabel();
    }

    /**
     * Converts string value to boolean (based on "true" string)
     *
     * @param string target value
     * @return boolean value corresponding string value: string equals "true" (ignoring case) -> true; otherwise -> false
     */
    public static boolean isTrueString(String string) {
        return string.equalsIgnoreCase("true");
    }


    /**
     * Возвращает локально-зависимое текстовое представление даты и времени
     *
     * @param dateStyle -- дата [0:FULL, 1:LONG, 2:MEDIUM, 3:SHORT]
     * @param timeStyle -- время [0:FULL, 1:LONG, 2:MEDIUM, 3:SHORT]
     * @param date      -- дата
     * @return локально-зависимое текстовое представление даты и времени
     */
    public static String formatDateTime(int dateStyle, int timeStyle, Long date) {
        DateFormat dateFormat = DateFormat.getDateTimeInstance(dateStyle, timeStyle);
        // DateFormat.format(Object) accepts a Number as epoch milliseconds, which is why the boxed
        // Long can be passed; text follows the default locale.
        return date == null ? App.getAppResources().getString(R.string.smb_em_dash) : dateFormat.format(date);
    }

    /**
     * Возвращает локально-зависимое текстовое представление даты
     *
     * @param dateStyle -- дата [0:FULL, 1:LONG, 2:MEDIUM, 3:SHORT]
     * @param date      -- дата
     * @return локально-зависимое текстовое представление даты
     */
    public static String formatDate(int dateStyle, Long date) {
        DateFormat dateFormat = DateFormat.getDateInstance(dateStyle);
        return date == null ? App.getAppResources().getString(R.string.smb_em_dash) : dateFormat.format(date);
    }

    public static String formatFixed(double value, int fracDigits) {

        // Locale.US pins the decimal point to "." whatever the default locale is; 2.5 with two
        // digits gives "2.50", and with zero digits gives "3" under the formatter's half-up
        // rounding.
        return String.format(Locale.US, "%." + fracDigits + "f", value);
    }

    public static String formatFixedBoxed(Double value, int fracDigits) {
        return String.format(Locale.US, "%." + fracDigits + "f", value);
    }

    public static String formatFixedDecimal(BigDecimal value, int fracDigits) {
        return String.format(Locale.US, "%." + fracDigits + "f", value);
    }

    public static String formatTrimmed(Double value) {
        if (value == 0)
            return "0";
        // Formats to three decimals, then scans the last three characters from the right for a
        // non-zero digit: "1.500" stops at '5' and returns "1.5", while "2.000" has none, so the
        // last four characters ".000" are cut, giving "2".
        String str = String.format(Locale.US, "%.3f", value);
        int pos = str.length() - 1;
        for (int i = pos; i >= pos - 2; i--) {
            if (!String.valueOf(str.charAt(i)).equals("0"))
                return str.substring(0, i + 1);
        }
        return str.substring(0, str.length() - 4);
    }

    public static String formatCurrency(double amount) {
        return formatCurrencyDigits(amount, 2);
    }


    public static String formatCurrencyDigits(double amount, int precisionDigits) {
        SharedPreferences prefs = App.getAppPreferences();
        String currencyDefault = App.getAppResources().getString(R.string.currency_Default);
        // When preferences exist, the value from App.getPreferenceString("currency") is used, and
        // a null or empty value there gives no suffix; the resource default is used only when
        // preferences are unavailable.
        String currency = (prefs != null) ? App.getPreferenceString("currency") : currencyDefault;
        return formatWithCurrencyCode(amount, precisionDigits, currency);
    }

    public static String formatWithCurrencyCode(double amount, int precisionDigits, String currency) {
        if (currency != null) {
            currency = currency.trim();
        }
        // A trimmed currency longer than three characters is cut to three and followed by a dot,
        // so "abcdef" gives " abc."; a null, empty or blank currency adds nothing.
        String currencyValue = !TextUtils.isEmpty(currency) ?
                " " + ((currency.length() > 3) ? currency.substring(0, 3) + "." : currency) : "";
        final String currencyPadded = currencyValue;
        DecimalFormat format = new DecimalFormat();
        format.setDecimalSeparatorAlwaysShown(false);
        format.setGroupingSize(3);
        format.setGroupingUsed(true);
        format.setMaximumFractionDigits(precisionDigits);
        // Minimum equals maximum, so the fraction always shows in full: 1234.5 with two digits
        // gives "1,234.50" in English, where formatNumberWithUnit gives "1,234.5".
        format.setMinimumFractionDigits(precisionDigits);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(amount) + currencyPadded;
    }

    /** Money for display, with the company currency. */
    public static String formatMoney(double amount) {
        // Goes through formatCurrency, so it uses two fraction digits and the preference currency.
        return formatCurrency(amount);
    }

    /** Money for an input field: a plain number. */
    public static String formatMoney(double amount, int fracDigits) {
        return formatPlain(amount, fracDigits);
    }

    public static String formatPrice(double price) {
        return formatPlain(price, 2);
    }

    public static String formatDouble(double value, int fracDigits, String unit) {
        // The unit follows a single space only when non-empty, after a plain number with no
        // grouping.
        return formatPlain(value, fracDigits) + (TextUtils.isEmpty(unit) ? "" : " " + unit);
    }

    /** A number without grouping and without trailing zeros, that Double.parseDouble reads back. */
    private static String formatPlain(double value, int fracDigits) {
        // setScale rounds half up, then stripTrailingZeros may switch to exponent form (1200.00
        // becomes 1.2E+3), which toPlainString writes back out as "1200"; 2.50 becomes "2.5".
        return BigDecimal.valueOf(value).setScale(fracDigits, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /** An amount with exactly the given fraction digits, without currency. */
    public static String formatAmount(double amount, int fracDigits) {
        // A null currency makes formatWithCurrencyCode add no suffix, while the fixed number of
        // fraction digits stays.
        return formatWithCurrencyCode(amount, fracDigits, null);
    }

    public static String formatAmount(double amount) {
        return formatAmount(amount, 2);
    }

    public static String formatNumber(double amount, int fracDigits, String unit) {
        return formatNumberWithUnit(amount, fracDigits, unit);
    }

    public static String formatNumber(double amount, int fracDigits) {
        return formatNumberWithUnit(amount, fracDigits, null);
    }

    public static String formatNumber(double amount) {
        return formatNumberWithUnit(amount, 2, null);
    }

    public static String formatQuantity(double quantity, int fracDigits, String unit) {
        return formatNumberWithUnit(quantity, fracDigits, unit);
    }

    public static String formatQuantity(double quantity, int fracDigits) {
        return formatNumberWithUnit(quantity, fracDigits, null);
    }

    public static String formatWithUnit(double amount, int fracDigits, String unit) {
        return formatNumberWithUnit(amount, fracDigits, unit);
    }

    public static String formatDecimal(double amount, int fracDigits, String unit) {
        return formatNumberWithUnit(amount, fracDigits, unit);
    }

    public static String formatDecimal(double amount, int fracDigits) {
        return formatNumberWithUnit(amount, fracDigits, null);
    }

    public static double roundTo(double amount, int fraction) {
        return roundHalfUp(amount, fraction);
    }

    public static double roundMoney(double amount) {
        // Two decimals with HALF_UP through BigDecimal, unlike round2's half-even rint.
        return roundHalfUp(amount, 2);
    }

    public static double toAmount(double amount) {
        return roundMoney(amount);
    }

    /** Ratio typed by the user, kept to three decimals. */
    public static double normalize(double value) {
        // Goes through round3, so ties follow Math.rint's half-even rule instead of HALF_UP.
        return round3(value);
    }

    public static String toAxisLabel(Calendar calendar) {
        return formatDayMonth(calendar);
    }

    public static long toDayStart(long date) {
        return startOfDay(date);
    }

    /** Millis from a time in seconds or millis. */
    public static long toMillis(long time) {
        // Values below 100,000,000,000 are taken as seconds and multiplied by 1000, so
        // 1,700,000,000 becomes 1,700,000,000,000; values at or above that threshold are returned
        // unchanged.
        return time < 100000000000L ? time * 1000L : time;
    }

    public static long toSeconds(long millis) {
        return millisToSeconds(millis);
    }

    public static String toDisplayString(String value) {
        // Null or empty values become the em dash resource, and whitespace-only strings are
        // returned unchanged.
        return TextUtils.isEmpty(value) ? App.getAppResources().getString(R.string.smb_em_dash) : value;
    }
}
