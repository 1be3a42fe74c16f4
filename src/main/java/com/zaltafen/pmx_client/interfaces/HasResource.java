package com.zaltafen.pmx_client.interfaces;

import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;

/**
 * A data object with a file on disk.
 */
public interface HasResource {

    /**
     * Removes the object's file; throws when the file's name cannot be worked out.
     */
    void deleteResources() throws FileNameExtractionException;

    boolean hasResourceOnDisk();
}
