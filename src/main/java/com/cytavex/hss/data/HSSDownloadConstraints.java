/*
 * Immutable bit set of network types under which a download is allowed, plus a separate
 * server-confirmation flag.
 */
package com.cytavex.hss.data;

import java.io.Serializable;

public class HSSDownloadConstraints implements Serializable
{
    /**
     * FLAG_ALL has no bits set, so it cannot be tested with a bitwise AND like the other flags.
     */
    public static final int FLAG_ALL = 0;
    public static final int FLAG_2G = (1 << 1);
    public static final int FLAG_3G = (1 << 2);
    public static final int FLAG_4G = (1 << 3);
    public static final int FLAG_WIFI = (1 << 4);
    public static final int FLAG_ETHERNET = (1 << 5);
    public static final int FLAG_SERVER_CONFIRM = 0x20000000;

    /**
     * MASK_MOBILE is 2|4|8 = 14 and MASK_ALL is 14|16|32 = 62; FLAG_SERVER_CONFIRM (bit 29) lies
     * outside both masks.
     */
    public static final int MASK_MOBILE = FLAG_2G | FLAG_3G | FLAG_4G;
    public static final int MASK_ALL = MASK_MOBILE | FLAG_WIFI | FLAG_ETHERNET;

    private static final long serialVersionUID = -3884979265149028975L;

    private final int mValue;

    public HSSDownloadConstraints(int value)
    {
        mValue = value;
    }

    public int getValue()
    {
        return mValue;
    }
}
