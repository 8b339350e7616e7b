/*
 * Checked exception that carries the string form of a Rexx value as its message.
 */
package net.altelix.abcoates.nr;

import netrexx.lang.Rexx;

public class NRException extends Exception {
    private static final String SOURCE_FILE = "NRException.nrx";
    
    public NRException() {}
    
    public NRException(Rexx message) {
        super(Rexx.toString(message));
        return;
        }
    }
