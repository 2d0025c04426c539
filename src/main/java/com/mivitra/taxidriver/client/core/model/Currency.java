package com.mivitra.taxidriver.client.core.model;

/**
 * The fleet's currency: its symbol, for example "$", and its ISO code, for example "USD".
 */
public class Currency {
    private String symbol;
    private String iso;

    public Currency(String symbol, String iso) {
        this.symbol = symbol;
        this.iso = iso;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getIso() {
        return iso;
    }
}
