/*
 * Drives a serial link on /dev/ttyS4 at 9600 baud. JSON commands are turned into frames by
 * YCCmdHelper and pushed into an RxJava emitter kept in mEmitter, which writes them to the port in
 * chunks of up to 1024 bytes. A reader loop on Schedulers.single polls the input stream and cuts
 * out frames that start with a fixed four-byte header and carry their full length in the fifth
 * byte. It converts each frame and hands the result as JSON to the ControlCallBack on the main
 * thread. open must run before any send; close disposes both pipelines, and send or read failures
 * close and reopen the port.
 */
package com.caltevex.yyyiotlib.serial.manager.communication;

import android.content.Context;
import android.os.SystemClock;

import com.deemons.serialportlib.SerialPort;
import com.google.gson.Gson;
import com.caltevex.logger.Logger;
import com.caltevex.yyyiotlib.common.IotConstants;
import com.caltevex.yyyiotlib.entity.CmdEntity;
import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.serial.ISerialPort;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.YCCmdHelper;
import com.caltevex.yyyiotlib.socket.manager.SessionManager;
import com.caltevex.yyyiotlib.util.DataConvertUtil;
import com.caltevex.yyyiotlib.util.LogUtil;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import okhttp3.WebSocket;

/**
 * <pre>
 *   desc   : 锁相关串口配置
 * </pre>
 */
public class YCLockSerialPort implements ISerialPort {
    public static final String TAG = YCLockSerialPort.class.getSimpleName();
    /**
     * Last frame built by sendCmdToPort(String); each call overwrites it.
     */
    byte[] sendBytes = null;
    private SerialPort mSerialPort;
    /**
     * Emitter of the send pipeline, set when onSendSubscribe subscribes and cleared by close;
     * while it is null, sendCmdToPort(byte[]) only logs and drops the bytes.
     */
    private ObservableEmitter<byte[]> mEmitter;
    private Disposable mSendDisposable;
    private Disposable mReceiveDisposable;
    /**
     * Stop flag for the read loop, which runs on the Schedulers.single thread while close sets it
     * from other threads. The read-error and loop-exit paths check it to tell a requested stop
     * from a failure.
     */
    private volatile boolean isInterrupted;
    /**
     * JSON of the last result passed to onResult; it is added to the 402 message when the receive
     * pipeline fails.
     */
    String lastHandlerMsg = "";
    /**
     * Time in milliseconds of the last isFastDetectData call that returned false; it starts at 0,
     * so the first call returns false.
     */
    private long lastClickTime;
    Context context;
    WebSocket mWebSocket;

    ControlCallBack controlCallBack;

    Gson gson;
    String productMode;

    public YCLockSerialPort(Context context) {
        this.context = context;
    }

    @Override
    public boolean open(String productMode) {
        // The mode is kept so the error handlers can call open(productMode) again after close.
        this.productMode = productMode;
        gson = new Gson();
        Logger.i("[Product Mode] " + productMode);
        // Fixed device and baud rate for this board; the result is false when the port cannot be
        // opened.
        return open("/dev/ttyS4", 9600, 0);
    }

    @Override
    public void sendCmdToPort(String cmd) {
        if (gson == null) {
            gson = new Gson();
        }
        // Parsing and frame building run on the caller's thread, so a JSON or number format error
        // is thrown to the caller, not into the send pipeline.
        CmdEntity cmdEntity = gson.fromJson(cmd, CmdEntity.class);
        sendBytes = getBytesToSend(cmdEntity);

        Logger.i("[YC Lock] send: " + DataConvertUtil.byte2HexStr(sendBytes, true));
        sendCmdToPort(sendBytes);
    }

    /**
     * Builds the payload from func code and value, and YCCmdHelper wraps it with the box code. For
     * -126 and -125 the value is one decimal byte, e.g. "5" gives {5}. For -128 and -121 it is a
     * '|'-separated list prefixed by its count, e.g. "1|2|3" gives {3, 1, 2, 3}. Any other code
     * passes a null payload. Each number must fit a signed byte (-128 to 127) or Byte.parseByte
     * throws NumberFormatException.
     */
    private byte[] getBytesToSend(CmdEntity cmdEntity) {
        byte[] data = null;
        switch (cmdEntity.getFunc_code()) {
            case -126:
            case -125:
                data = new byte[]{Byte.parseByte(cmdEntity.getValue())};
                break;
            case -128:
            case -121:
                String[] temp = cmdEntity.getValue().split("\\|");
                byte[] dataTemp = new byte[temp.length + 1];
                dataTemp[0] = (byte) temp.length;
                for (int i = 0; i < temp.length; i++) {
                    dataTemp[i + 1] = Byte.parseByte(temp[i]);
                }
                data = dataTemp;
                break;
        }
        return YCCmdHelper.transYCCmdData(cmdEntity.getBox_code(), (byte) cmdEntity.getFunc_code(), data);
    }

    @Override
    public void sendCmdToPort(byte[] sendBytes) {
        // onNext runs filter and the write in doOnNext on the calling thread, because the send
        // pipeline has no subscribeOn; only the empty subscriber is moved to the main thread.
        if (mEmitter != null) {
            mEmitter.onNext(sendBytes);
        } else {
            Logger.i("YC Lock port of Recycling machine without open");
        }
    }


    @Override
    public void setReceiveCallBack(ControlCallBack controlCallBack) {
        this.controlCallBack = controlCallBack;
    }


    /**
     * isInterrupted is set before anything is disposed, so a read loop still running, or a read
     * error it hits, takes the stop path instead of reopening. After this, sends only log until
     * open runs again, and gson is recreated by open or sendCmdToPort(String). The 403 status is
     * also reported on every close-and-reopen cycle started by an error handler.
     */
    @Override
    public boolean close() {
        //结束创建socket重连线程
        SessionManager.getInstance().closeSession();
        //置为true，接收线程退出
        isInterrupted = true;
        disposable(mReceiveDisposable);
        disposable(mSendDisposable);
        mEmitter = null;
        gson = null;
        Logger.i("YC Lock port of Recycling machine have closed");
        if (mSerialPort != null) mSerialPort.closeSerial();
        mSerialPort = null;
        if (controlCallBack != null) {
            controlCallBack.onDeviceStatusResult(403, "回收机通信端口已关闭");
        }
        return true;
    }

    @Override
    public void setWebSocket(WebSocket webSocket) {
        mWebSocket = webSocket;
    }


    @Override
    public ControlCallBack getControlCallBack() {
        return controlCallBack;
    }

    @Override
    public void setFilterMap(Map<String, Integer> filterMap) {

    }


    @Override
    public void updateFirmware(String s) {

    }

    /**
     * 打开串口
     *
     * @param path  串口地址
     * @param baud  波特率
     * @param flags 标志
     */
    public boolean open(String path, int baud, int flags) {
        // Any exception from the SerialPort constructor leaves mSerialPort as it was and returns
        // false without starting either pipeline.
        try {
            mSerialPort = new SerialPort(new File(path), baud, flags, 8, 1, 0);
        } catch (Exception e) {
            Logger.i("YC Lock port of Recycling machine cannot open");
            return false;
        }
        Logger.i(" YC Lock port of Recycling machine have opened\n");
        // 开启线程读串口数据
        isInterrupted = false;
        // 订阅读消息
        onReceiveSubscribe();
        // 订阅发消息
        onSendSubscribe();

        return mSerialPort != null;
    }

    /**
     * 订阅发消息
     */
    private void onSendSubscribe() {

        // The create lambda runs on subscribe and stores the emitter in mEmitter. retry() sits
        // above doOnNext, so it only resubscribes after errors from create or filter. A
        // RuntimeException from a write in sendDataBySubPackage passes below it to the error
        // handler. That handler reports 401 only when a callback is set, then always closes and
        // reopens the port.
        mSendDisposable = Observable.<byte[]>create(emitter -> mEmitter = emitter)
                .filter(bytes -> bytes != null)
                .retry()
                .doOnNext(this::sendDataBySubPackage)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> {
                }, throwable -> {
                    if (controlCallBack != null) {
                        Logger.i("(recycler send thread interrupted)" + throwable.getMessage());
                        controlCallBack.onDeviceStatusResult(401, "回收机发送线程被中断");
                    }
                    close();
                    open(productMode);
                });
    }

    /**
     * 订阅读消息
     */
    private void onReceiveSubscribe() {
        isInterrupted = false;
        // The source loop below runs on Schedulers.single and polls available() instead of
        // blocking in read. With MISSING it ignores downstream demand and relies on observeOn's
        // buffer. retry() resubscribes after source errors. Errors from the
        // transToAndroidReadableData step reach the error handler, which sets isInterrupted and
        // reports 402 with the last result and a stack trace, but only when a callback is set.
        mReceiveDisposable = Flowable.create(new FlowableOnSubscribe<byte[]>() {
            @Override
            public void subscribe(FlowableEmitter<byte[]> e) throws Exception {
                // The stream is taken once per subscription; the loop keeps using it until its
                // condition sees the port cleared or the flag set.
                InputStream is = mSerialPort.getInputStream();
                byte[] buf = new byte[1024];
                int r = 0;
                // Because DEVICE_NORMAL_USE is checked on each pass, clearing it ends the loop.
                // The exit code below then resubscribes while the port is still open and not
                // interrupted.
                while (!isInterrupted && mSerialPort != null && is != null && IotConstants.DEVICE_NORMAL_USE) {
                    synchronized (this) {
                        try {
                            int available = is.available();
                            if (available > 0) {
                                // Caps the read to the free space in buf. With r = 1000 and 50
                                // bytes available, only 24 are read and the rest wait for a later
                                // pass.
                                if (available + r > buf.length) {
                                    available = buf.length - r;
                                }
                                // r is the count of unparsed bytes held from buf[0] on.
                                r += is.read(buf, r, available);
                                // Logs all 1024 bytes of buf, including old bytes past r.
                                Logger.e("[YC LOCK] receive: " + DataConvertUtil.byte2HexStr(buf, true));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // A failed read ends this reader. Unless close() caused it, it is
                            // reported as 402, and the port is closed and opened again, as the
                            // send pipeline's error handler does.
                            if (!isInterrupted) {
                                if (controlCallBack != null) {
                                    controlCallBack.onDeviceStatusResult(402, "回收机接收数据线程被断开: " + ex);
                                }
                                close();
                                open(productMode);
                            }
                            return;
                        }

                        int byteLength;
                        int position = 0;
                        // Scans while at least 8 unparsed bytes remain, which keeps the header and
                        // length reads inside the data. The length counts the whole frame from its
                        // first header byte, since the copy starts at position.
                        while (r >= 8) {
                            // 1. 过滤非法协议的前导码字节
                            if ((buf[position] == (byte) 0x57) && (buf[position + 1] == (byte) 0x4B) &&
                                    (buf[position + 2] == (byte) 0x4C) && (buf[position + 3] == (byte) 0x59)) {
                                // 2. 获取有效的协议内容
                                byteLength = buf[position + 4];
                                // The length byte is signed, so 0 or any value from 0x80 up is
                                // taken as a false header, and the scan moves on one byte.
                                if (byteLength <= 0) {
                                    r--;
                                    position++;
                                    continue;
                                }
                                // A partial frame stops the scan and stays in buf until more bytes
                                // arrive, e.g. length 20 with r = 12.
                                if (r < byteLength) {
                                    break;
                                }

                                // 3. 拷贝可读的数据
                                byte[] readBytes = new byte[byteLength];
                                System.arraycopy(buf, position, readBytes, 0, byteLength);
                                // Each frame is emitted on the reader thread, followed by a 30 ms
                                // pause before the scan goes on.
                                e.onNext(readBytes);

                                // 4. 更新buf内容
                                r -= byteLength;
                                position += byteLength;
                                SystemClock.sleep(30);
                            } else {
                                r--;
                                position++;
                            }
                        }

                        // Moves the unparsed tail to the front. With r = 14 and one 10-byte frame,
                        // position ends at 10 and r at 4, the scan stops below 8, and bytes 10 to
                        // 13 move to 0 to 3.
                        if ((r > 0) && (position >= 0)) {
                            System.arraycopy(buf, position, buf, 0, r);
                        }
                    }
                    SystemClock.sleep(2);
                }

                // The loop has stopped. If the port was cleared without an interrupt, it is
                // reopened. If the port is still present and was not closed, the reader
                // resubscribes.
                if (mSerialPort == null || mSerialPort.getInputStream() == null) {
                    if (!isInterrupted) {
                        open(productMode);
                    }
                } else if (!isInterrupted) onReceiveSubscribe();

            }
        }, BackpressureStrategy.MISSING)
                .retry()
                .map(YCCmdHelper::transToAndroidReadableData)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::dataCallback, throwable -> {
                    if (controlCallBack != null) {
                        isInterrupted = true;
                        String message = "回收机接收数据线程被断开: " + lastHandlerMsg + "(" + stackTraceToString(throwable) + ")";
                        controlCallBack.onDeviceStatusResult(402, message);
                        Logger.i("[Main Board] " + message);
                    }
                });
    }

    /**
     * Renders the full stack trace of the failure as text for the 402 message.
     */
    private static String stackTraceToString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        pw.flush();
        sw.flush();
        return sw.toString();
    }

    //单次发送长度
    private final int length_ONE_TIME = 1024;

    /**
     * 分包发送数据
     */
    private void sendDataBySubPackage(byte[] bSend) {
        // Writes in chunks of at most length_ONE_TIME (1024) bytes, e.g. 2500 bytes go out as
        // 1024, 1024 and 452. Arrays of 1024 or fewer bytes are written in one call. k only
        // alternates the log level between chunks. An IOException in one chunk stops the remaining
        // chunks, since send rethrows it.
        int length = bSend.length;
        if (length > length_ONE_TIME) {
            byte[] bSend_one_pack;
            int start = 0;
            int k = 0;
            while (start < length) {
                k++;
                //单次发送字节数组
                if ((start + length_ONE_TIME) > length) {
                    bSend_one_pack = new byte[length - start];
                } else {
                    bSend_one_pack = new byte[length_ONE_TIME];
                }
                System.arraycopy(bSend, start, bSend_one_pack, 0, bSend_one_pack.length);
                start = start + bSend_one_pack.length;

                if (k % 2 == 0){
                    LogUtil.i(TAG, "preparing to send message to slave device ("+bSend_one_pack.length+"): " + DataConvertUtil.byte2HexStr(bSend_one_pack, true));
                }else {
                    LogUtil.e(TAG, "preparing to send message to slave device ("+bSend_one_pack.length+"): " + DataConvertUtil.byte2HexStr(bSend_one_pack, true));
                }

                send(bSend_one_pack);
                LogUtil.i(TAG, "bytes sent to slave device this time ("+start+")");
            }
        } else {
            LogUtil.e(TAG, "preparing to send message to slave device ("+bSend.length+"): " + DataConvertUtil.byte2HexStr(bSend, true));
            send(bSend);
        }
    }


    /**
     * 取消订阅
     */
    private void disposable(Disposable disposable) {
        // Disposes only a live subscription, so close can run again, or before a pipeline was
        // created, without error.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            Logger.i("[Main Board] cancel subscriber");
        }
    }


    /**
     * 向串口写数据
     */
    private void send(byte[] bOutArray) {
        // The write is skipped silently when the port is closed or IotConstants.DEVICE_NORMAL_USE
        // is false. An IOException goes on to the send pipeline's error handler.
        if (mSerialPort != null && IotConstants.DEVICE_NORMAL_USE) {
            try {
                mSerialPort.getOutputStream().write(bOutArray);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 串口数据回调
     */
    private void dataCallback(CmdResultEntity cmdResultEntity) {

        // Runs on the main thread. The JSON is stored in lastHandlerMsg before onResult, so a
        // later receive error can name the last result delivered. With no callback set, results
        // are dropped.
        if (controlCallBack != null) {
            String s = gson.toJson(cmdResultEntity);
            lastHandlerMsg = s;
            controlCallBack.onResult(s);
        }
    }

    /**
     * Returns true when less than 1000 ms have passed since the last call that returned false;
     * only a false result moves the timestamp. Calls at t, t+500 and t+1200 ms give false, true,
     * false if none came in the second before t.
     */
    public boolean isFastDetectData() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastClickTime < 1000) {
            return true;
        }
        lastClickTime = currentTimeMillis;
        return false;
    }

    /**
     * Reports the port as normal without any check.
     */
    @Override
    public boolean detectSerialIsNormal() {
        return true;
    }


}
