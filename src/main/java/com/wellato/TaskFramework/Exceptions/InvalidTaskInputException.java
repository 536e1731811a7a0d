package com.wellato.TaskFramework.Exceptions;

/**
 * The input context of a task lacks a key or holds a value of the wrong type.
 */
public class InvalidTaskInputException extends Exception {
    public InvalidTaskInputException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
