/* Stand-in for ARCore's exception of the same name: the camera could not be had. */
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
    public CameraNotAvailableException() {
    }
}
