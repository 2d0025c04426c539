package com.mivitra.taxidriver.client.core.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The cardholder's name field of the card form.
 */
public class CardHolderEditText extends EditText {

    public CardHolderEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
