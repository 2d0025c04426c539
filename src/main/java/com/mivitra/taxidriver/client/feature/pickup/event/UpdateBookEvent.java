/*
 * Wraps a Book together with an int outcome that is read through isContinue and compared against
 * the constants below. The outcome starts at -1, the same value as CANCELED, until setIsContinue
 * is called.
 */
package com.mivitra.taxidriver.client.feature.pickup.event;

import com.mivitra.taxidriver.client.core.model.book.Book;

public class UpdateBookEvent {
    public static final int CANCELED  = -1;

    public static final int CONTINUE  = 0;
    public static final int ACCEPTED  = 2;
    public static final int ASSIGN_OTHER  = 3;

    private int isContinue = - 1;
    private Book book;

    public UpdateBookEvent(Book book) {
        this.book = book;
    }

    public int isContinue() {
        return isContinue;
    }

    public void setIsContinue(int isContinue) {
        this.isContinue = isContinue;
    }

    public Book getBook() {
        return book;
    }
}
