package com.veltedor.lib.Upgrade;

public class FWUpgrade$ProgInfo {
    int bytesSent;
    short blocksSent;
    short totalBlocks;
    int elapsedMs;
    public int mTick;
    private FWUpgrade owner;

    public FWUpgrade$ProgInfo(FWUpgrade upgrade) {
        owner = upgrade;
        bytesSent = 0;
        blocksSent = 0;
        totalBlocks = 0;
        elapsedMs = 0;
        mTick = 0;
    }

    final void reset() {
        bytesSent = 0;
        blocksSent = 0;
        elapsedMs = 0;
        mTick = 0;
        totalBlocks = (short) (owner.mFileImgHdr.len / 4);
    }
}
