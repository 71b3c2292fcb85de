/*
 * Checked exception carrying an error message. The String constructor uses the given text as it
 * is, while the no-argument and int constructors build a "Connection Error (code)" message from a
 * numeric code; the no-argument form uses ERR_CONNECTION.
 */
package com.dorrivan.android.dasboard.viewer.model;

/**
 * Simple custom exception class.
 */
public class OMException extends Exception {

    private static final long serialVersionUID = -734238623011374465L;

    public static final int ERR_CONNECTION = 1101;
    public static final int ERR_PARSE_XML = 1102;
    public static final int ERR_PRODUCT_PATH = 1103;
    public static final int ERR_LOAD_CHART = 1104;
    public static final int ERR_NULL_REPORT = 1105;
    
    public final static int ERR_URL_ENCODING = 1110;
    public final static int ERR_GATEWAY = 1111;

    public OMException(){
        super("Connection Error ("+ERR_CONNECTION+")");
    }
    public OMException(String err_msg){
        super(err_msg);
    }
    /**
     * The code only becomes part of the message text and no field keeps it, so a caller that needs
     * the number must read it back out of getMessage().
     */
    public OMException(int err_code){
        super("Connection Error (" + err_code + ")");
    }
}
