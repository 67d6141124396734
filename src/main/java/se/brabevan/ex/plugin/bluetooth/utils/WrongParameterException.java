/*
 * Checked exception with a fixed message, thrown for invalid parameters.
 */
package se.brabevan.ex.plugin.bluetooth.utils;

public class WrongParameterException extends Exception {

    public WrongParameterException(){
        super("Some of the parameters are invalid!");
    }
}
