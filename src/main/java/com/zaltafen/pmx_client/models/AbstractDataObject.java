package com.zaltafen.pmx_client.models;

/**
 * Base of the models that are synchronised by id: persistence callables keep a stored object when
 * the JSON holds one with the same id, and lists are sorted by it.
 */
public abstract class AbstractDataObject {

    /**
     * Must stay the same for an object, since matching and sorting rely on it.
     */
    public abstract long getId();
}
