package com.cytavex.hss;

import com.cytavex.hss.data.HSSError;

final class HSSStatusError {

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
        // A null status, type 4 and any unknown type all map to HSSError type 8. A null status
        // gets code 0 and no message, while the others keep theirs. Type 0 maps to 6, and types 1
        // to 3 keep their number.
        HSSError hssError = null;
        if (statusError == null) {
            hssError = new HSSError(8, 0, null);
        } else {
            switch (statusError.type) {
                case 0:
                    hssError = new HSSError(6, statusError.code, statusError.message);
                    break;
                case 1:
                    hssError = new HSSError(1, statusError.code, statusError.message);
                    break;
                case 2:
                    hssError = new HSSError(2, statusError.code, statusError.message);
                    break;
                case 3:
                    hssError = new HSSError(3, statusError.code, statusError.message);
                    break;
                case 4:
                    hssError = new HSSError(8, statusError.code, statusError.message);
                    break;
                case 5:
                    // Type 5 keeps neither code nor message. Code 1 maps to 5, code 2 to 4, and
                    // any other code to 6.
                    switch(statusError.code) {
                        case 1:
                            hssError = new HSSError(5, 0, null);
                            break;
                        case 2:
                            hssError = new HSSError(4, 0, null);
                            break;
                        default:
                            hssError = new HSSError(6, 0, null);
                            break;
                    }
                    break;
                default:
                    hssError = new HSSError(8,
                            statusError.code, statusError.message);
                    break;

            }
        }
        return  hssError;
    }
}
