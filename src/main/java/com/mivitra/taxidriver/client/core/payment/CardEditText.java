package com.mivitra.taxidriver.client.core.payment;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Card number field. Each change works out the card type from the leading digits and tells the
 * type listener when it changes; when the number reaches the longest length of its type, the full
 * text listener is told with position 0.
 */
public class CardEditText extends EditText implements TextWatcher {

    public interface OnCardTypeChangedListener {
        void onCardTypeChanged(CardType type);
    }

    private CardType mCardType = CardType.UNKNOWN;
    private OnCardTypeChangedListener mOnCardTypeChangedListener;
    private CardListener mFullTextListener;

    public CardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(this);
    }

    public void setOnCardTypeChangedListener(OnCardTypeChangedListener listener) {
        mOnCardTypeChangedListener = listener;
    }

    public void setFullTextListener(CardListener listener) {
        mFullTextListener = listener;
    }

    /**
     * The number as typed, with everything but the digits left out.
     */
    public String getCardNumber() {
        return getText().toString().replaceAll("[^0-9]", "");
    }

    /**
     * A number of one of its type's lengths that passes the Luhn check.
     */
    public boolean isValid() {
        String number = getCardNumber();
        return mCardType.isValidCardLength(number.length()) && isLuhnValid(number);
    }

    /**
     * From the rightmost digit, every second digit is doubled (less 9 when over 9); the sum of all
     * digits must be a multiple of 10. Example: 4111111111111111 passes.
     */
    private static boolean isLuhnValid(String number) {
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String number = getCardNumber();
        CardType type = CardType.forCardNumber(number);
        if (type != mCardType) {
            mCardType = type;
            if (mOnCardTypeChangedListener != null) {
                mOnCardTypeChangedListener.onCardTypeChanged(type);
            }
        }
        if (number.length() == mCardType.getMaxCardLength() && mFullTextListener != null) {
            mFullTextListener.onFullTextChange(0);
        }
    }
}
