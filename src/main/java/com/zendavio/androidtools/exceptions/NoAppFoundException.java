package com.zendavio.androidtools.exceptions;

/**
 * Thrown when no installed app can handle an intent.
 */
public class NoAppFoundException extends Exception {
}
