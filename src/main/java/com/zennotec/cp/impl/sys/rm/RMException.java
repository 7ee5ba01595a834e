/*
 * Checked exception that carries a numeric error code alongside its message. NSCHandler picks the
 * code, and RemoteAccess receives the exception when sending error responses.
 */
package com.zennotec.cp.impl.sys.rm;

public class RMException extends Exception {
    public static final int GENERAL_ERROR_CODE = 100;
    public static final int NOT_AUTHORIZED_ERROR_CODE = 101;
    public static final int BAD_ARGUMENTS_ERROR_CODE = 102;
    public static final int NOT_SUPPORTED_ERROR_CODE = 103;
    public static final int ACTION_FAILED_ERROR_CODE = 104;
    public static final int CONNECTION_REFUSED_ERROR_CODE = 105;
    
    /**
     * Set by the constructor from its argument.
     */
    private int errorCode = 0;
    
    public RMException(String msg, int errorCode) {
        super(msg);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
