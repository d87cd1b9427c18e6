/*
 * Fetches firmware metadata and images over HTTP from paths under XrzServer.Servletpath.
 * getUpgrade parses a version XML file and collects the A and B package names, firmware version
 * and app version from the section whose model matches the connected device. downFile downloads
 * one package to a file on external storage, decrypts it with EncryptUtils.decryptFile, deletes
 * the file and returns the bytes. Both return null on several failure paths, and FWUpgrade's
 * download task checks for that before it starts programming.
 */
package com.veltedor.lib.Upgrade;

import android.os.Environment;
import android.util.Log;

import com.veltedor.lib.bluetooth.BTLinkerUtils;
import com.veltedor.lib.network.XrzServer;
import com.veltedor.lib.util.EncryptUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FirmwareData {
    /**
     * Returns a stream only for HTTP 200. A bad URL, any other status or an I/O error yields null.
     * Only a connect timeout is set, and the caller must close the returned stream.
     */
    private static InputStream openFirmwareStream(String appVersionUrl) {

        URL url = null;
        InputStream inputStream = null;
        try {
            url = new URL(XrzServer.Servletpath + "/" + appVersionUrl);//得到出入版本文件的url
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url != null) {
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);//连接时间
                conn.setRequestMethod("GET");//请求方式
                int code = conn.getResponseCode();//获取响应码
                if (code == 200) {
                    // 获取存放个版本信息的xml文件输入流
                    inputStream = conn.getInputStream();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return inputStream;
    }

    /**
     * 使用java.net.URLConnection
     * 解析出版本文件xml，将版本文件中的a升级包的名称，b升级包的名称，固件版本号和App版本号放在了一个List集合中
     */
    public static ArrayList<String> getUpgrade() {
        InputStream is = openFirmwareStream("FirmwareVersion-FirmwareUpdate.xml");
        // With no stream there is no list. Once parsing starts, an XmlPullParserException or
        // IOException keeps the entries collected so far and returns the partial list.
        if (is == null) {
            return null;
        }
        ArrayList<String> firmwareList = new ArrayList<String>();
        try {
            //得到一个解析xml的工厂
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            //具体解析xml的对象
            XmlPullParser pullParser = factory.newPullParser();
            //设置输入流
            pullParser.setInput(is, "UTF-8");
            //设置能否找到该设备的标识
            boolean modelFound = false;
            //循环逐个解析,遇到xml的结束标签就结束跳出循环
            for (int type = pullParser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = pullParser.next()) {
                // getName is null for events that are not tags. The equals calls start from the
                // literal, so a null name never throws.
                String name = pullParser.getName();
                switch (type) {
                    case XmlPullParser.START_TAG:
                        //第一步先找到改蓝牙设备
                        if ("FirmwareModel".equals(name)) {
                            // Every FirmwareModel tag resets the flag, so only tags up to the next
                            // FirmwareModel are collected. getAttributeValue(0) reads the first
                            // attribute whatever its name. substring throws if deviceName is null
                            // or shorter than six characters.
                            modelFound = false;
                            if (pullParser.getAttributeValue(0).equals(BTLinkerUtils.deviceName.substring(0, 6))) {
                                modelFound = true;
                            }
                        }
                        // Entries are added in document order, not by tag name. FWUpgrade treats
                        // index 0 and index 1 as package paths, and a second matching model
                        // appends more entries.
                        if (modelFound) {
                            //查找出升级包A的名字
                            if ("FirmwareNameA".equals(name)) {
                                // nextText returns the element's text and moves the parser to its
                                // end tag.
                                firmwareList.add(pullParser.nextText());
                            }
                            //查找出升级包B的名字
                            if ("FirmwareNameB".equals(name)) {
                                firmwareList.add(pullParser.nextText());
                            }
                            if ("FirmwareVersion".equals(name)) {
                                firmwareList.add(pullParser.nextText());
                            }
                            if ("AndroidAppVersion".equals(name)) {
                                firmwareList.add(pullParser.nextText());
                            }
                        }
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // The stream is closed after parsing, whether or not parsing threw.
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return firmwareList;
    }

    /**
     * 下载固件文件并解密，返回解密后的数据；失败时返回null
     */
    public static byte[] downFile(String appUrl) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException {
        File file;
        byte[] decrypted=null;
        // Returns null for a non-200 status, an IOException or any exception from decryptFile,
        // because that exception is caught and replaced by null.
        try {
            URL url = new URL(XrzServer.Servletpath + "/" + appUrl);
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            conn.connect();
            int code = conn.getResponseCode();
            if (code != 200) {
                return null;
            }
            conn.getContentLength();
            InputStream is = conn.getInputStream();
            String sdIstorePath;
            File isStoreFile;
            // mkdir creates only one level. If the directory still cannot be made, the
            // FileOutputStream constructor throws IOException, which is caught here and leaves
            // null.
            sdIstorePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/123/";
            isStoreFile = new File(sdIstorePath);
            if (!isStoreFile.exists()) {
                isStoreFile.mkdir();
            }
            // Every call uses the same fixed path, so each download overwrites the file from the
            // one before.
            String binPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/123/xju.bin";
            file = new File(binPath);
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1.
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.close();
            is.close();
            try{
                decrypted=EncryptUtils.decryptFile(file);
            }catch (Exception e){
                decrypted=null;
            }
            Log.i("xju", "begin==delete");
            // The temporary file is deleted whether or not decryption succeeded, so only the
            // decrypted bytes in memory remain.
            file.delete();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return decrypted;
    }
}
