/*
 * Abstract base that fixes the harvestable type to OBJECT for its subclasses.
 */
package com.calvevo.controller.entity;

public abstract class NBSHarvestableObject extends NBSBaseHarvestable {
    public NBSHarvestableObject() {
        super(NBSHarvestableType.OBJECT);
    }
}
