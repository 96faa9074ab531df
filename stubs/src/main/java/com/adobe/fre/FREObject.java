// Stand-in for the Adobe AIR runtime's Java API (no registry serves it): an ActionScript value as the
// runtime hands it in. Only the string form that this project reads is held.
package com.adobe.fre;

public class FREObject {

    private final String value;

    private FREObject(String value) {
        this.value = value;
    }

    public static FREObject newObject(String value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException,
            FREWrongThreadException, IllegalStateException {
        if (value == null) {
            throw new FRETypeMismatchException();
        }
        return value;
    }
}
