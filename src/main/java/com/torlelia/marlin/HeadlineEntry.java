/*
 * A headline row in the scan list, such as the one above the saved devices.
 */
package com.torlelia.marlin;

public class HeadlineEntry {

    private String headline;

    public HeadlineEntry(String headline) {
        this.headline = headline;
    }

    public String getHeadline() {
        return headline;
    }
}
