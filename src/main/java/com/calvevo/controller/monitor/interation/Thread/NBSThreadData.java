/*
 * Empty thread data type that declares no fields or methods.
 */
package com.calvevo.controller.monitor.interation.Thread;

public class NBSThreadData {
}
