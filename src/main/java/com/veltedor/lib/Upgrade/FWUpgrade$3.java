package com.veltedor.lib.Upgrade;

import com.veltedor.lib.bluetooth.BTLinkerUtils;

final class FWUpgrade$3 implements Runnable {
    private FWUpgrade owner;

    FWUpgrade$3(FWUpgrade upgrade) {
        owner = upgrade;
    }

    @Override
    public final void run() {
        BTLinkerUtils.m_btsBluetoothLeService.writeCharacteristic(owner.mCharBlock);
        owner.reSendDataHandler.postDelayed(owner.reSendDataRunnable, 5000);
    }
}
