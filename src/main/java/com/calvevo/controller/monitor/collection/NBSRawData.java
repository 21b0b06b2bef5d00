/*
 * Pairs an unparsed sample with its NBSType so parseData can pick the parser and cast data to
 * match.
 */
package com.calvevo.controller.monitor.collection;

public class NBSRawData {
    NBSType type;
    Object data;

    NBSRawData(NBSType type, Object data) {
        this.type = type;
        this.data = data;
    }
}
