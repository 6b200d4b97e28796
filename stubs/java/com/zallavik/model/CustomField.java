// Stand-in for the licence kit's CustomField (the kit is not available here): a named value carried
// in a licence.
package com.zallavik.model;

public class CustomField {
    private final String name;
    private final String value;

    public CustomField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
