// Stand-in for the Parse Android SDK's com.parse.ParseInstallation: this device's one _Installation object.
package com.parse;

public class ParseInstallation extends ParseObject {
    static final String CLASS_NAME = "_Installation";

    ParseInstallation() {
        super(CLASS_NAME);
    }

    /** One per process (until Parse.resetForTest); it carries installationId and deviceType "android". */
    public static ParseInstallation getCurrentInstallation() {
        return ParseServer.currentInstallation();
    }
}
