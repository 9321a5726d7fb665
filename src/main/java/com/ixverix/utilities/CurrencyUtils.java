/*
 * Formats amounts as US dollar strings with exactly two decimals, and converts between integer
 * cents and float dollars. The int overload of toCurrency first divides cents by CENT, and the
 * float overload widens to double. Both end in the double version, which takes a fresh US-locale
 * formatter from getFormatter on each call.
 */
package com.ixverix.utilities;

import android.text.Html;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class CurrencyUtils {

    /**
     * Divisor and multiplier between cents and dollars.
     */
    private static int CENT = 100;

    public static final String DEFAULT_CURRENCY_SYMBOL = "$";

    /**
     * Built by letting the platform's HTML parser turn the &cent; entity into its character.
     */
    public static final String CENT_SYMBOL = Html.fromHtml("&cent;").toString();

    /**
     * Matches digits with optional dots, commas, digits or plus signs between a first and a last
     * digit. Because the start and the end must each be a separate digit token, a single character
     * such as "5" does not match, while "12" and "1,234.50" do.
     */
    public static final String CURRENCY_NUMBER_PATTERN= "^\\d+[\\.,\\d+]*\\d+$";

    /**
     * Convert Cents to a value $0.00
     */
    public static String toCurrency(int value){
        return toCurrency(convertCentToDollar(value));
    }

    /**
     * Convert a dollar amount to a value $0.00
     */
    public static String toCurrency(float value){
        return toCurrency((double)value);
    }

    /**
     * Convert a dollar amount to a value $0.00
     */
    public static String toCurrency(double value) {
        String s;
        String formattedOutput;
        NumberFormat format = getFormatter();
        // A negative amount is formatted by its absolute value and then prefixed, so -5.5 yields
        // "-$5.50", with the sign before the symbol.
        if (value < 0) {
            double absValue = Math.abs(value);
            s = format.format(absValue);
            // The formatter comes from NumberFormat.getInstance rather than a currency instance,
            // so this check is what supplies the "$".
            if (!s.contains(DEFAULT_CURRENCY_SYMBOL)) {
                formattedOutput = String.format("-%s%s", DEFAULT_CURRENCY_SYMBOL, s);
            } else {
                formattedOutput = String.format("-%s", s);
            }
            return formattedOutput;
        }
        s = format.format(value);
        if (!s.contains(DEFAULT_CURRENCY_SYMBOL)) {
            return String.format("%s%s", DEFAULT_CURRENCY_SYMBOL, s);
        }
        return s;
    }

    /**
     * Convert cents to dollars. $5 for 500 cents
     */
    public static float convertCentToDollar(int cent){
        return (float)cent/ CENT;
    }

    /**
     * convert dollars to cents. 500 cents for $5
     */
    public static int convertDollarToCent(float dollar){
        // Rounds instead of truncating, so float error does not lose a cent: 19.99f times 100
        // comes out slightly under 1999 and rounds to 1999.
        return Math.round(CENT * dollar);
    }

    /**
     * get the formatter for USD
     */
    public static NumberFormat getFormatter() {
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setCurrency(Currency.getInstance("USD"));
        int DEFAULT_FRACTION_DIGIT = 2;
        // Minimum and maximum of two fraction digits force 5 to "5.00", and the US locale groups
        // thousands, as in "1,234.50".
        format.setMinimumFractionDigits(DEFAULT_FRACTION_DIGIT);
        format.setMaximumFractionDigits(DEFAULT_FRACTION_DIGIT);
        return format;
    }
}
