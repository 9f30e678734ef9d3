/*
 * Holds one account's name, balance and currency as the server sends them, and travels between
 * screens as a Serializable value.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;

/**
 * A money account of the user, as the server reports it in "balance_updated".
 */
public class Account implements Serializable {

    public long id;
    /**
     * Account name from the server; findAccount matches on it.
     */
    public String key;
    /**
     * Currency code used for formatting, e.g. "OBLEREX_COINS".
     */
    public String code;
    public long balance;
    public String currency;

    /**
     * The name lands in key, and the currency string fills both currency and code, so
     * formatCoinsByCode formats only when the currency is "OBLEREX_COINS"; id stays 0.
     */
    public Account(String name, long balance, String currency) {
        this.key = name;
        this.balance = balance;
        this.currency = currency;
        this.code = currency;
    }
}
