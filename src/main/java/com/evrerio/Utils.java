/*
 * Static helpers: a loose e-mail check, a sleep that swallows interruption, and conversions
 * between kilograms and pounds and between centimeters and feet plus inches. Every conversion
 * returns text formatted with at most two decimals. Null or empty numeric input counts as "0"
 * through stringDefaultToZero. Any other text that is not a number makes Float.parseFloat throw
 * NumberFormatException.
 */
package com.evrerio;

import java.text.DecimalFormat;

public class Utils {

    private final String TAG = this.getClass().getName();


    public static boolean isValidEmail(String email) {
        boolean isValid = false;
        if (email == null || email.length() == 0) {
            isValid = false;
        } else {
            char[] c = email.toCharArray();
            if (c[0] == '@') {
                isValid = false;
            } else if (c[c.length - 1] == '@') {
                isValid = false;
            } else {
                int countNum = 0;
                for (int i = 1; i < c.length - 1; i++) {
                    if (c[i] == '@') {
                        countNum++;
                    }
                }
                if (countNum == 1) {
                    isValid = true;
                } else {
                    isValid = false;
                }

            }
        }

        return isValid;
    }

    /**
     * An interruption is caught and printed, so the sleep can end early. Because Thread.sleep
     * clears the interrupt flag when it throws, the caller cannot see that the interruption
     * happened.
     */
    public static void sleep(long dur) {

        try {
            Thread.sleep(dur);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Round float number to string with two decimal
     * @param number The float number
     * @return String with two decimal
     */
    public static String roundToTwoDecimalString(float number){

        // "#.##" drops trailing zeros, uses DecimalFormat's default half-even rounding and the
        // default locale's decimal separator. For example, 2.5f gives "2.5" and 3.0f gives "3".
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(number);
    }

    /**
     * Example: "10" times 2.20462 is 22.0462, which is returned as "22.05".
     */
    public static String stringKgToPound(String weightKg){
        return roundToTwoDecimalString(
                Float.parseFloat(stringDefaultToZero(weightKg)) * 2.20462F);
    }

    public static String stringPoundToKg(String weightPound){
        return roundToTwoDecimalString(
                Float.parseFloat(stringDefaultToZero(weightPound)) * 0.453592F);
    }

    private static float stringCentimetersToFloatInches(String heightCentimeter){
        return Float.parseFloat(stringDefaultToZero(heightCentimeter)) * 0.393701F;
    }

    /**
     * Truncates to whole feet. Example: "180" cm is 70.866 inches, and 70.866 / 12 = 5.9, so the
     * result is "5".
     */
    public static String getFeetPartFromCentimeters(String heightCentimeter){

        float heightInches = stringCentimetersToFloatInches(heightCentimeter);

        return "" + ((int)(heightInches / 12F));
    }

    /**
     * Returns the inches left after removing the whole feet. For "180" cm that is 70.866 - 60 =
     * 10.866, returned as "10.87". Together with getFeetPartFromCentimeters this gives 5 ft 10.87
     * in.
     */
    public static String getInchesPartFromCentimeters(String heightCentimeter){
        float heightInches = stringCentimetersToFloatInches(heightCentimeter);

        return roundToTwoDecimalString(heightInches - ((int)(heightInches / 12F)) * 12);
    }

    /**
     * Example: "5" and "11" give (60 + 11) × 2.54 = 180.34, returned as "180.34". Empty parts
     * count as zero, so "5" and "" give "152.4".
     */
    public static String stringFeetInchesToCentimeters(String heightFeet, String heightInches){
        heightFeet = stringDefaultToZero(heightFeet);
        heightInches = stringDefaultToZero(heightInches);

        float heightCentimeter =
                (Float.parseFloat(heightFeet) * 12 + Float.parseFloat(heightInches)) * 2.54F;
        return roundToTwoDecimalString(heightCentimeter);
    }

    private static String stringDefaultToZero(String original){
        if (original == null || original.isEmpty()) return "0";
        else return original;
    }
}
