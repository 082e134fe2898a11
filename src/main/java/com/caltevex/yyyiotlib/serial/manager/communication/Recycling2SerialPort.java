/*
 * Drives a recycling machine's control board over a serial port. Opening picks the baud rate and
 * parity from CmdHelper's serial flag and picks a device path, then starts a sensor query, a 300
 * ms timeout-and-resend checker and a receive thread. Caller commands arrive as JSON, become
 * per-function-code payloads framed by CmdHelper, and are written out in chunks of up to 1024
 * bytes. The receive thread cuts frames out of a 256-byte buffer and hands each to an executor,
 * which checks the CRC, decodes values into CmdResultEntity and forwards them as JSON through
 * ControlCallBack. A firmware upgrade runs on its own worker: it performs a 0x23 start handshake,
 * then sends 128-byte 0x24 packets whose frame numbers come from the board's replies, with the
 * receive side and the worker sharing the upgrade fields under upgradeLock.
 */
package com.caltevex.yyyiotlib.serial.manager.communication;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.deemons.serialportlib.SerialPort;
import com.google.gson.Gson;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.common.IotConstants;
import com.caltevex.yyyiotlib.entity.CmdEntity;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.entity.PeripheralStatusEntity;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.caltevex.yyyiotlib.util.ByteToHexUtils;
import com.caltevex.yyyiotlib.util.Crc16Utils;
import com.caltevex.yyyiotlib.util.DataConvertUtil;
import com.caltevex.yyyiotlib.util.LogUtil;
import com.caltevex.yyyiotlib.util.PendingCommand;
import com.caltevex.yyyiotlib.util.ThreadManager;
import com.caltevex.yyyiotlib.util.ThreadManagerRecyclingA;
import com.caltevex.yyyiotlib.util.ThreadSingerManager;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;

/**
 * Holds one serial connection at a time. open always calls close first, so a reopen discards the
 * previous port, receive thread, timeout executor and pending commands before building new ones.
 */
public class Recycling2SerialPort implements ISerialPort {
    public static final String TAG = Recycling2SerialPort.class.getSimpleName();
    Context context;
    /**
     * Static, so every instance shares it; it is set to true only when a 0x56 query is built for
     * box code 3, and nothing in this class resets it.
     */
    public static boolean isPeelWeight =false;
    /**
     * Set false by a successful open and true by close; the receive loop, chunked sending and
     * detectSerialIsNormal all test it, so clearing it is what lets a fresh receive thread keep
     * running.
     */
    private boolean isInterrupted;
    /**
     * JSON of the most recent result handed to onResult; it is only updated when a callback is
     * registered.
     */
    String lastHandlerMsg = "";
    String productMode;
    private Map<String, Integer> filterMap;
    /**
     * Start of the current one-second window used by isFastDetectData; it begins at 0, so the
     * first call always counts as not fast.
     */
    private long lastClickTime;
    /**
     * Used as a retry bound in the upgrade: 180 start attempts at 300 ms give roughly 54 s for the
     * handshake, and 180 polls at 100 ms give roughly 18 s to wait for each packet request.
     */
    private static final int MAX_ERRORS = 180;

    private SerialPort mSerialPort;
    private Gson gson;
    /**
     * Created by startTimeoutChecker and shut down and nulled by close, so at most one checker
     * runs per open port.
     */
    private ScheduledExecutorService timeoutExecutor;

    @Override
    public void setFilterMap(Map<String, Integer> filterMap) {
        this.filterMap = filterMap;
    }

    public Recycling2SerialPort(Context context) {
        this.context = context;
    }

    /**
     * A non-empty serialDevPath takes priority over the product-mode lookup in open(String).
     */
    public Recycling2SerialPort(Context context, String serialDevPath) {
        this.context = context;
        this.serialDevPath = serialDevPath;
    }

    public static Integer peelWeight = 0;

    /**
     * serialFlag 为 2 : 115200 baudrate, 校验参数 0
     * 其他 : 19200 baudrate, 校验参数 2
     */
    @Override
    public boolean open(String productMode) {
        // Closing first means a repeated open never leaves an older port, reader thread or checker
        // running; it also leaves isInterrupted true until the new port actually opens.
        close();
        this.productMode = productMode;
        gson = new Gson();

        Logger.i("[System]main board manufacturer: " + productMode);

        int baudrate;
        int currentParity = 2;
        int serialFlag = CmdHelper.getInstance().getSerialFlag();
        if (serialFlag == 2) {
            baudrate = 115200;
        } else {
            baudrate = 19200;
        }
        if (CmdHelper.getInstance().getSerialFlag() == 2) {
            currentParity = 0;
        }
        // The configured path wins over every product-mode branch; the branches below are tested
        // in order, so the first one that matches decides the device file.
        if (!TextUtils.isEmpty(serialDevPath)) {
            Logger.i("[System] admin-configured serial port path (control board): " + serialDevPath);
            return open(serialDevPath, baudrate, currentParity);
        } else if (productMode.contains("")) {
            return open("", baudrate, currentParity);
        } else if (productMode.contains("")) {
            return open("", baudrate, currentParity);
        } else if (productMode.contains("rk3399-all")) {
            return open("/dev/ttysWK0", baudrate, currentParity);
        } else if (productMode.contains("")) {
            return open("", baudrate, currentParity);
        } else if (productMode.contains("")) {
            return open("", baudrate, currentParity);
        } else if (productMode.contains("")) {
            return open("", baudrate, currentParity);
        } else {
            return open("", baudrate, currentParity);
        }
    }

    /**
     * Opens the device with the given baud rate and parity. Any exception from SerialPort is
     * logged and turned into false, leaving mSerialPort null and isInterrupted true as close set
     * them. The later steps run only after the port exists.
     */
    public boolean open(String devPath, int baudrate, int parity) {
        try {
            // Which su binary the serial library uses depends on productMode, and it is set before
            // the port is constructed.
            if (!productMode.equals("") && !productMode.equals("")) {
                SerialPort.setSuPath("/system/bin/su");
            } else {
                SerialPort.setSuPath("/system/xbin/su");
            }
            mSerialPort = new SerialPort(new File(devPath), baudrate, parity, 8, 1, 0);
        } catch (Exception e) {
            Logger.i("communication port of Recycling machine cannot open", e);
            return false;
        }

        Logger.i(" communication port of Recycling machine have opened\n");

        // This must be cleared before the receive thread starts, because that thread's loop exits
        // as soon as isInterrupted is true.
        isInterrupted = false;
        // The query runs on a pool thread and sleeps between requests, so open returns without
        // waiting for it.
        SendWeightAndDistend();              // 主动请求称重板数据
        startTimeoutChecker();
        if (mSerialPort != null) {
            startSaleReceiveThread();       // 开启串口接收线程
        }
        // Reaching this line means construction succeeded, so this returns true unless close ran
        // concurrently.
        return mSerialPort != null;
    }

    /**
     * 主动发命令取一次数据
     */
    public void SendWeightAndDistend() {
        // Requests distance sensor 1, waits one second, requests sensor 2, waits again, then
        // requests weight sensor 1; the pauses keep the three requests from going out back to
        // back.
        ThreadManager.getThreadPollProxy().execute(() -> {
            RvmHelper.getInstance().getDistanceByDId(1);
            SystemClock.sleep(1000);
            RvmHelper.getInstance().getDistanceByDId(2);
            SystemClock.sleep(1000);
            RvmHelper.getInstance().getWeightByWId(1);
        });
    }

    @Override
    public void setWebSocket(WebSocket mWebSocket) {
        this.mWebSocket = mWebSocket;
    }

    /**
     * The Gson instance is created on demand because this can be called before open. Only 0x5A
     * commands are tracked for resending, and only while fewer than four entries are pending.
     * Entries are keyed by function code, so a newer 0x5A replaces the older pending one instead
     * of adding a second.
     */
    @Override
    public void sendCmdToPort(String json) {
        if (gson == null) {
            gson = new Gson();
        }
        // Malformed JSON makes Gson throw here, before anything is written to the port.
        CmdEntity cmdEntity = gson.fromJson(json, CmdEntity.class);
        byte[] bytesToSend = getBytesToSend(cmdEntity);

        PendingCommand pendingCommand = new PendingCommand(bytesToSend, (byte) cmdEntity.getFunc_code());

        if (cmdEntity.getFunc_code() == 0x5A) {
            if (pendingCommands.size() < 4) {
                pendingCommands.put((byte) cmdEntity.getFunc_code(), pendingCommand);
            }
        }
        sendCmdToPort(bytesToSend);
    }

    /**
     * Builds the payload for each function code, and CmdHelper frames it together with the
     * function code and status. A code or box code not listed leaves data null, which is passed on
     * unchanged. Negative case labels such as -43 match func_code values given as negative
     * numbers.
     */
    private byte[] getBytesToSend(CmdEntity cmdEntity) {
        byte[] data = null;
        switch (cmdEntity.getFunc_code()) {
            // 3.4. 开关-开关合并
            case 0x51:
            // 3.9. 查询超声波
            case 0x31:
            //3.4.1 获取开关状态
            case 0x59:
            case 0x5D:
            case 0x5E:
            case 0x61:
            case -43: {
                // The value string is parsed as a signed byte, so it must lie between -128 and
                // 127, or parseByte throws NumberFormatException to the caller.
                data = new byte[]{Byte.parseByte(cmdEntity.getValue())};
                break;
            }

            // 3.5. 温湿度查询
            case 0x6F: {
                data = new byte[]{};
                break;
            }

            // 3.14. 查询投递口垃圾重量
            case 0x56: {
                // Box codes not listed in this inner switch leave data null.
                switch (cmdEntity.getBox_code()) {
                    //投递口1
                    case 1: {
                        data = new byte[]{};
                        break;
                    }
                    //投递口3
                    case 3: {
                        // Besides the payload, box 3 also raises the static isPeelWeight flag.
                        isPeelWeight = true;
                        data = new byte[]{};
                        break;
                    }
                    //投递口4
                    case 4: {
                        data = new byte[]{};
                        break;
                    }

                    //投递口5
                    case 5: {
                        data = new byte[]{};
                        break;
                    }
                    //投递口6
                    case 6: {
                        data = setTareWeight(cmdEntity.getValue());
                        break;
                    }
                    //投递口7
                    case 7: {
                        data = new byte[]{};
                        break;
                    }
                    //投递口8
                    case 8: {
                        data = new byte[]{};
                        break;
                    }
                    //投递口9
                    case 9: {
                        data = new byte[]{};
                        break;
                    }
                    //投递口10
                    case 10: {
                        data = new byte[]{};
                        break;
                    }
                    case 11: {
                        data = new byte[]{};
                        break;
                    }
                    case 12: {
                        data = new byte[]{0x01, 0x02, 0x03};
                        break;
                    }

                }
                break;
            }
            // 3.7. 查询称重传感器
            case 0x57: {
                // The name is compared with equals, so a 0x57 command must carry a non-null name.
                if (cmdEntity.getName().equals("getDistanceByStatus")) {
                    data = new byte[]{};
                } else {
                    data = new byte[]{};
                }


                break;
            }

            // 3.10. 查询相机状态
            case 0x21:
            case 0x5C: {
                data = new byte[]{ 0x00};
                break;
            }

            // 3.12. 开语音播放
            case 0x5A:
            case 0x62:
            case -44:
            case -41: {
                // Four-byte payload: box code (the cast keeps only its low 8 bits), the value
                // parsed as a signed byte, 0x0A, then 0x00.
                data = new byte[]{(byte) cmdEntity.getBox_code(), Byte.parseByte(cmdEntity.getValue()),0x0A,0x00};
                break;
            }

            case 0x5F: {
                // Same layout as the 0x5A group but without the trailing zero byte, giving three
                // bytes.
                data = new byte[]{(byte) cmdEntity.getBox_code(), Byte.parseByte(cmdEntity.getValue()),0x0A};
                break;
            }
            // 3.18. 控制步进电机
            case -37:
                {
                    // The value must look like "a|b": the pipe is escaped because split takes a
                    // regex. For example, "3|1" gives {3, 1}; a value with no pipe throws
                    // ArrayIndexOutOfBoundsException.
                    String[] valueArr = cmdEntity.getValue().split("\\|");
                    data = new byte[]{Byte.parseByte(valueArr[0]), Byte.parseByte(valueArr[1])};
                    break;
                }

            case 0x5B: {
                data = new byte[]{(byte) cmdEntity.getBox_code(), Byte.parseByte(cmdEntity.getValue())};
                break;
            }
        }

        return CmdHelper.getInstance().transToStm32CmdData2((byte) cmdEntity.getFunc_code(), cmdEntity.getStatus(), data);
    }

    public byte[] setTareWeight(String value){
        int tareWeight = Integer.parseInt(value);
        int sign = tareWeight>=0?1:0;
        int absWeight = Math.abs(tareWeight);
        byte[] weightArray = {};
        byte sum = 0;
        for(int i = 0;i<6;i++){
            sum+=weightArray[i];
        }
        weightArray[6] = (byte) sum;
        return weightArray;
    }

    @Override
    public void sendCmdToPort(byte[] data) {
        sendDataBySubPackage(data);
    }

    @Override
    public boolean detectSerialIsNormal() {
        // Reports normal only while a port object exists and close has not run since the last
        // successful open.
        return !(mSerialPort == null || isInterrupted);

    }

    /**
     * 仅处理以 bin 结尾的升级文件
     *
     * @param path 升级文件全路径名称
     */
    @Override
    public void updateFirmware(String path) {
        // Only paths ending in "bin" start an upgrade; any other path returns quietly with no
        // callback.
        if (path.endsWith("bin")) {
            updateFirmwareByFile(path);
        }
    }

    // ====================================================================================
    // ============================ 控制板升级实现（并发保护 + 全链路日志）================
    // ====================================================================================

    /**
     * 升级并发保护：同一时间只允许一个升级任务进行
     */
    private final Object upgradeLock = new Object();

    /**
     * 是否正在升级中（volatile保证可见性，读写均在synchronized(upgradeLock)中）
     */
    private volatile boolean upgradeInProgress = false;

    /**
     * 升级扇区大小，单位字节，由控制板 0x24 响应中的长度字段更新
     */
    private volatile int upgradeSectorSize = 128;

    /**
     * 升级包总帧数 = 补齐后的文件长度 / 默认扇区大小
     */
    private volatile int packetCount = 0;

    /**
     * 当前控制板请求上传的文件帧号（由控制板响应被动更新）
     */
    private volatile int curUploadFileFrameNo = 0;

    /**
     * 上一次记录的控制板请求的文件帧号（用于判断是否有新的推进信号）
     */
    private volatile int lastUploadFileFrameNo = 0;

    /**
     * 当前接收到的帧号与上一帧相同信号
     */
    private volatile boolean isCurReceiveFrameEqLast = false;

    /**
     * 数据包写入地址（小端4字节），由控制板响应更新
     */
    private final byte[] send_address = new byte[4];

    /**
     * 数据包长度（2字节，[0]=高字节，[1]=低字节），由控制板响应更新
     */
    private final byte[] send_length = new byte[2];

    /**
     * 开始升级指令0x23的响应ACK（0=成功，-1=失败或进行中）
     */
    private volatile int responseACK = -1;

    /**
     * 默认扇区大小
     */
    private static final int DEFAULT_SECTOR_SIZE = 128;

    @Override
    public void setReceiveCallBack(ControlCallBack controlCallBack) {
        this.controlCallBack = controlCallBack;
    }

    /**
     * Stays null until setReceiveCallBack is called; every use in this class checks for null
     * first.
     */
    ControlCallBack controlCallBack;

    WebSocket mWebSocket;


    @Override
    public boolean close() {
        // The checker is stopped first so it cannot resend through a port that is being closed.
        if (timeoutExecutor != null && !timeoutExecutor.isShutdown()) {
            timeoutExecutor.shutdownNow();
            timeoutExecutor = null;
        }
        // Cleared so that a later reopen does not resend commands issued to the old connection.
        pendingCommands.clear();
        if (mSaleReceiveThread != null) {
            // The receive thread is interrupted before its streams are closed, so its loop
            // condition fails on the next pass.
            mSaleReceiveThread.interrupt();
            mSaleReceiveThread = null;
        }
        if (mSerialPort != null) {
            try {
                InputStream inputStream = mSerialPort.getInputStream();
                OutputStream outputStream = mSerialPort.getOutputStream();
                inputStream.close();
                outputStream.close();

                mSerialPort.closeSerial();
            } catch (IOException e) {
                Logger.e("close serial port stream failed" + gson.toJson(e));
            }
        }
        // Set even when no port was open, so detectSerialIsNormal reports false after any close,
        // and the receive thread's finally block skips the automatic reopen.
        isInterrupted = true;
        mSerialPort = null;
        Logger.i("communication port of Recycling machine have closed");
        return true;
    }


    @Override
    public ControlCallBack getControlCallBack() {
        return controlCallBack;
    }

    /**
     * Empty means open(String) chooses the device file from productMode.
     */
    private String serialDevPath = "";

    //在打开接收线程的地方，将下面的线程赋给mSaleReceiveThread
    private Thread mSaleReceiveThread;

    // ====================================================================================
    // ============================ 控制板命令超时-重发机制==================================
    // ====================================================================================

// 用于存储发出去但未收到回复的命令
private final ConcurrentHashMap<Byte, PendingCommand> pendingCommands = new ConcurrentHashMap<>();

    /**
     * 启动串口接收线程
     */
    private void startSaleReceiveThread() {
        // Any previous reader is interrupted before a new one replaces it, so two readers never
        // consume the same stream.
        if (mSaleReceiveThread != null) {
            mSaleReceiveThread.interrupt();
            mSaleReceiveThread = null;
        }
        mSaleReceiveThread = new SaleReceiveThread();
        mSaleReceiveThread.start();
    }


    /**
     * 上报解析后的结果集
     */
    private void sendDataToAndroid(List<CmdResultEntity> cmdResultEntityList) {
        // Runs on the dispatch executor. For each result it first applies the upgrade-progress and
        // weight-cache side effects, then passes the result to handlerResultFormPort, which sends
        // any reply frames and the callback.
        for (CmdResultEntity cmdResultEntity : cmdResultEntityList) {
            Log.e("Recycling2SerialPort", "[downstream]cmdResultEntity: " + gson.toJson(cmdResultEntity));

            // 固件升级进度
            if (cmdResultEntity.getFunc_code() == 0x23) {
                // Same mapping as in setOtherValues: status 1 becomes -1 and any other status
                // becomes 0. The start loop in updateFirmwareByFile polls this value to finish the
                // handshake.
                responseACK = (cmdResultEntity.getStatus() == 1) ? -1 : 0;
                String msgProgress = cmdResultEntity.getValue();
                Logger.i("[System]firmware upgrade BackUpdata status=" + cmdResultEntity.getStatus()
                        + " responseACK=" + responseACK + " progress=" + msgProgress);
                if (responseACK == 0 && msgProgress != null) {
                    // The value has the form "frame|packetCount", built by setOtherValues for
                    // 0x23. Only the digits before the pipe are used, and sepIndex > 0 requires at
                    // least one character before it.
                    int sepIndex = msgProgress.indexOf('|');
                    if (sepIndex > 0) {
                        try {
                            int progressFrameNo = Integer.parseInt(msgProgress.substring(0, sepIndex));
                            int calcSector = (upgradeSectorSize > 0 ? upgradeSectorSize : DEFAULT_SECTOR_SIZE);
                            // The upload is rewound only when the frame lies within
                            // 1..packetCount. packetCount stays 0 until the handshake succeeds, so
                            // an early reply changes nothing. Example: frame 5 with sector 128
                            // gives address 512 and length bytes 0x00, 0x80.
                            if (progressFrameNo > 0 && progressFrameNo <= packetCount) {
                                int addressPosition = (progressFrameNo - 1) * calcSector;
                                byte[] addr = DataConvertUtil.intToBytesLittle(addressPosition);
                                byte sizeH = (byte) ((calcSector >> 8) & 0xFF);
                                byte sizeL = (byte) (calcSector & 0xFF);
                                // Written under the lock so the upgrade worker copies frame
                                // number, address and length as one consistent set.
                                synchronized (upgradeLock) {
                                    curUploadFileFrameNo = progressFrameNo;
                                    // Cleared so the rewind is treated as a new request, not as a
                                    // repeat that would trigger an immediate resend.
                                    isCurReceiveFrameEqLast = false;
                                    System.arraycopy(addr, 0, send_address, 0, 4);
                                    send_length[0] = sizeH;
                                    send_length[1] = sizeL;
                                }
                                Logger.i("[System]firmware upgrade BackUpdata progress rollback"
                                        + " -> progressFrameNo=" + progressFrameNo
                                        + " addressPosition=" + addressPosition
                                        + " calcSector=" + calcSector
                                        + " packetCount=" + packetCount);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Progress is reported for every 0x23 reply, including failures, where responseACK
                // is -1.
                if (controlCallBack != null)
                    controlCallBack.onDeviceStatusResult(0x23, msgProgress);
            }
            // 缓存投递口重量
            if (cmdResultEntity.getFunc_code() == 0x2D) {
                // The per-box cache for checkWeightIsNotRepeat. Box codes here are the raw byte
                // plus one, so raw 0 and 1 are stored as entrances 1 and 2.
                synchronized (peripheralLock) {
                    if (cmdResultEntity.getBox_code() == 1) {
                        entrance1LastWeight = cmdResultEntity.getValue();
                    }

                    if (cmdResultEntity.getBox_code() == 2) {
                        entrance2LastWeight = cmdResultEntity.getValue();
                    }
                }
            }

            handlerResultFormPort(cmdResultEntity);
        }
    }

    /**
     * Returns true when at least a second has passed since the last accepted call, and that call
     * also starts a new window. Inside the window, a 0x2D result is suppressed when it equals the
     * cached value for box 1 or 2, and any other box code is always suppressed. Results with other
     * function codes always pass.
     */
    private boolean checkWeightIsNotRepeat(CmdResultEntity cmdResultEntity) {
        if (!isFastDetectData()) {
            // 不是连续重复上报状态, 直接上报
            return true;
        }

        // 重量 && 点位
        synchronized (peripheralLock) {
            if (cmdResultEntity.getFunc_code() == 0x2D) {
                if ((cmdResultEntity.getBox_code() != 1 || entrance1LastWeight.equals(cmdResultEntity.getValue()))
                        && (cmdResultEntity.getBox_code() != 2 || entrance2LastWeight.equals(cmdResultEntity.getValue()))) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Null or empty data is dropped. Longer data is cut into 1024-byte chunks, for example 2500
     * bytes becomes 1024, 1024 and 452. Sending stops between chunks once close sets
     * isInterrupted.
     */
    private void sendDataBySubPackage(byte[] data) {
        if (data == null || data.length == 0) return;
        int totalBytes = data.length;
        if (totalBytes > 1024) {
            int sendBytes = 0;//已发字节数
            int times = 0;//包数
            while (sendBytes < totalBytes && !isInterrupted) {
                times++;
                int byteCount;//每包大小
                byteCount = Math.min(totalBytes - sendBytes, 1024);
                byte[] temp = new byte[byteCount];
                System.arraycopy(data, sendBytes, temp, 0, byteCount);

                if (times % 2 == 0) {
                    LogUtil.i(TAG, "preparing to send message to slave device (1)(" + temp.length + "): " + DataConvertUtil.byte2HexStr(temp, true));
                } else {
                    LogUtil.e(TAG, "preparing to send message to slave device (2)(" + temp.length + "): " + DataConvertUtil.byte2HexStr(temp, true));
                }
                send(temp);
                sendBytes += byteCount;
                LogUtil.i(TAG, "bytes sent to slave device this time (" + sendBytes + ")");
            }
        } else {
            LogUtil.e(TAG, "preparing to send message to slave device (3)(" + data.length + "): " + DataConvertUtil.byte2HexStr(data, true));
            send(data);
        }

    }

    private void disposable(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            Logger.i("[Main Board] cancel subscriber");
        }
    }

    /**
     * The data is logged before the checks. Nothing is written when no port is open, when
     * IotConstants.DEVICE_NORMAL_USE is false, or when the buffer is empty. A write IOException is
     * only logged, so callers never learn the write failed.
     */
    private void send(byte[] mByteCmdBuffer) {
        Logger.i("[ControlBoard send data] " + DataConvertUtil.byte2HexStr(mByteCmdBuffer, true));
        if (mSerialPort == null || !IotConstants.DEVICE_NORMAL_USE || mByteCmdBuffer == null || mByteCmdBuffer.length <= 0) {
            return;
        }

        try {
            OutputStream outputStream = mSerialPort.getOutputStream();
            if (outputStream != null) {
                outputStream.write(mByteCmdBuffer);
                outputStream.flush();
            }
        } catch (IOException e) {
            Logger.e("send serial port data exception", e);
        }
    }

    /**
     * A -55 result is answered with a reply frame built from function code 216 (the byte -40) and
     * the same status, and is not forwarded here, because setOtherValues already reported it. A
     * -54 result gets a 217 reply (the byte -39) and is then forwarded. For 0x71, status 4 or 5
     * clears the matching cached distance.
     */
    private void handlerResultFormPort(CmdResultEntity cmdResultEntity) {
        if (cmdResultEntity.getFunc_code() == -55) {
            send(CmdHelper.getInstance().transToStm32CmdData2((byte) 216, cmdResultEntity.getStatus(), null));
        } else {
            if (cmdResultEntity.getFunc_code() == -54) {
                send(CmdHelper.getInstance().transToStm32CmdData2((byte) 217, cmdResultEntity.getStatus(), null));
            }
            if (cmdResultEntity.getFunc_code() == 0x71) {
                if (cmdResultEntity.getStatus() == 4) {
                    lastADistance = "";
                }
                if (cmdResultEntity.getStatus() == 5) {
                    lastBDistance = "";
                }
            }
            dataCallback(cmdResultEntity);
        }
 }


    // 外设状态直接更新对象（L88格式使用，绕过序列化直接读写属性）
    private PeripheralStatusEntity peripheralStatusEntity = new PeripheralStatusEntity();
    // 状态缓存锁提升为实例对象，便于在回调中直接同步写
    private final Object peripheralLock = new Object();

    /**
     * Cached values start as empty strings, so the equals calls in checkWeightIsNotRepeat never
     * meet null.
     */
    private String entrance1LastWeight = "";
    private String entrance2LastWeight = "";
    private String lastADistance = "";
    private String lastBDistance = "";

    /**
     * 直接从 STM32 原始数据帧更新 peripheralStatusEntity（不经过 Gson 序列化+反序列化）
     * 数据帧至少需要 21 字节：
     *   [9]/[10]   上/下门锁状态 (0=锁定)，同时作为左/右投口状态
     *   [11]/[12]  上/下门状态   (1=未关闭)
     *   [13]/[14]  左/右桶状态   (1=未放置)
     *   [15]-[18]  光电传感器1-4 (1=未触发)
     *   [19]       压缩装置状态 (1=未放置)
     *   [20]       后门状态
     */
    private void handlerOtherSysStatusDirect(byte[] bytes) {
        // The highest index read is 20, so any frame shorter than 21 bytes is rejected before any
        // field is touched.
        if (bytes == null || bytes.length <= 20) {
            Logger.e("[System] STM32 raw data exception: array empty or length insufficient (needs at least 21 elements)");
            return;
        }
        try {
            synchronized (peripheralLock) {
                peripheralStatusEntity.setUpperDoorLocked(bytes[9] == 0);
                peripheralStatusEntity.setLowerDoorLocked(bytes[10] == 0);
                peripheralStatusEntity.setUpperDoorClosed(bytes[11] != 1);
                peripheralStatusEntity.setLowerDoorClosed(bytes[12] != 1);
                peripheralStatusEntity.setLeftBinPlaced(bytes[13] != 1);
                peripheralStatusEntity.setRightBinPlaced(bytes[14] != 1);
                peripheralStatusEntity.setCompactorPlaced(bytes[19] != 1);
                peripheralStatusEntity.setBackDoorStatus(bytes[20] != 1);
                peripheralStatusEntity.markLightSensorActivated(1, bytes[15] != 1);
                peripheralStatusEntity.markLightSensorActivated(2, bytes[16] != 1);
                peripheralStatusEntity.markLightSensorActivated(3, bytes[17] != 1);
                peripheralStatusEntity.markLightSensorActivated(4, bytes[18] != 1);
                peripheralStatusEntity.setLeftHoleStatus(bytes[9]);
                peripheralStatusEntity.setRightHoleStatus(bytes[10]);
                // The weight and distance flags come from RvmHelper, which the 0x56/0x57 parsing
                // sets to true once a reading arrives.
                peripheralStatusEntity.setDistanceLeftStatus(RvmHelper.getInstance().isDistanceLeftStatus());
                peripheralStatusEntity.setDistanceRightStatus(RvmHelper.getInstance().isDistanceRightStatus());
                peripheralStatusEntity.setWeightStatus(RvmHelper.getInstance().isWeightStatus());
                // The entity is handed over while the lock is still held, after every field has
                // been set.
                CmdHelper.getInstance().setPeripheralStatusEntity(peripheralStatusEntity);
            }
            Logger.i("[System] L88 related sensor status (direct update): " + peripheralStatusEntity);
        } catch (Exception e) {
            Logger.e("[System] direct sensor status update failed: " + e.getMessage(), e);
        }
    }

    /**
     * Serializes the result to JSON, keeps the text in lastHandlerMsg and delivers it through
     * onResult; with no callback registered, the result is dropped.
     */
    private void dataCallback(CmdResultEntity cmdResultEntity) {
        if (controlCallBack != null) {
            lastHandlerMsg = gson.toJson(cmdResultEntity);
            controlCallBack.onResult(lastHandlerMsg);
        }

    }

    /**
     * Returns false and restarts the window when 1000 ms or more have passed; otherwise it returns
     * true and leaves the window alone. Calls at t, t+400 and t+1000 give false, true, false.
     */
    public boolean isFastDetectData() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime >= 1000) {
            lastClickTime = currentTime;
            return false;
        } else {
            return true;
        }
    }

    // ====================================================================================
    // ============================ STM32 OTA 升级实现 ====================================
    // ====================================================================================

    /**
     * 响应通知 升级失败
     */
    private void notifyUpgradeFailed(int funcCode) {
        // Reports a failure as a result with status -1 whose func_code carries the numeric code
        // passed in.
        CmdResultEntity resultEntity = new CmdResultEntity();
        resultEntity.setStatus(-1);
        resultEntity.setFunc_code(funcCode);
        dataCallback(resultEntity);
    }

    /**
     * 升级-按 128 字节分包传输升级文件，发送的帧号由控制板的响应决定
     *
     * @param path 升级文件全路径名称
     */
    public void updateFirmwareByFile(String path) {
        // The file is checked before upgradeLock is taken, so a missing or unreadable file is
        // reported even while another upgrade is running.
        File f = new File(path);
        if (!f.exists() || !f.canRead()) {
            Logger.e("[System]firmware upgrade-exception: file does not exist or is not readable");
            notifyUpgradeFailed(2023092701);
            return;
        }
        // Only one upgrade may run at a time. Every shared field is reset here so that values left
        // by an earlier run cannot steer the new one before the handshake.
        synchronized (upgradeLock) {
            if (upgradeInProgress) {
                Logger.e("[System]firmware upgrade-a task is already in progress, refusing duplicate start");
                notifyUpgradeFailed(2023092701);
                return;
            }
            upgradeInProgress = true;
            responseACK = -1;
            upgradeSectorSize = DEFAULT_SECTOR_SIZE;
            packetCount = 0;
            curUploadFileFrameNo = 0;
            lastUploadFileFrameNo = 0;
            isCurReceiveFrameEqLast = false;
            Arrays.fill(send_address, (byte) 0);
            Arrays.fill(send_length, (byte) 0);
        }
        // The transfer runs on a worker thread. Its finally block clears upgradeInProgress on
        // every exit, including the early returns and exceptions.
        ThreadSingerManager.executeSingle(() -> {
            try {
                long fileSize = f.length();
                // The range is checked before the cast to int, so a file larger than
                // Integer.MAX_VALUE cannot wrap to a negative length.
                if (fileSize <= 0 || fileSize > Integer.MAX_VALUE) {
                    Logger.e("[System]firmware upgrade-exception: invalid file length: " + fileSize);
                    notifyUpgradeFailed(2023092701);
                    return;
                }
                int originalFileLength = (int) fileSize;
                // Files under 5120 bytes are rejected before any reading or sending.
                if (originalFileLength < 5120) {
                    Logger.e("[System]firmware upgrade-file smaller than 5120, upgrade conditions not met");
                    notifyUpgradeFailed(2023092701);
                    return;
                }
                // 不足128字节部分使用0补齐到最后一个扇区满，文件原本大小为originalFileLength
                int finalLength = originalFileLength % DEFAULT_SECTOR_SIZE == 0
                        ? originalFileLength
                        : originalFileLength + (DEFAULT_SECTOR_SIZE - originalFileLength % DEFAULT_SECTOR_SIZE);
                Logger.d("[System]firmware upgrade-file original length: " + originalFileLength
                        + ", final length after zero-padding: " + finalLength);
                // The zero padding comes from the new array itself. Example: 5200 bytes gives 5200
                // % 128 = 80, so 48 zeros bring it to 5248 bytes, which is 41 sectors.
                byte[] buffer = new byte[finalLength];
                try (FileInputStream fis = new FileInputStream(f)) {
                    int totalRead = 0;
                    int bytesRead;
                    // A single read may return fewer bytes than requested, so the loop continues
                    // until the original length is read or the stream ends.
                    while (totalRead < originalFileLength
                            && (bytesRead = fis.read(buffer, totalRead, originalFileLength - totalRead)) != -1) {
                        totalRead += bytesRead;
                    }
                    if (totalRead != originalFileLength) {
                        Logger.e("[System]firmware upgrade-read incomplete, expected=" + originalFileLength
                                + " actual=" + totalRead);
                        notifyUpgradeFailed(2023092701);
                        return;
                    }
                }

                // 计算文件CRC16（用于0x23）
                int crcCode = Crc16Utils.getCrcCode(buffer, 0, 0);
                // The CRC is stored low byte first in the start payload.
                byte[] crcCodeArr2Big = new byte[]{(byte) (crcCode & 0xFF), (byte) ((crcCode >> 8) & 0xFF)};

                // 开始升级指令：最多重试 180 次，每轮间隔 300ms
                boolean appendSuccess = false;
                // Each attempt sends function code 0x23 with status 7 and a payload of the padded
                // length followed by the two CRC bytes. It then waits 300 ms for the receive side
                // to set responseACK to 0, for up to 180 attempts.
                for (int startIssuedCount = 1; startIssuedCount <= MAX_ERRORS; startIssuedCount++) {
                    byte[] startUpgradeTemp = DataConvertUtil.intToBytesLittle(finalLength);
                    byte[] bytesToSend = new byte[startUpgradeTemp.length + 2];
                    System.arraycopy(startUpgradeTemp, 0, bytesToSend, 0, startUpgradeTemp.length);
                    System.arraycopy(crcCodeArr2Big, 0, bytesToSend, startUpgradeTemp.length, crcCodeArr2Big.length);
                    byte[] send = CmdHelper.getInstance().transToStm32CmdData2((byte) 0x23, 7, bytesToSend);
                    Logger.i("[System]firmware upgrade-send start command no."
                            + startIssuedCount + "/" + MAX_ERRORS + " finalLength=" + finalLength);
                    // This sends directly and never enters pendingCommands; the handshake does its
                    // own retrying.
                    sendCmdToPort(send);
                    SystemClock.sleep(300);

                    synchronized (upgradeLock) {
                        // continue inside the synchronized block releases the lock before the next
                        // attempt.
                        if (responseACK != 0) {
                            continue;
                        }
                        // packetCount is set only after the ACK, for example 5248 / 128 = 41. It
                        // also bounds the frame numbers that sendDataToAndroid will rewind to.
                        packetCount = finalLength / DEFAULT_SECTOR_SIZE;
                        upgradeSectorSize = DEFAULT_SECTOR_SIZE;
                        responseACK = -1;
                        // A request that arrived during the handshake becomes the baseline, so
                        // only a later change in the requested frame counts as the board moving
                        // forward.
                        lastUploadFileFrameNo = curUploadFileFrameNo;
                        Logger.i("[System]firmware upgrade-start command ACK success packetCount="
                                + packetCount
                                + " lastUploadFileFrameNo=" + lastUploadFileFrameNo);
                    }
                    appendSuccess = true;
                    break;
                }

                if (!appendSuccess) {
                    Logger.e("[System]firmware upgrade-start command handshake failed"
                            + " responseACK=" + responseACK
                            + " curUploadFileFrameNo=" + curUploadFileFrameNo);
                    notifyUpgradeFailed(2023092701);
                    sendCmdToPort(new byte[]{});
                    return;
                }

                int maxPackets = packetCount;
                Logger.i("[System]firmware upgrade-start sending, total packets=" + maxPackets
                        + ", packet length=" + DEFAULT_SECTOR_SIZE);

                // The loop header has no increment: i is reassigned from the board's request each
                // round, so the board can repeat or skip frames. The loop ends once the requested
                // frame exceeds maxPackets.
                for (int i = 1; i <= maxPackets; ) {
                    Logger.i("[System]firmware upgrade-preparing to send frame(next)=" + i
                            + " curUploadFileFrameNo=" + curUploadFileFrameNo
                            + " lastUploadFileFrameNo=" + lastUploadFileFrameNo
                            + " isCurReceiveFrameEqLast=" + isCurReceiveFrameEqLast
                            + " upgradeSectorSize=" + upgradeSectorSize);

                    // 使用局部副本，在锁内拷贝，避免并发读到半更新的 send_address
                    int retransmitFrame = i; // 默认重传 i
                    byte[] addressPositionData = new byte[4];
                    byte[] send_lengthTemp = new byte[2];

                    synchronized (upgradeLock) {
                        // 预判重传帧号必须在锁内与参数拷贝保持原子性同步
                        if (curUploadFileFrameNo > 0) {
                            retransmitFrame = curUploadFileFrameNo;
                            i = curUploadFileFrameNo; //按控制板请求的帧号发送
                        }
                        // The address and length are sent exactly as the board supplied them,
                        // while the data offset below is always derived from the frame number
                        // times 128.
                        System.arraycopy(send_address, 0, addressPositionData, 0, 4);
                        System.arraycopy(send_length, 0, send_lengthTemp, 0, 2);
                    }
                    // A frame outside 1..maxPackets aborts the upgrade and reports failure.
                    if (retransmitFrame <= 0 || retransmitFrame > maxPackets) {
                        Logger.e("[System]firmware upgrade-received invalid packet request frame=" + retransmitFrame
                                + " total=" + maxPackets);
                        notifyUpgradeFailed(2023092702);
                        sendCmdToPort(new byte[]{});
                        return;
                    }

                    byte[] tempBytes = new byte[DEFAULT_SECTOR_SIZE];
                    // Frame numbers start at 1: frame 3 copies buffer bytes 256 to 383.
                    int srcOffset = (retransmitFrame - 1) * DEFAULT_SECTOR_SIZE;
                    System.arraycopy(buffer, srcOffset, tempBytes, 0, DEFAULT_SECTOR_SIZE);

                    // Packet layout is 4 address bytes, 2 length bytes and 128 data bytes, 134 in
                    // total, framed with function code 0x24 and status 8.
                    int arrLen = 4 + 2 + tempBytes.length;
                    byte[] bytesToSend = new byte[arrLen];
                    System.arraycopy(addressPositionData, 0, bytesToSend, 0, 4);
                    System.arraycopy(send_lengthTemp, 0, bytesToSend, 4, 2);
                    System.arraycopy(tempBytes, 0, bytesToSend, 6, tempBytes.length);
                    Logger.i("[System]firmware upgrade-send data packet frame=" + retransmitFrame
                            + "/" + maxPackets);
                    // Progress such as "3/41" is reported through onDeviceStatusResult before the
                    // packet is written.
                    byte[] send = CmdHelper.getInstance().transToStm32CmdData2((byte) 0x24, 8, bytesToSend);

                    // 回调传输进度
                    if (controlCallBack != null)
                        controlCallBack.onDeviceStatusResult(0x23, retransmitFrame + "/" + maxPackets);
                    sendCmdToPort(send);

                    // Polls every 100 ms, up to 180 times, for the receive side to report a
                    // different requested frame. A repeated request for the same frame sets
                    // isCurReceiveFrameEqLast and causes an immediate resend of this packet.
                    boolean advanced = false;
                    int requestedFrame = retransmitFrame;
                    for (int retry = 0; retry < MAX_ERRORS; retry++) {
                        SystemClock.sleep(100);
                        boolean doResend;
                        int reqFrame;
                        boolean newSignal;
                        synchronized (upgradeLock) {
                            // The flag is read and cleared in the same locked block, so a repeat
                            // request that arrives between reading and clearing is not lost.
                            doResend = isCurReceiveFrameEqLast;
                            reqFrame = curUploadFileFrameNo;
                            newSignal = (reqFrame != lastUploadFileFrameNo);
                            if (doResend) {
                                isCurReceiveFrameEqLast = false;
                            }
                            // The baseline moves to the new request, so the next wait needs yet
                            // another change before it counts as progress.
                            if (newSignal) {
                                lastUploadFileFrameNo = reqFrame;
                            }
                        }
                        if (newSignal) {
                            advanced = true;
                            requestedFrame = reqFrame;
                            Logger.i("[System]firmware upgrade-received advance signal: frame requested="
                                    + reqFrame
                                    + " (original lastUploadFileFrameNo updated to " + reqFrame + ")");
                            break;
                        }
                        if (doResend) {
                            Logger.w("[System]firmware upgrade-resend data packet frame=" + retransmitFrame
                                    + " retry=" + retry
                                    + " requestedFrameNo=" + reqFrame
                                    + " isCurReceiveFrameEqLast=" + isCurReceiveFrameEqLast);
                            sendCmdToPort(send);
                        } else if (retry == 0 || retry % 20 == 0) {
                            Logger.w("[System]firmware upgrade-waiting for device 0x25 advance frame="
                                    + retransmitFrame
                                    + " retry=" + retry
                                    + " curUploadFileFrameNo=" + curUploadFileFrameNo
                                    + " lastUploadFileFrameNo=" + lastUploadFileFrameNo
                                    + " responseACK=" + responseACK);
                        }
                    }
                    // No new request within about 18 s aborts the upgrade and reports failure.
                    if (!advanced) {
                        Logger.e("[System]firmware upgrade-data packet send failed frame="
                                + retransmitFrame
                                + " curUploadFileFrameNo=" + curUploadFileFrameNo
                                + " lastUploadFileFrameNo=" + lastUploadFileFrameNo
                                + " isCurReceiveFrameEqLast=" + isCurReceiveFrameEqLast);
                        notifyUpgradeFailed(2023092702);
                        sendCmdToPort(new byte[]{});
                        return;
                    }
                    // 下一帧为控制板请求的帧号，超过总帧数即发送完成
                    i = requestedFrame;
                }

                // Completion is reported as status 0 with a fixed numeric func_code.
                Logger.i("[System]firmware upgrade-upgrade file send complete");
                CmdResultEntity cmdResultEntity = new CmdResultEntity();
                cmdResultEntity.setStatus(0);
                cmdResultEntity.setFunc_code(2026032314);
                dataCallback(cmdResultEntity);
            } catch (Exception e) {
                Logger.e("[System]firmware upgrade-exception: " + e.getMessage(), e);
                // Any unexpected exception is reported as a failure; upgradeInProgress is still
                // cleared in the finally block.
                notifyUpgradeFailed(2023092702);
            } finally {
                synchronized (upgradeLock) {
                    upgradeInProgress = false;
                }
            }
        });
    }

    /**
     * 解析控制板回传数据
     */
    public List<CmdResultEntity> transToAndroidReadableData(Context context, byte[] bytes) {
        // Everything is logged except 0x56 frames of type 3. The whole frame is tried first; only
        // when its CRC fails is it split at AA 55 markers, and each piece is checked again.
        if (bytes.length <= 9 || bytes[4] != (byte) 0x56 || bytes[9] != 3) {
            // 实时重量上报较频繁，不打印
            Logger.e("[System]received content: " + DataConvertUtil.byte2HexStr(bytes, true));
        }
        List<CmdResultEntity> cmdResultEntityList = new ArrayList<>();
        if (bytes == null || bytes.length == 0) return cmdResultEntityList;

        // 单帧处理
        CmdResultEntity singleResult = processSinglePacket(context, bytes);
        if (singleResult != null) {
            cmdResultEntityList.add(singleResult);
            return cmdResultEntityList;
        }

        // 粘包拆分
        List<byte[]> packets = splitStickyPacket(bytes);
        if (packets.isEmpty()) {
            Logger.e("[System]no valid packet after sticky-packet splitting, discard raw data" + DataConvertUtil.byte2HexStr(bytes, true));
            return cmdResultEntityList;
        }

        // 遍历处理每包指令
        for (byte[] packet : packets) {
            CmdResultEntity result = processSinglePacket(context, packet);
            if (result != null) {
                cmdResultEntityList.add(result);
            }
        }
        return cmdResultEntityList;
    }

    /**
     * 1. 校验指令CRC
     * 2. 补全结果数据（功能码/状态/原始报文/值/箱口号等）
     * bytes 是拆分后的单包完整指令
     */
    private CmdResultEntity processSinglePacket(Context context, byte[] bytes) {
        // Layout assumed here: bytes 2 and 3 hold the CRC, low byte first; byte 4 is the function
        // code; byte 5 is the status.
        int crcCode = Crc16Utils.getCrcCode(bytes, 4, 0); // crc校验从功能码开始
        if (bytes[2] == (byte) (crcCode & 0xff) && bytes[3] == (byte) ((crcCode & 0xFF00) >> 8)) {
            CmdResultEntity cmdResultEntity = new CmdResultEntity();
            cmdResultEntity.setStatus(bytes[5]);
            cmdResultEntity.setRaw_data(DataConvertUtil.byte2HexStr(bytes,true));
            if (bytes[4] == 0x58) { // 0x58 上报按 110 处理
                cmdResultEntity.setFunc_code(110);
            } else {
                cmdResultEntity.setFunc_code(bytes[4]);
            }
            // setOtherValues may still overwrite func_code, status and box code set above.
            setOtherValues(context, bytes, cmdResultEntity);
            return cmdResultEntity;
        } else {
            Logger.e("[System]CRC checksum failed, discard packet: " + DataConvertUtil.byte2HexStr(bytes, true));
            return null;
        }
    }


    /**
     * 根据功能码解析对应的值（处理已拆分的单包bytes）
     * status,func_code,箱号,value
     */
    private void setOtherValues(Context context, byte[] bytes, CmdResultEntity cmdResultEntity) {
        // Any reply with a matching function code ends resending for that code, whatever its
        // content or status.
        if (pendingCommands.containsKey(bytes[4])) {
            pendingCommands.remove(bytes[4]);
        }

        // The switch is on the signed byte, so -55 is 0xC9, -54 is 0xCA and -47 is 0xD1.
        switch (bytes[4]) {
            case -55:
                // The frame built on this line is not written here; the 216 reply is sent later by
                // handlerResultFormPort.
                CmdHelper.getInstance().transToStm32CmdData2((byte) 216, cmdResultEntity.getStatus(), null);
                handlerOtherSysStatusDirect(bytes);
                cmdResultEntity.setValue("");
                cmdResultEntity.setFunc_code(-55);
                // Reported here, and handlerResultFormPort's -55 branch does not call dataCallback
                // again, so the callback sees this result once.
                dataCallback(cmdResultEntity);
                break;
            // 固件升级开始指令响应
            case 0x23:
                synchronized (upgradeLock) {
                    responseACK = (cmdResultEntity.getStatus() == 1) ? -1 : 0;
                }
                // The value is the two-byte field plus one, then a pipe and packetCount, for
                // example "5|41". sendDataToAndroid parses it to rewind the upload.
                cmdResultEntity.setValue((DataConvertUtil.bytesToInt(bytes[6], bytes[7]) + 1) + "|" + packetCount);
                break;
            // 控制板请求数据包
            case 0x24:
                // Only a 14-byte frame updates the upgrade state: bytes 8 to 11 hold the address
                // and bytes 12 to 13 the length.
                if (bytes.length == 14) {
                    cmdResultEntity.setStatus(1);
                    synchronized (upgradeLock) {
                        System.arraycopy(bytes, 8, send_address, 0, 4);
                        System.arraycopy(bytes, 12, send_length, 0, 2);
                        int reportedSector = DataConvertUtil.bytesToInt(send_length[1], send_length[0]);
                        // A reported size of zero or below keeps the previous sector size.
                        if (reportedSector > 0) {
                            upgradeSectorSize = reportedSector;
                        }
                        // 计算请求的文件帧号 = 地址 / 扇区大小(帧号从1开始)
                        int addressPosition = DataConvertUtil.bytesToIntLittle(bytes, 8);
                        int calcSector = (upgradeSectorSize > 0 ? upgradeSectorSize : DEFAULT_SECTOR_SIZE);
                        // Frames start at 1: address 0 with sector 128 gives frame 1, and address
                        // 256 gives frame 3.
                        curUploadFileFrameNo = (addressPosition / calcSector) + 1;

                        Logger.i("[System]firmware upgrade 0x25 request: addressPosition=" + addressPosition
                                + " calcSector=" + calcSector
                                + " requestedSector=" + reportedSector
                                + " upgradeSectorSize=" + upgradeSectorSize
                                + " curUploadFileFrameNo=" + curUploadFileFrameNo
                                + " lastUploadFileFrameNo=" + lastUploadFileFrameNo
                                + " packetCount=" + packetCount);

                        // A request for the frame already recorded as the baseline means the board
                        // asked again, so the worker is told to resend.
                        if (curUploadFileFrameNo == lastUploadFileFrameNo) {
                            isCurReceiveFrameEqLast = true;
                        }
                    }
                    // 用 | 分隔格式，帧号从1开始
                    cmdResultEntity.setValue(curUploadFileFrameNo + "|" + packetCount);
                }

                break;
            // 升级结束
            case 0x25:
                Logger.i("[System]firmware upgrade-upgrade end endFlag=" + bytes[8]
                        + " raw=" + DataConvertUtil.byte2HexStr(bytes, true));
                // End flag 1 reports success and raises curUploadFileFrameNo by one. After the
                // last packet this makes the requested frame maxPackets + 1, which the worker sees
                // as a new signal, ending its loop.
                if (bytes[8] == 1) {
                    if (controlCallBack != null)
                        controlCallBack.onDeviceStatusResult(111115, "\u56fa\u4ef6\u5347\u7ea7\u6210\u529f");
                    curUploadFileFrameNo++;
                    cmdResultEntity.setValue("");
                }
                // End flag 2 sets the value "ERROR"; any other flag leaves the value unset.
                if (bytes[8] == 2) {
                    cmdResultEntity.setValue("ERROR");
                }
                break;
            case 0x76:
                // The text runs from byte 8 to the end of the frame, is decoded with the platform
                // default charset and is trimmed.
                if (bytes.length < 9) {
                    return;
                }
                //分割value的值
                byte[] valueBytes = new byte[bytes.length - 8];
                System.arraycopy(bytes, 8, valueBytes, 0, bytes.length - 8);
                cmdResultEntity.setValue(new String(valueBytes).trim());
                break;

            // 门状态
            case 0x79:
                // The box code is the raw byte plus one, so raw 0 becomes box 1.
                cmdResultEntity.setBox_code(bytes[8] + 1);
                cmdResultEntity.setStatus(bytes[9]);
                cmdResultEntity.setValue(bytes[10] + "");
                cmdResultEntity.setDesc("door status");
                break;

            case 0x71:
                cmdResultEntity.setBox_code(bytes[8]);
                // Raw state 1 becomes status 12; anything else becomes 13.
                cmdResultEntity.setStatus(bytes[9] == 1 ? 12 : 13);
                cmdResultEntity.setPassage_num(1);
                CmdHelper.getInstance().openAndCloseScannerPower(context, cmdResultEntity);
                break;

            case 0x74:
                // Frames shorter than 15 bytes are dropped with no callback.
                if (bytes.length < 15) {
                    Logger.e("[System] CMD_Photoelectricity_State data exception, length less than 15 bytes");
                    return;
                }
                // 直接更新peripheralStatusEntity，避免Gson序列化延迟导致状态滞后
                CmdHelper.peripheralStatusEntity.markLightSensorActivated(1, bytes[8] == 1);
                CmdHelper.peripheralStatusEntity.markLightSensorActivated(2, bytes[9] == 1);
                CmdHelper.peripheralStatusEntity.markLightSensorActivated(3, bytes[10] == 1);
                CmdHelper.peripheralStatusEntity.markLightSensorActivated(4, bytes[11] == 1);
                byte[] last4 = ByteToHexUtils.extractLast4Bytes(bytes);
                int status = ByteToHexUtils.extractLastBytes(bytes);
                // Masking turns the signed byte into 0..255, so -1 becomes 255.
                status = status & 0xFF;
                long timeStamp = ByteToHexUtils.bytesToTimestamp(last4, ByteOrder.BIG_ENDIAN); // 解析大端序4字节时间戳
                CmdHelper.peripheralStatusEntity.setTimestamp(timeStamp);
                CmdHelper.peripheralStatusEntity.setNumber(status);
                cmdResultEntity.setValue("");
                // Relabelled as -55, so handlerResultFormPort also sends the 216 reply for this
                // frame.
                cmdResultEntity.setFunc_code(-55);
                Logger.i(status + "[System] L88 timestamp data: " + timeStamp + " related sensor status (direct update): " + CmdHelper.peripheralStatusEntity);
                CmdHelper.getInstance().firePeripheralUpdated();
                dataCallback(cmdResultEntity);
                break;
            case 0x5C:
                cmdResultEntity.setValue(DataConvertUtil.parseTemperature(bytes) + "|" + DataConvertUtil.parseHumidity(bytes));
                break;
            case 0x57: {
                String[] hexArray = ByteToHexUtils.byteArrayToHexArray(bytes);
                // Only a frame longer than 17 bytes whose byte 10 is 0x80 is a distance-status
                // report, taken as the hex text of byte 16 with func_code 111. Any other 0x57
                // frame falls through to the weight and distance parsing below.
                if (hexArray != null && hexArray.length > 17 && Objects.equals(hexArray[10], "80")) {
                    cmdResultEntity.setBox_code(bytes[8]);
                    cmdResultEntity.setValue(hexArray[16]);
                    cmdResultEntity.setDesc("distanceStatus");
                    cmdResultEntity.setFunc_code(111);
                    break;
                }
            }
            // 其余情况与 0x56 一起解析重量或距离
            case 0x56:
                try {
                    if (bytes.length < 9) {
                        break;
                    }
                    cmdResultEntity.setBox_code(bytes[8]);
                    int weightOrDistance;
                    // For 0x56, weight types 3, 5 and -95 (0xA1) replace func_code with the type;
                    // any other type keeps 0x56 and is parsed as net weight. Type 5 always reports
                    // 0.
                    if (bytes[4] == 0x56) {
                        if (bytes.length >= 10) {
                            byte weightType = bytes[9];
                            if (weightType == 3) {
                                weightOrDistance = DataConvertUtil.parseNowWeight(bytes);
                                cmdResultEntity.setFunc_code(weightType);
                            } else if (weightType == 5) {
                                cmdResultEntity.setFunc_code(weightType);
                                weightOrDistance = 0;
                            } else if (weightType == -95) {
                                weightOrDistance = DataConvertUtil.parsePeelWeight(bytes);
                                cmdResultEntity.setFunc_code(weightType);
                            } else {
                                weightOrDistance = DataConvertUtil.parseNetWeight(bytes);
                            }
                        } else {
                            weightOrDistance = DataConvertUtil.parseNetWeight(bytes);
                        }
                        cmdResultEntity.setDesc("weight");
                        RvmHelper.getInstance().setWeightStatus(true);
                        peripheralStatusEntity.setWeightStatus(true);
                        // Raw box 0 updates current1Weight, and any other box updates
                        // current2Weight.
                        if (bytes[8]==0){
                            CmdHelper.current1Weight = weightOrDistance;
                        }else {
                            CmdHelper.current2Weight = weightOrDistance;
                        }
                    } else {
                        // The distance path needs 19 bytes and reads its value starting at byte
                        // 15. Box 1 counts as left, and any other box as right.
                        if (bytes.length < 19) {
                            break;
                        }
                        weightOrDistance = DataConvertUtil.bytesToIntBig2(bytes, 15);
                        cmdResultEntity.setBox_code(bytes[8]);
                        if (cmdResultEntity.getBox_code() == 1) {
                            RvmHelper.getInstance().setDistanceLeftStatus(true);
                            peripheralStatusEntity.setDistanceLeftStatus(true);
                            CmdHelper.current1Distance = weightOrDistance;
                        } else {
                            RvmHelper.getInstance().setDistanceRightStatus(true);
                            peripheralStatusEntity.setDistanceRightStatus(true);
                            CmdHelper.current2Distance = weightOrDistance;
                        }
                        cmdResultEntity.setDesc("distance");
                    }
                    // If a parse call throws before this line, the exception is logged and the
                    // value stays unset, but the result is still reported.
                    cmdResultEntity.setValue("" + weightOrDistance);
                } catch (Exception e) {
                    Logger.e(gson.toJson(e));
                }
                break;
            case 0x58:
            case 0x59:
                // For 0x58 and 0x59 the box code is the function code byte itself, and the value
                // is byte 6.
                cmdResultEntity.setBox_code(bytes[4]);
                cmdResultEntity.setValue("" + bytes[6]);
                break;
            case -47:
                if (bytes.length < 11) {
                    return;
                }
                // When byte 10 is 0x09, the number read from byte 12 is left-padded with zeros to
                // ten digits, for example 12345 becomes "0000012345". Otherwise the number read
                // from byte 13 is used unpadded.
                if (bytes[10] == 0x09) {
                    String barcode = "" + DataConvertUtil.bytesToIntBig(bytes, 12);
                    String retainZero = "";
                    // 补0到10位
                    if (barcode.length() < 10) {
                        for (int j = 0; j < 10 - barcode.length(); j++) {
                            retainZero += "0";
                        }
                    }
                    cmdResultEntity.setValue(retainZero + barcode);
                } else {
                    cmdResultEntity.setValue(DataConvertUtil.bytesToIntBig(bytes, 13) + "");
                }
                cmdResultEntity.setBox_code(bytes[8] + 1);
                break;
            case -54:
                // Two little-endian integers, read at bytes 10 and 14, joined with a pipe.
                cmdResultEntity.setValue(DataConvertUtil.bytesToIntLittle(bytes, 10) + "|" + DataConvertUtil.bytesToIntLittle(bytes, 14));
                break;
            case 0x2D:
                cmdResultEntity.setBox_code(bytes[8] + 1);
                // The difference of the integers at bytes 13 and 9: for example 1500 and 1200 give
                // "300".
                cmdResultEntity.setValue((DataConvertUtil.bytesToIntLittle(bytes, 13) - DataConvertUtil.bytesToIntLittle(bytes, 9)) + "");
                break;
            case 0x21:
                // The IP text parsed from byte 8 and the hex text parsed from byte 12, joined with
                // a pipe.
                cmdResultEntity.setValue(CmdHelper.parseIpAddress(bytes, 8)
                        + "|" + CmdHelper.parseHexString(bytes, 12, 12));
                break;
        }
    }

    /**
     * 启动控制板命令的超时检查
     */
    private void startTimeoutChecker() {
        // At most one checker per open port; close shuts it down and nulls it so the next open
        // starts a fresh one.
        if (timeoutExecutor != null && !timeoutExecutor.isShutdown()) {
            return;
        }
        // 每300ms检查一次超时命令
        timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
        // Fixed delay means runs never overlap, and the first run starts immediately.
        timeoutExecutor.scheduleWithFixedDelay(this::checkTimeoutCommands, 0, 300, TimeUnit.MILLISECONDS);
    }

    /**
     * 控制板-超时指令的重传机制
     */
    private void checkTimeoutCommands() {
        // Waits 100 ms before each entry, so a pass takes longer as more commands are pending.
        // Timed-out commands that may retry are resent with a fresh send time. The rest are
        // collected and removed after iteration; the receive thread may remove entries at the same
        // time, which ConcurrentHashMap iteration tolerates.
        if (pendingCommands.isEmpty()) {
            return;
        }
        List<Byte> funcCodesToRemove = new ArrayList<>();
        for (Map.Entry<Byte, PendingCommand> entry : pendingCommands.entrySet()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is set again, as shutdownNow from close interrupts this
                // thread, and the next sleep then throws at once.
                Thread.currentThread().interrupt();
            }
            Byte funcCode = entry.getKey();
            PendingCommand command = entry.getValue();
            if (command.isTimeout()) {
                if (command.canRetry()) {
                    command.retryCount++;
                    command.sendTime = System.currentTimeMillis();
                    Logger.i("command funcCode=" + funcCode + " timeout, starting resend no." + command.retryCount);
                    // The resend goes through sendCmdToPort(byte[]), so the entry is not added
                    // again; it stays tracked until a reply arrives or retries run out.
                    sendCmdToPort(command.data);
                } else {
                    Logger.e("command funcCode=" + funcCode + " exceeded max resend count, send failed");
                    funcCodesToRemove.add(funcCode);
                }
            }
        }
        // 清理超过最大重发次数的命令
        for (Byte funcCode : funcCodesToRemove) {
            pendingCommands.remove(funcCode);
            Logger.i("removed timed-out command: funcCode=" + funcCode);
        }
    }

    //==========================自定义类=================================

    private class SaleReceiveThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Unparsed bytes always sit at the start of fullBuffer between passes, and
            // bufferLength counts them.
            byte[] fullBuffer = new byte[256];
            int bufferLength = 0;  // 当前缓冲区实际长度

            InputStream inputStream = null;//输入
            OutputStream outputStream = null;//输出
            try {
                if (mSerialPort != null) {
                    inputStream = mSerialPort.getInputStream();
                    outputStream = mSerialPort.getOutputStream();
                    // 接收-设备底层发送的原始控制字节数据
                    // close() interrupts this thread, which ends it also when a reopen has cleared the flag.
                    while (!isInterrupted && !isInterrupted() && mSerialPort != null && inputStream != null) {
                        byte[] validFullData = null;
                        synchronized (this) {
                            try {
                                //输入流读入命令
                                int maxReadBytes = 256 - bufferLength;

                                int read = inputStream.read(fullBuffer, bufferLength, maxReadBytes);
                                if (read > 0) {
                                    bufferLength += read;
                                    Log.d(TAG, "received raw data length: " + read);
                                }
                            } catch (Exception e) {
                                // 读取错误不丢弃已有数据，下个循环继续尝试读取
                            }

                            // 循环拆分完整指令
                            int readIndex = 0;
                            // A frame needs two marker bytes where the first is the bitwise
                            // complement of the second, for example AA followed by 55. On a
                            // mismatch, one byte is dropped and the scan continues.
                            while (bufferLength >= 8) { // 循环拆包：满足条件继续处理粘包
                                // 检查头：第二个字节为第一个字节取反
                                if (fullBuffer[readIndex] != (byte) ~fullBuffer[readIndex + 1]) {
                                    bufferLength -= 1;
                                    readIndex += 1;//向后偏一个字节
                                    continue;
                                }
                                // The length field read at offset 5 counts only the body, so 8
                                // header bytes are added. A result outside 1..256 discards the
                                // whole buffer.
                                int dataLen = CmdHelper.getInstance().parseLen(fullBuffer, readIndex + 5);
                                dataLen += 8;

                                if (dataLen > 256 || dataLen <= 0) {
                                    Logger.e("[System]invalid packet length: " + dataLen + ", discard invalid data");
                                    bufferLength = 0;
                                    break;
                                }

                                // When IotConstants.DEVICE_NORMAL_USE is false, the thread ends
                                // here. The finally block closes the streams but does not reopen,
                                // because mSerialPort is still set.
                                if (!IotConstants.DEVICE_NORMAL_USE) {
                                    return;
                                }
                                // 核实数据长度, 主板存在发错长度的场景, 以下一个 AA55 开头的位置截断
                                if (bufferLength < dataLen) {
                                    boolean isRecovery = false;
                                    // When the declared length exceeds the bytes held, the frame
                                    // is cut at the next AA 55 found at least 8 bytes in. For
                                    // example, a declared 40 with AA 55 at offset 20 dispatches 20
                                    // bytes. With no such marker, the bytes wait for the next
                                    // read.
                                    for (int i = readIndex + 8, length = readIndex + bufferLength - 2; i <= length; i++) {
                                        if ((fullBuffer[i] == (byte) 0xAA) && (fullBuffer[i + 1] == (byte) 0x55)) {
                                            isRecovery = true;
                                            dataLen = i - readIndex;
                                            Logger.w("[System]detected inflated dataLen, found AA55 at offset "
                                                    + i + ", truncated to " + dataLen + " bytes");
                                            break;
                                        }
                                    }
                                    if (isRecovery) {
                                        validFullData = new byte[dataLen];
                                        System.arraycopy(fullBuffer, readIndex, validFullData, 0, dataLen);
                                        dispatch(validFullData);
                                        bufferLength -= dataLen;
                                        readIndex += dataLen;
                                        SystemClock.sleep(2);
                                        continue;
                                    }
                                    break;
                                }
                                validFullData = new byte[dataLen];
                                System.arraycopy(fullBuffer, readIndex, validFullData, 0, dataLen);
                                dispatch(validFullData);

                                // 更新缓冲区和索引：移除已解析的数据
                                bufferLength -= dataLen;
                                readIndex += dataLen;
                                // A 2 ms pause separates the dispatch of consecutive frames.
                                SystemClock.sleep(2);
                            }
                            // 移动剩余数据到缓冲区起始位置（避免无效数据残留）
                            if (bufferLength > 0 && readIndex >= 0) {
                                // The leftover bytes move to index 0 so the next read appends
                                // right after them.
                                System.arraycopy(fullBuffer, readIndex, fullBuffer, 0, bufferLength);
                            }
                        }

                        // A 1 ms pause between polls keeps the loop from spinning on an empty
                        // stream.
                        SystemClock.sleep(1);
                    }
                }

            } catch (Exception e) {
                Logger.e("receive thread exception", e);
            } finally {
                //关闭流
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    Logger.e("close serial port stream exception", e);
                }

                // Reopens only when the loop ended without close and the port is gone; close sets
                // isInterrupted, so closing never triggers a reopen.
                if (!isInterrupted && mSerialPort == null) {
                    Logger.i("[System]serial receive thread exception, attempting to reopen serial port");
                    open(productMode);
                }
            }
        }
    }

    /** 异步处理完整指令: each frame cut from the buffer, in order. */
    private void dispatch(byte[] frame) {
        // Parsing and callbacks run off the receive thread, so slow callbacks do not hold up
        // reading from the port.
        ThreadManagerRecyclingA.executeSingle(() -> {
            List<CmdResultEntity> list = transToAndroidReadableData(context, frame); //拆包为多个
            if (list.isEmpty()) return;
            sendDataToAndroid(list);
        });
    }

    // ====================================================================================
    // ======================= 粘包拆分核心方法 ============================================
    // ====================================================================================

    /**
     * 拆分粘包指令：从原始字节数组中提取所有完整指令
     * 核心规则：识别指令头"AA 55"，按相邻指令头位置拆分，过滤不完整指令
     * @param rawBytes 原始拼接的控制板回传数据（含粘包/不完整包）
     * @return 拆分后的完整指令集合（无粘包，单条指令完整）
     */
    private List<byte[]> splitStickyPacket(byte[] rawBytes) {
        // Bytes before the first AA 55 are dropped, and each piece runs up to the next marker.
        // Example: a 10-byte piece followed by a 4-byte piece keeps only the first, since pieces
        // under 6 bytes are discarded. A marker pair inside a payload also splits the data there.
        List<byte[]> fullPacketList = new ArrayList<>();
        if (rawBytes == null || rawBytes.length < 2) { //防御逻辑
            return fullPacketList;
        }

        // 1. 存储所有指令头"AA 55"的起始索引（从0开始）
        List<Integer> headStartIndexList = new ArrayList<>();
        // 遍历原始数据，匹配指令头
        for (int i = 0; i <= rawBytes.length - 2; i++) {
            byte currentByte = rawBytes[i];
            byte nextByte = rawBytes[i + 1];
            if ((currentByte == (byte) 0xAA && nextByte == (byte) 0x55)) {
                headStartIndexList.add(i);
            }
        }

        // 2. 拆分每条指令：从头索引到下一个头索引前一位（或数组末尾）
        for (int idx = 0; idx <headStartIndexList.size(); idx++) {
            int headIndex = headStartIndexList.get(idx);
            int nextHeadIndex;

            // 确定当前指令的结束位置（不含）：最后一个指令→数组长度；否则→下一个头索引
            if (idx == headStartIndexList.size() - 1) {
                nextHeadIndex = rawBytes.length;
            } else {
                nextHeadIndex = headStartIndexList.get(idx + 1);
            }

            // 计算当前指令长度，过滤不完整指令（最小指令长度6字节）
            int packetLength = nextHeadIndex - headIndex;
            if (packetLength <6) {
                Logger.e("[System]split produced incomplete packet, length insufficient, discard: "
                        + headIndex + "-" + (nextHeadIndex - 1));
                continue;
            }

            // 提取完整指令
            byte[] fullPacket = new byte[packetLength];
            System.arraycopy(rawBytes, headIndex, fullPacket, 0, packetLength);
            fullPacketList.add(fullPacket);
        }
        return fullPacketList;
    }



    //====================控制板回传字符转换后函数=========================

    public static int toInt(String str) {
        return toInt(str, 0);
    }

    /**
     * Falls back to the default for null or non-numeric text: "42" gives 42, while null or "4x"
     * gives defaultValue.
     */
    public static int toInt(String obj, int defaultValue) {
        if (obj == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(obj);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
