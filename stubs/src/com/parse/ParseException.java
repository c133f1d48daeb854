// Stand-in for the Parse Android SDK's com.parse.ParseException: an error from the (in-process) Parse server.
package com.parse;

public class ParseException extends Exception {
    public static final int OTHER_CAUSE = -1;
    public static final int OBJECT_NOT_FOUND = 101;
    public static final int USERNAME_MISSING = 200;
    public static final int PASSWORD_MISSING = 201;
    public static final int USERNAME_TAKEN = 202;
    public static final int EMAIL_TAKEN = 203;
    public static final int SESSION_MISSING = 206;

    public ParseException(int code, String message) {
        super(message);
    }
}
