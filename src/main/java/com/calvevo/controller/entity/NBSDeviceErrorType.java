package com.calvevo.controller.entity;

public enum NBSDeviceErrorType {
    GET_ABI_ERROR(0),
    GET_SCREEN_SIZE_ERROR(1),
    GET_DEVICE_INFO_ERROR(2),
    MINICAP_INSTALL_ERROR(3),
    MINITOUCH_INSTALL_ERROR(4),
    CONTROLLER_AGENT_INSTALL_ERROR(5),
    MINITOUCH_START_ERROR(7),
    CONTROLLER_AGENT_START_ERROR(8)
    ;

    private final int number;

    private NBSDeviceErrorType(int value) {
        this.number = value;
    }

    public int getNumber() {
        return number;
    }
}
