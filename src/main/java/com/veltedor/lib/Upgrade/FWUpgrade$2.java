package com.veltedor.lib.Upgrade;

import android.util.Log;

final class FWUpgrade$2 implements Runnable {
    private FWUpgrade owner;

    FWUpgrade$2(FWUpgrade upgrade) {
        owner = upgrade;
    }

    @Override
    public final void run() {

        // image version
        owner.mFileImgHdr.ver = Conversion.buildUint16(owner.imageData[5], owner.imageData[4]);
        // image length in word size (4 bytes)
        owner.mFileImgHdr.len = 39424;

        // Get the image type
        if ((owner.mFileImgHdr.ver & 0x0001) == 1) {
            owner.mFileImgHdr.imgType = 'B';
        } else {
            owner.mFileImgHdr.imgType = 'A';
        }

        System.arraycopy(owner.imageData, 8, owner.mFileImgHdr.imageUid, 0, 4);

        owner.displayImageInfo(owner.mFileImgHdr);
        owner.estimatedSeconds = (owner.PKT_INTERVAL * owner.mFileImgHdr.len<<2) / 16 / 1000;
        owner.displayStats();

        Log.i("xju", "开始跑=====");
        owner.Star();
    }
}
