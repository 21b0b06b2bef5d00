package com.calvevo.controller.monitor.agent;

/**
 * @Title: NBSMessageType
 * @Package com.calvevo.controller.monitor.agent
 * @Description: 消息类型
 */
enum NBSMessageType {

  /**
   * Order matters: the agent's numeric type is mapped to a constant by ordinal, so new values must
   * go at the end.
   */
  PACKAGE_ADD, PACKAGE_REMOVE, BLUETOOTH_ON, BLUETOOTH_OFF;
}
