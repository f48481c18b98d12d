/*
 * Holds a header label and a counter, with the integer counter stored as its decimal string.
 */
package com.jaldedex.mobile.widget;

class Header {
    String headerText;
    String counter;

    public Header(String headerText, int counter) {
        this.headerText = headerText;
        this.counter = String.valueOf(counter);
    }
}
