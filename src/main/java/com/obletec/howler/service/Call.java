package com.obletec.howler.service;

/**
 * One call-log entry. The phone is in the app's form, country code and national number as digits,
 * when the logged number could be parsed.
 */
public class Call {
    private final String name;
    private final String phone;

    public Call(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
