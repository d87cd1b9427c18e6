package com.veltedor.lib.Upgrade;

public class FWUpgrade$ImgHdr {
    public short ver;
    public int len;
    public Character imgType;
    byte[] imageUid;

    public FWUpgrade$ImgHdr(FWUpgrade upgrade) {
        imageUid = new byte[4];
    }
}
