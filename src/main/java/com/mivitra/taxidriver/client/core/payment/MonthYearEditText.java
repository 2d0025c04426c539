package com.mivitra.taxidriver.client.core.payment;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.Calendar;

/**
 * Expiry date field, typed as MM/YY. Once five characters are in, the full text listener is told
 * with position 1.
 */
public class MonthYearEditText extends EditText implements TextWatcher {
    private static final int EXP_DATE_LENGTH = 5;

    private CardListener mFullTextListener;

    public MonthYearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(this);
    }

    public void setFullTextListener(CardListener listener) {
        mFullTextListener = listener;
    }

    /**
     * The date as typed, e.g. "08/27".
     */
    public String getExpDate() {
        return getText().toString().trim();
    }

    /**
     * MM/YY with a month from 01 to 12, and not before the current month. The card is good until
     * the end of its month, so "08/27" is valid through August 2027.
     */
    public boolean isValid() {
        String date = getExpDate();
        if (!date.matches("\\d{2}/\\d{2}")) {
            return false;
        }
        int month = Integer.parseInt(date.substring(0, 2));
        int year = 2000 + Integer.parseInt(date.substring(3));
        if (month < 1 || month > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH) + 1;
        return year > currentYear || (year == currentYear && month >= currentMonth);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (getExpDate().length() == EXP_DATE_LENGTH && mFullTextListener != null) {
            mFullTextListener.onFullTextChange(1);
        }
    }
}
