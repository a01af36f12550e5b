/*
 * Holds a raw server status error as a type, a code and a message, and converts it to the public
 * HSSError. The type chooses the HSSError category. For most types the code and message are passed
 * through unchanged.
 */
package com.cytavex.hss;

import com.cytavex.hss.data.HSSError;

final class HSSStatusError {

    /**
     * Public mutable fields, so any holder can change type, code or message before conversion.
     */
    public int type;
    public int code;
    public String message;

    public HSSStatusError(int type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }

    // maps a status error (type and code) to the matching HSSError
    public static HSSError toHssError(HSSStatusError statusError) {
        HSSError hssError = null;
        // A null input still yields a non-null INTERNAL_ERROR with code 0 and no message, so
        // callers never get null back.
        if (statusError == null) {
            hssError = new HSSError(HSSError.INTERNAL_ERROR, 0, null);
        } else {
            switch (statusError.type) {
                case 0:
                    hssError = new HSSError(6, statusError.code, statusError.message);
                    break;
                case 1:
                    hssError = new HSSError(HSSError.UPDATE_NEEDED, statusError.code, statusError.message);
                    break;
                case 2:
                    hssError = new HSSError(HSSError.SECURITY_ACTION_PENDING, statusError.code, statusError.message);
                    break;
                case 3:
                    hssError = new HSSError(HSSError.GEOLLOC_ERROR, statusError.code, statusError.message);
                    break;
                case 4:
                    hssError = new HSSError(HSSError.INTERNAL_ERROR, statusError.code, statusError.message);
                    break;
                case 5:
                    // For type 5 the code chooses the category and is then dropped. Code 1 gives
                    // confirm-add, code 2 gives replace, and any other code, for example 7, gives
                    // impossible. Each of these results has code 0 and a null message.
                    switch(statusError.code) {
                        case 1:
                            hssError = new HSSError(HSSError.ACTIVATION_CONFIRM_ADD_NEEDED, 0, null);
                            break;
                        case 2:
                            hssError = new HSSError(HSSError.ACTIVATION_REPLACE_NEEDED, 0, null);
                            break;
                        default:
                            hssError = new HSSError(HSSError.ACTIVATION_IMPOSSIBLE, 0, null);
                            break;
                    }
                    break;
                // Any type outside 0 to 5, for example -1 or 9, falls back to INTERNAL_ERROR and
                // keeps the original code and message.
                default:
                    hssError = new HSSError(HSSError.INTERNAL_ERROR,
                            statusError.code, statusError.message);
                    break;

            }
        }
        return  hssError;
    }
}
