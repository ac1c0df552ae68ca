package com.bravofen.exception;

/**
 * A failed web API call; the message is shown to the user. Unchecked, because the callbacks'
 * check methods throw it without declaring it.
 */
public class WebDataException extends RuntimeException {
    public WebDataException(String message) {
        super(message);
    }
}
