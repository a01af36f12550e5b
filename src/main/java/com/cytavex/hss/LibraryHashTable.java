/*
 * Holds three fixed tables of expected hash strings for bundled native libraries, with one row per
 * library set. Each row is a flat array that alternates a file name with its hash, so each row has
 * an even length and names are listed alphabetically. The first two rows cover the same 20
 * libraries with different hashes. The third row has only 16, because it has no liblgyar21,
 * liblgyar22, liblgyvr16 or liblgyvr23. No logic lives here; the class only carries data.
 */
package com.cytavex.hss;

/**
 * The field is static, package-private and not final, so code in this package can read it without
 * an instance and could also replace or change it. Inside a row, the name sits at an even index i
 * and its hash at i + 1. A reader should therefore step through the row two elements at a time.
 * Stepping by one would treat hashes as names. For example, in the first row index 0 is
 * "libavcodec.so" and index 1 is its hash. The file names repeat across rows, so a lookup must
 * first choose a row and then search inside it.
 */
final class LibraryHashTable {
    // pairs of library file name and expected hash
    static String[][] entries = new String[][] {
            {
                    "libavcodec.so", "03d26b1e5939c460753ca910aaae1b76",
                    "libavdevice.so", "49c0f5c0871d4e83feab14ea82bf5449",
                    "libavfilter.so", "5648c6cd1d4a40e0ba06ff7ff642074d",
                    "libavformat.so", "76149063fa99f20f5f4cd5f34d0bca9a",
                    "libavutil.so", "52ca6f70b466897b8dc795bd7a84e03c",
                    "liblgyar21.so", "93db6f1901d5ca8718b57ebdd23fe30d",
                    "liblgyar22.so", "e7ec70d4609f438e79c7e0ad01b8540c",
                    "liblgyarsles.so", "6c812b1541089f7815c397d96a28cdc4",
                    "liblgyhss.so", "6d80dbc92ea629126da46429396b300d",
                    "liblgykeytool.so", "5388b19504a328ca173c58a0e47b272b",
                    "liblgymsdrm.so", "de4df15a5538c6f8cfab12370edbdcf3",
                    "liblgyplayer.so", "1af4c558207112576ba819c67dad40fa",
                    "liblgys.so", "80e32392f6b7f6bbbbbb3e6f76ccc5ba",
                    "liblgysplayer.so", "1b6b00ef5600b7ac88a3c38b5ee9faea",
                    "liblgyvr16.so", "22506ea8aa253eeb1ff7707112e237f7",
                    "liblgyvr23.so", "6a1f6bb1fc6bf97af8e7dc56219711c7",
                    "liblgyvr40.so", "4322ec8014e318f6ec8746456fd8f9f9",
                    "libopenssl.so", "e12079be8bfc05b59aa7343ee14be4cd",
                    "libswresample.so", "aa591b2d94314f7428d9968ecb9c7d94",
                    "libswscale.so", "bfdfbd4b1324aa3999d8587d59a6d6e2",
            },

            {
                    "libavcodec.so", "3f3fa108fbb4587274e905b819563da0",
                    "libavdevice.so", "69061b0bac7d4dddb9484629aa4746e7",
                    "libavfilter.so", "26e0203cf17e0e915541541ce834d59a",
                    "libavformat.so", "2bcbc37ac025ed43de86d2093a3f042d",
                    "libavutil.so", "4fe15fddcb083c8bef8ebb7bbc159f64",
                    "liblgyar21.so", "687e1d0e88e76b9bc4186f42c9ce5e0f",
                    "liblgyar22.so", "1280a0d6c4ecd7976f3905e146fa92c8",
                    "liblgyarsles.so", "ea91d6f03f239eebc7389479bbbc3cd8",
                    "liblgyhss.so", "c3d314dbadc0daf37279aa95d04167d9",
                    "liblgykeytool.so", "d6cbaf582efb633b4911edab30036594",
                    "liblgymsdrm.so", "8cfdd033f50fd0d09e418d3e34dce747",
                    "liblgyplayer.so", "3f776962cc4e2dd62ec82302ae77e2b0",
                    "liblgys.so", "00187c0bc0b1f4766934f6427efedf84",
                    "liblgysplayer.so", "4b35a40eac36bbc2040a5d6caba317c8",
                    "liblgyvr16.so", "e8f66fd9e1db1114513b9f0bebe712b0",
                    "liblgyvr23.so", "243f06b0194ba318d1ad1920445d233a",
                    "liblgyvr40.so", "1d0a0962364372fd81f3da3695b4590b",
                    "libopenssl.so", "226719dd4dcb88cdf9fa3f8ea5cf3fd5",
                    "libswresample.so", "99b4dc2764279c9f9065b139304e4905",
                    "libswscale.so", "9c19ed12af1b18bafa67a73ebe19bf7d",
            },

            {
                    "libavcodec.so", "2a7a71325a5d2f9d988df95984a87b69",
                    "libavdevice.so", "5f0fefdf4f8cb5a63bf1c24369818bee",
                    "libavfilter.so", "2a754c9603177ca221189689c6f9e7e2",
                    "libavformat.so", "edb6004721b078d6024d32d8cac779c9",
                    "libavutil.so", "169b967985d5bc86d455c54baa82933d",
                    "liblgyarsles.so", "930bdc12c91a68d391e9fd89d8f85f57",
                    "liblgyhss.so", "d6a7890c59b2f248fb4c244a1fdb5108",
                    "liblgykeytool.so", "df41555fe001674f6470aa2dd9114e4d",
                    "liblgymsdrm.so", "41206d170d6e8666b933b7cace275b5e",
                    "liblgyplayer.so", "e266b60a2bc51436e31754a8acc6a2c2",
                    "liblgys.so", "012dcd3fd2b1722f3e66da9df91b2302",
                    "liblgysplayer.so", "c4a2ab58a531ab51c7d873359e89e802",
                    "liblgyvr40.so", "b804b30f9cac2327b3ac8e1126a7dc78",
                    "libopenssl.so", "ead4cb76149f788d390247af67c0645d",
                    "libswresample.so", "8ec03583fb43de7e02aea8fb7401927a",
                    "libswscale.so", "efe4ea93f2f871cd3da2537c8458530f",
            },
    };
}
