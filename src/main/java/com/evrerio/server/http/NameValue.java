package com.evrerio.server.http;

/**
 * One name and value pair of a form POST; HttpClient URL-encodes both.
 */
public class NameValue {
    public String name;
    public String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
