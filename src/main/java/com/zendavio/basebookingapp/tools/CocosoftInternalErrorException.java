/*
 * Checked exception that carries only a message describing an internal error.
 */
package com.zendavio.basebookingapp.tools;

public class CocosoftInternalErrorException extends Exception {

    public CocosoftInternalErrorException(String message) {
        super(message);
    }
}
