package com.mivitra.taxidriver.client.core.payment;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Security code field. Its length comes from the card type set by the card number field (4 for
 * AMEX, 3 otherwise); when that many characters are in, the full text listener is told with
 * position 2.
 */
public class CvvEditText extends EditText implements TextWatcher {

    private CardType mCardType = CardType.UNKNOWN;
    private CardListener mFullTextListener;

    public CvvEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(this);
    }

    public void setCardType(CardType type) {
        mCardType = type;
    }

    public void setFullTextListener(CardListener listener) {
        mFullTextListener = listener;
    }

    /**
     * Digits only, exactly as many as the card type's security code has.
     */
    public boolean isValid() {
        String cvv = getText().toString();
        return cvv.matches("\\d+") && cvv.length() == mCardType.getSecurityCodeLength();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() == mCardType.getSecurityCodeLength() && mFullTextListener != null) {
            mFullTextListener.onFullTextChange(2);
        }
    }
}
