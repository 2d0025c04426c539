package com.mivitra.taxidriver.client.core.payment;

import java.util.regex.Pattern;

/**
 * Card brands told apart by the leading digits of the number, each with its valid number lengths
 * (shortest first) and its security code length. UNKNOWN takes any number of 12 to 19 digits.
 */
public enum CardType {
    VISA("^4\\d*", 3, 13, 16),
    MASTERCARD("^(5[1-5]|2[2-7])\\d*", 3, 16),
    AMEX("^3[47]\\d*", 4, 15),
    DISCOVER("^(6011|65|64[4-9]|622)\\d*", 3, 16),
    JCB("^35\\d*", 3, 16),
    DINERS_CLUB("^3(0[0-5]|[689])\\d*", 3, 14),
    UNKNOWN("\\d*", 3, 12, 13, 14, 15, 16, 17, 18, 19);

    private final Pattern mPattern;
    private final int mSecurityCodeLength;
    private final int[] mLengths;

    CardType(String regex, int securityCodeLength, int... lengths) {
        mPattern = Pattern.compile(regex);
        mSecurityCodeLength = securityCodeLength;
        mLengths = lengths;
    }

    /**
     * The first brand whose prefix the digits start with, else UNKNOWN.
     */
    public static CardType forCardNumber(String cardNumber) {
        for (CardType type : values()) {
            if (type != UNKNOWN && type.mPattern.matcher(cardNumber).matches()) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public int getSecurityCodeLength() {
        return mSecurityCodeLength;
    }

    /**
     * The longest number of this brand; a number this long is complete.
     */
    public int getMaxCardLength() {
        return mLengths[mLengths.length - 1];
    }

    public boolean isValidCardLength(int length) {
        for (int valid : mLengths) {
            if (valid == length) {
                return true;
            }
        }
        return false;
    }
}
