/*
 * Row type pairing one string key with its string value.
 */
package com.jalvitia.shared;

public class Preference {
    public String key;

    public String value;
}
