/*
 * Runs a firmware update of a Bluetooth LE target. DownloadRunnable fetches the file list and the
 * image chosen by the target's image type, then posts StartRunnable to the handler. StartRunnable
 * fills mFileImgHdr from the image bytes and calls Star, which writes that header to mCharIdentify
 * and resets the ProgInfo counters. Each later block() call sends one 18-byte packet on mCharBlock
 * and advances the counters that displayStats reads. mCharIdentify and mCharBlock must be assigned
 * before any method that writes to them.
 */
package com.veltedor.lib.Upgrade;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.veltedor.lib.bluetooth.BTLinkerUtils;
import com.veltedor.lib.bluetooth.ReceiveDeviceDataService;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class FWUpgrade {
    /**
     * Starts as a 256 KiB buffer, but DownloadRunnable replaces it with the decrypted download, so
     * its length is whatever downFile returned.
     */
    byte[] imageData;

    /**
     * Reused for every block: bytes 0–1 hold the block number, low byte first, and bytes 2–17 hold
     * 16 image bytes.
     */
    private final byte[] blockPacket;
    /**
     * Milliseconds added to elapsedMs on each block() call and used for the time estimate; no code
     * here waits for this interval.
     */
    public int PKT_INTERVAL = 40;
    public BluetoothGattCharacteristic mCharIdentify = null;
    public BluetoothGattCharacteristic mCharBlock = null;
    public ImgHdr mFileImgHdr;
    public ImgHdr mTargImgHdr;
    public ProgInfo mProgInfo;
    public boolean mProgramming = false;
    int estimatedSeconds;
    ArrayList<String> firmwareUrls;
    public int mprogress = 0;

    public FWUpgrade(Context context){
        this.context=context;
        imageData = new byte[256 * 1024];
        mFileImgHdr = new ImgHdr(this);
        mTargImgHdr = new ImgHdr(this);
        mProgInfo = new ProgInfo(this);
        estimatedSeconds = 0;
        blockPacket = new byte[2 + 16];
        firmwareUrls = new ArrayList<String>();
    }
    private Context context;
    // Downloads the firmware image matching the target's image type
    public Runnable runnable = new DownloadRunnable(this);

    /**
     * Built without a Looper argument, so by Android Handler rules it posts to the looper of the
     * thread that constructs FWUpgrade; StartRunnable therefore runs on that thread.
     */
    Handler handler = new Handler();
    Runnable startRunnable = new StartRunnable(this);

    /*******************************************************************************
     * @fn Star

     * @brief 启动固件升级流程
     */
    public void Star() {
        mProgramming = true;
        // Image header: version, length and UID
        byte[] buf = new byte[12];
        // Version and length go low byte first, and the 4-byte UID goes at offset 4; bytes 8–11 of
        // buf stay zero.
        buf[0] = (byte) Conversion.loUint16(mFileImgHdr.ver);
        buf[1] = (byte) Conversion.hiUint16(mFileImgHdr.ver);
        buf[2] = (byte) Conversion.loUint16(mFileImgHdr.len);
        buf[3] = (byte) Conversion.hiUint16(mFileImgHdr.len);
        System.arraycopy(mFileImgHdr.imageUid, 0, buf, 4, 4);

        mCharIdentify.setValue(buf);
        Log.i("xju", "123456");
        mCharIdentify.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        BTLinkerUtils.m_btsBluetoothLeService.writeCharacteristic(mCharIdentify);
        // Runs after the header write; reset derives totalBlocks from mFileImgHdr.len, so the
        // header must already be filled in, as StartRunnable does.
        mProgInfo.reset();
    }


    /**
     * The low bit of ver carries the image type, so the shift drops it (ver 7 gives version 3).
     * len counts 4-byte words, so len 100 gives Size 400.
     */
    public String displayImageInfo(ImgHdr imgHdr) {
        int version = imgHdr.ver >> 1;

        int size = imgHdr.len << 2;

        // Format image information
        String str = String.format("Type: %c Ver.: %d Size: %d", imgHdr.imgType, // Image type
                version, size);

        return str;
    }


    /**
     * Uses integer seconds, so bps stays 0 below one second; for example, elapsedMs 2500 and 320
     * bytes give sec 2 and 160/sec.
     */
    public String displayStats() {
        int sec = mProgInfo.elapsedMs / 1000;
        int bps = 0;
        if (sec > 0) {
            bps = mProgInfo.bytesSent / sec;
        }
        String str = String.format("Time: %.2f / %.2f min",
                (float) sec / 60, // Elapsed time in minutes
                (float) estimatedSeconds / 60); // Total estimated time in minutes

        str += String.format("    Bytes: %d (%d/sec)", mProgInfo.bytesSent, bps);
        return str;
    }


    /**
     * Blocks the calling thread for about 4.5 s, because each step sleeps 1.5 s. Notification is
     * enabled first, then 0x00 is written, and 0x01 follows only if that write succeeded.
     */
    public void getTargetImageInfo() {
        mCharIdentify.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // Turn on notification
        enableNotificationDelayed(mCharIdentify, true);

        // The result of enableNotificationDelayed is not checked, since it is always true.
        boolean success = writeCharacteristicDelayed(mCharIdentify, (byte) 0x00);

        if (success) {
            success = writeCharacteristicDelayed(mCharIdentify, (byte) 0x01);
        }

        if (!success) {
            Toast.makeText(context, "Failed to get target info", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the write result only after a fixed 1.5 s sleep. An interrupt ends the sleep early,
     * is printed, and the write result is still returned.
     */
    private static boolean writeCharacteristicDelayed(BluetoothGattCharacteristic c, byte b) {
        Log.i("xju", "writeCharacteristic====2==pa" + c);
        boolean success = BTLinkerUtils.m_btsBluetoothLeService.writeCharacteristic(c,b);
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Always returns true, whatever setCharacteristicNotification did.
     */
    private static boolean enableNotificationDelayed(BluetoothGattCharacteristic characteristic, boolean enabled) {
        BTLinkerUtils.m_btsBluetoothLeService.setCharacteristicNotification(characteristic, enabled);

        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    public Handler reSendDataHandler = new Handler();
    public Runnable reSendDataRunnable = new ReSendDataRunnable(this);

    /*******************************************************************************
     * @fn block

     * @brief 发送一个数据块
     */
    public void block() {
        // Accepts blocksSent from 0 up to and including totalBlocks. arraycopy throws if fewer
        // than 16 bytes of imageData remain past bytesSent.
        if (mProgInfo.blocksSent <= mProgInfo.totalBlocks) {
            mProgramming = true;

            // First 2 bytes are block number
            blockPacket[0] = (byte) Conversion.loUint16(mProgInfo.blocksSent);
            blockPacket[1] = (byte) Conversion.hiUint16(mProgInfo.blocksSent);

            // Copy 16 bytes for each block send
            System.arraycopy(imageData, mProgInfo.bytesSent, blockPacket, 2, 16);

            mCharBlock.setValue(blockPacket);
            Log.i("xju", "mProgInfo.iBlocks===" + mProgInfo.blocksSent + "----" + mProgInfo.totalBlocks);
            boolean success = BTLinkerUtils.m_btsBluetoothLeService.writeCharacteristic(mCharBlock);
            // Each call queues another run of reSendDataRunnable 5 s later. Each run rewrites
            // mCharBlock's current value and queues itself again.
            reSendDataHandler.postDelayed(reSendDataRunnable, 5000);

            // At this fixed block number, OADState is set to 2 and mProgramming is cleared. The
            // counters below still advance if the write succeeded.
            if (mProgInfo.blocksSent == 9855) {
                ReceiveDeviceDataService.OADState = 2;
                mProgramming = false;
            }

            // Counters advance only when the write succeeds. After a failure blocksSent is
            // unchanged, so the next call sends the same block again.
            if (success) {
                mProgInfo.blocksSent++;
                mProgInfo.bytesSent += 16;

                // Integer percentage; 50 of 200 blocks gives 25. Dividing by zero throws if
                // totalBlocks is 0.
                mprogress = (mProgInfo.blocksSent * 100) / mProgInfo.totalBlocks;

            } else {
                mProgramming = false;
            }
        } else {
            mProgramming = false;
        }

        // Update stats
        mProgInfo.elapsedMs += PKT_INTERVAL;
    }

    /**
     * Needs at least two entries from getUpgrade. A target of type 'A' gets entry 1 and type 'B'
     * gets entry 0; if the XML lists FirmwareNameA first, each target gets the other slot's image.
     * Any other type does nothing, and a null imgType throws on unboxing.
     */
    static final class DownloadRunnable implements Runnable {
        private FWUpgrade owner;

        DownloadRunnable(FWUpgrade upgrade) {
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
                    // Posting hands header parsing and Star over to the handler's thread.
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

    static final class StartRunnable implements Runnable {
        private FWUpgrade owner;

        StartRunnable(FWUpgrade upgrade) {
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
                // An odd ver is image B and an even ver is image A; for example, ver 3 gives 'B'
                // and ver 4 gives 'A'.
                owner.mFileImgHdr.imgType = 'B';
            } else {
                owner.mFileImgHdr.imgType = 'A';
            }

            // The UID comes from bytes 8–11 of the image.
            System.arraycopy(owner.imageData, 8, owner.mFileImgHdr.imageUid, 0, 4);

            // The strings from displayImageInfo and displayStats are discarded here.
            owner.displayImageInfo(owner.mFileImgHdr);
            // Multiplication binds before the shift, so this is (PKT_INTERVAL*len)<<2, then /16,
            // then /1000: one PKT_INTERVAL per 16-byte block. With len 100: 4000<<2 = 16000, /16 =
            // 1000, /1000 gives 1 s.
            owner.estimatedSeconds = (owner.PKT_INTERVAL * owner.mFileImgHdr.len<<2) / 16 / 1000;
            owner.displayStats();

            Log.i("xju", "开始跑=====");
            owner.Star();
        }
    }

    /**
     * Rewrites whatever value mCharBlock holds, which is the last packet set by block(), and
     * reposts itself every 5 s until it is removed from reSendDataHandler.
     */
    static final class ReSendDataRunnable implements Runnable {
        private FWUpgrade owner;

        ReSendDataRunnable(FWUpgrade upgrade) {
            owner = upgrade;
        }

        @Override
        public final void run() {
            BTLinkerUtils.m_btsBluetoothLeService.writeCharacteristic(owner.mCharBlock);
            owner.reSendDataHandler.postDelayed(owner.reSendDataRunnable, 5000);
        }
    }

    /**
     * len counts 4-byte words. imgType is a boxed Character and stays null until it is assigned.
     */
    public static class ImgHdr {
        public short ver;
        public int len;
        public Character imgType;
        byte[] imageUid;

        public ImgHdr(FWUpgrade upgrade) {
            imageUid = new byte[4];
        }
    }

    /**
     * Progress counters shared by block(), displayStats and Star.
     */
    public static class ProgInfo {
        int bytesSent;
        short blocksSent;
        short totalBlocks;
        int elapsedMs;
        public int mTick;
        private FWUpgrade owner;

        public ProgInfo(FWUpgrade upgrade) {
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
            // len words × 4 bytes ÷ 16 bytes per block gives len/4; for example, len 100 gives 25
            // blocks. A result above 32767 wraps when cast to short.
            totalBlocks = (short) (owner.mFileImgHdr.len / 4);
        }
    }
}
