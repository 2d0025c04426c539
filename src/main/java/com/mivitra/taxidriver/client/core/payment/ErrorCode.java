/*
 * Codes 418 and any code with no case of its own both keep the default of payment_fail, so the
 * switch changes the result only for the listed codes: getErrorCode(436) gives
 * stripe_card_declined, while getErrorCode(500) gives payment_fail. The method returns a string
 * resource id, not text, so callers resolve it with a Context, for example through
 * Messages.showMessage(context, int).
 */
package com.mivitra.taxidriver.client.core.payment;

import com.mivitra.taxidriver.R;

/**
 * Maps the returnCode of a "completeResult" reply to the string resource that tells the driver
 * why the payment was refused. Codes with no message of their own give payment_fail.
 */
public class ErrorCode {

    public static int getErrorCode(int code) {
        // The default is set before the switch, so any code that matches no case falls through to
        // this value.
        int message = R.string.payment_fail;
        switch (code) {
            // This case gives the same value as the default, so it only makes the mapping visible.
            case 418:
                message = R.string.payment_fail;
                break;
            case 421:
                message = R.string.error_card_number_invalid;
                break;
            case 422:
                message = R.string.error_exp_date_invalid_format;
                break;
            case 429:
                message = R.string.error_postal_code_invalid;
                break;
            case 430:
                message = R.string.AVS_not_match;
                break;
            case 431:
                message = R.string.AVS_not_verified;
                break;
            case 432:
                message = R.string.cvv_invalid;
                break;
            case 433:
                message = R.string.cvv_not_match;
                break;
            case 434:
                message = R.string.cvv_not_veri;
                break;
            case 435:
                message = R.string.cvv_not_participate;
                break;
            case 436:
                message = R.string.stripe_card_declined;
                break;
            case 437:
                message = R.string.stripe_add_card_error;
                break;
        }
        return message;
    }
}
