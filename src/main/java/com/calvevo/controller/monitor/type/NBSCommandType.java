/*
 * Lists command kinds, each bound to a fixed integer code that getNumber returns.
 */
package com.calvevo.controller.monitor.type;

public enum NBSCommandType {
    /**
     * 命令
     */
    NEW_CLIENT(1),
    APP_INFO(2),
    GET_ICON(3),
    APP_DETAIL(5),
    LOOP_EVENT(7),
    QUIT(9),
    HEARTBEAT(11),
    DEVICETIME(15),
    GETMONITORDATA(0x10),
    START_APP(0x12),
    STOP_APP(0x13),
    GETLOCATIONDATA(0x14),
    GETDEVICEINFO(0x15);

    public int getNumber() {
        return number;
    }

    /**
     * The codes skip values such as 4 and 6, so ordinal() cannot stand in for this field.
     */
    private final int number;

    NBSCommandType(int number) {
        this.number = number;
    }
}
