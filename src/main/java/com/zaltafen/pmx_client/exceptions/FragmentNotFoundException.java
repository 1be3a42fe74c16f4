/*
 * Checked exception raised when the current fragment is not of the expected type, which is named
 * by its simple class name.
 */
package com.zaltafen.pmx_client.exceptions;

public class FragmentNotFoundException extends Exception {

    public FragmentNotFoundException(Class<?> fragmentType) {
        super("Current fragment is not a " + fragmentType.getSimpleName());
    }
}
