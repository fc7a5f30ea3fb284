/*
 * Checked exception for filter failures, created with no detail, a message or a cause.
 */
package com.ixneren.imagefilters;

public class ImageFilterException extends Exception {

    public ImageFilterException() {
        super();
    }

    public ImageFilterException(String message) {
        super(message);
    }

    public ImageFilterException(Throwable throwable) {
        super(throwable);
    }
}
