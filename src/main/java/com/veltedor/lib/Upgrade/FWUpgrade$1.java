package com.veltedor.lib.Upgrade;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

final class FWUpgrade$1 implements Runnable {
    private FWUpgrade owner;

    FWUpgrade$1(FWUpgrade upgrade) {
        owner = upgrade;
    }

    @Override
    public final void run() {

        owner.firmwareUrls = FirmwareData.getUpgrade();
        if (owner.firmwareUrls == null || owner.firmwareUrls.size() < 2) {
            return;
        }
        try {
            if (owner.mTargImgHdr.imgType == 'A') {
                owner.imageData = FirmwareData.downFile(owner.firmwareUrls.get(1));
                if (owner.imageData == null) {
                    return;
                }
                owner.handler.post(owner.startRunnable);
            } else if (owner.mTargImgHdr.imgType == 'B') {
                owner.imageData = FirmwareData.downFile(owner.firmwareUrls.get(0));
                if (owner.imageData == null) {
                    return;
                }
                owner.handler.post(owner.startRunnable);
            }
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
    }
}
