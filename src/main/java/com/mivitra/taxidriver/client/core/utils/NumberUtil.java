/*
 * Numeric helpers. roundNumber builds a fixed-decimal string by hand, round returns a double
 * rounded half-up through BigDecimal, and isOlderVersion compares dotted version strings part by
 * part.
 */
package com.mivitra.taxidriver.client.core.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public class NumberUtil {

	/**
	 * The cast drops every digit beyond one past the precision before rounding. For 1.25 with
	 * after 1, the scaled value is 125, the last digit 5 rounds 12 up to 13, and the result is
	 * "1.3". For negative input the remainder is negative, so -1.25 gives "-1.2".
	 */
	public static String roundNumber(double number, int after) {
		long iPart;
		double fPart;
		// "0.00" is returned only if the formatting below throws.
		String newText = "0.00";
		// Scale up to one digit past the requested precision
		iPart = (long) (number * Math.pow(10, after + 1));
		// take the last digit
		int lastDigit = (int) (iPart % 10);
		// truncate the last digit
		iPart /= 10;
		// Is the last digit less than 5
		if (lastDigit < 5) {
			// Just truncate the remaining the digit
			fPart = (double) iPart / (Math.pow(10, after));
		} else {
			// Add more multiples
			iPart++;
			fPart = (double) iPart / (Math.pow(10, after));
		}
		try {
			newText = String.format(Locale.ENGLISH, "%." + after + "f", fPart);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return newText;
	}

    /**
     * A negative decimal count returns 0. BigDecimal takes the exact binary value of the double,
     * so 2.675, stored slightly below that, rounds to 2.67.
     */
    public static double round(double value, int decimal){
        double d = 0;
        if(decimal < 0)
            return 0;
        else {
            BigDecimal bd = new BigDecimal(value);
            bd = bd.setScale(decimal, RoundingMode.HALF_UP);
            d = bd.doubleValue();
        }
        return d;
    }

    /**
     * Returns true only when myVersion is greater than toCompare in the first three numeric parts.
     * Missing or non-numeric parts count as 0, and any further parts are ignored. For example,
     * "1.2.10" against "1.2.9" gives true, and "2.0" against "2.0.0" gives false.
     */
    public static boolean isOlderVersion(String myVersion,String toCompare)
    {
        boolean isOlder = true;
        String[] myVersionArray=myVersion.split("\\.");
        String[] toCompareVersionArray=toCompare.split("\\.");
        int myIntVal;
        int toCompareIntVal;
        try
        {
            myIntVal = 0;
            try {
                myIntVal = Integer.parseInt(myVersionArray[0]);
            }catch (Exception e){}
            toCompareIntVal = 0;
            try {
                toCompareIntVal = Integer.parseInt(toCompareVersionArray[0]);
            }catch (Exception e){}
            // major part
            if(myIntVal <= toCompareIntVal)
            {
                // When the major parts are equal, control falls through to compare the minor
                // parts.
                if(myIntVal < toCompareIntVal)
                {
                    return false;
                }
            }
            else{
                return true;
            }

            myIntVal = 0;
            try {
                myIntVal = Integer.parseInt(myVersionArray[1]);
            }catch (Exception e){}
            toCompareIntVal = 0;
            try {
                toCompareIntVal = Integer.parseInt(toCompareVersionArray[1]);
            }catch (Exception e){}
            // minor part
            if(myIntVal <= toCompareIntVal)
            {
                if(myIntVal < toCompareIntVal)
                {
                    return false;
                }
            }
            else{
                return true;
            }

            myIntVal = 0;
            try {
                myIntVal = Integer.parseInt(myVersionArray[2]);
            }catch (Exception e){}
            toCompareIntVal = 0;
            try {
                toCompareIntVal = Integer.parseInt(toCompareVersionArray[2]);
            }catch (Exception e){}
            // patch part: equal versions are not older
            if(myIntVal <= toCompareIntVal)
            {
                return false;
            }
            else{
                return true;
            }
        }
        catch(NumberFormatException e)
        {
        }
        return isOlder;
    }

}
