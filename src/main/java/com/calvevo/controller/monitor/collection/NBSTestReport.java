/*
 * Empty report type that declares no fields or methods.
 */
package com.calvevo.controller.monitor.collection;

public class NBSTestReport {
}
