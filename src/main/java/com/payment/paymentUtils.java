/*
 * Gives the text after the last separator, or "" if it is absent: "a&m=b&m=c" with "&m=" gives
 * "c".
 */
package com.payment;

public class paymentUtils {
    public static String substringAfterLast(String text, String separator) {
        int at = text.lastIndexOf(separator);
        return at < 0 ? "" : text.substring(at + separator.length());
    }
}
