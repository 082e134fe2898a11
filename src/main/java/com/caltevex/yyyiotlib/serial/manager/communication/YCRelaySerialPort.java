/*
 * Drives the relay serial link on /dev/ttyS0 at 19200 baud. JSON commands become frames through
 * YCCmdHelper and are pushed into an RxJava emitter kept in mEmitter, which writes each frame to
 * the port in one call. A reader loop on Schedulers.single polls the input stream and cuts out
 * frames that begin with a fixed four-byte header and carry their full length in the fifth byte.
 * Converted results go as JSON to the ControlCallBack on the main thread. open must precede sends;
 * close disposes both pipelines, and send or read failures close and reopen the port.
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
 *   desc   : 继电器相关串口配置
 * </pre>
 */
public class YCRelaySerialPort implements ISerialPort {
    public static final String TAG = YCRelaySerialPort.class.getSimpleName();
    byte[] sendBytes = null;
    private SerialPort mSerialPort;
    private ObservableEmitter<byte[]> mEmitter;
    private Disposable mSendDisposable;
    private Disposable mReceiveDisposable;
    /**
     * Stop flag for the read loop on the Schedulers.single thread, set by close from other
     * threads. It tells the read-error and loop-exit paths whether to reopen or stop.
     */
    private volatile boolean isInterrupted;
    /**
     * JSON of the last result delivered; it goes into the 402 message when the receive pipeline
     * fails.
     */
    String lastHandlerMsg = "";
    /**
     * Time of the last isFastDetectData call that returned false; starting at 0 makes the first
     * call return false.
     */
    private long lastClickTime;
    Context context;
    WebSocket mWebSocket;

    ControlCallBack controlCallBack;

    Gson gson;
    String productMode;

    public YCRelaySerialPort(Context context) {
        this.context = context;
    }

    @Override
    public boolean open(String productMode) {
        // Stored so the error handlers can reopen with the same mode after close.
        this.productMode = productMode;
        gson = new Gson();
        Logger.i("[android-board-mode]" + productMode);

        return open("/dev/ttyS0", 19200, 0);
    }

    @Override
    public void sendCmdToPort(String cmd) {
        if (gson == null) {
            gson = new Gson();
        }
        // Parsing runs on the caller's thread; a malformed command or an out-of-range number
        // throws to the caller.
        CmdEntity cmdEntity = gson.fromJson(cmd, CmdEntity.class);
        sendBytes = getBytesToSend(cmdEntity);
        sendCmdToPort(sendBytes);
    }

    /**
     * Only -126 and -125 carry a payload here: the value as one decimal byte, e.g. "7" gives {7},
     * which must lie in -128 to 127. Every other code passes a null payload to YCCmdHelper.
     */
    private byte[] getBytesToSend(CmdEntity cmdEntity) {
        byte[] data = null;
        switch (cmdEntity.getFunc_code()) {
            case -126:
            case -125:
                data = new byte[]{Byte.parseByte(cmdEntity.getValue())};
                break;
        }
        return YCCmdHelper.transYCCmdData(cmdEntity.getBox_code(), (byte) cmdEntity.getFunc_code(), data);
    }

    @Override
    public void sendCmdToPort(byte[] sendBytes) {
        // The bytes pass through filter and send synchronously on the calling thread; without an
        // open port nothing is written or logged as sent.
        if (mEmitter != null) {
            Logger.i("[YC-Relay] send: " + DataConvertUtil.byte2HexStr(sendBytes, true));
            mEmitter.onNext(sendBytes);
        } else {
            Logger.i("[YC-Relay] port of Recycling machine without open");
        }
    }


    @Override
    public void setReceiveCallBack(ControlCallBack controlCallBack) {
        this.controlCallBack = controlCallBack;
    }


    /**
     * The flag is set first so a running read loop, or a read error it hits, stops instead of
     * reopening the port. Sends only log until open runs again. The 403 status is reported on
     * every close, including those in reopen cycles.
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
        Logger.i("[YC-Relay] port of Recycling machine have closed");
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
        // If the constructor throws, mSerialPort keeps its previous value and neither pipeline
        // starts.
        try {
            mSerialPort = new SerialPort(new File(path), baud, flags, 8, 1, 0);
        } catch (Exception e) {
            Logger.i("[YC-Relay] port of Recycling machine cannot open");
            return false;
        }
        Logger.i("[YC-Relay] port of Recycling machine have opened\n");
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

        // The emitter is stored on subscribe. doOnNext(this::send) writes the whole array at once,
        // with no chunking. retry() above it covers only create and filter errors. A failed write
        // reaches the error handler, which reports 401 when a callback is set and always closes
        // and reopens the port.
        mSendDisposable = Observable.<byte[]>create(emitter -> mEmitter = emitter)
                .filter(bytes -> bytes != null)
                .retry()
                .doOnNext(this::send)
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
        // The loop runs on Schedulers.single, polling every 2 ms. MISSING leaves buffering to
        // observeOn. retry() resubscribes after source errors. Errors from
        // transToAndroidReadableData reach the handler, which sets isInterrupted and reports 402
        // only when a callback is set.
        mReceiveDisposable = Flowable.create(new FlowableOnSubscribe<byte[]>() {
            @Override
            public void subscribe(FlowableEmitter<byte[]> e) {
                // Taken once per subscription and used until the loop condition fails.
                InputStream is = mSerialPort.getInputStream();
                byte[] buf = new byte[1024];
                int r = 0;
                while (!isInterrupted && mSerialPort != null && is != null && IotConstants.DEVICE_NORMAL_USE) {
                    synchronized (this) {
                        try {
                            int available = is.available();
                            if (available > 0) {
                                // Keeps reads within buf. With r = 1010 and 40 bytes available, 14
                                // are read now and the rest later.
                                if (available + r > buf.length) {
                                    available = buf.length - r;
                                }
                                r += is.read(buf, r, available);
                                // Logs the full 1024-byte buffer, not only the r bytes read.
                                Logger.e("[YC-Relay] receive: " + DataConvertUtil.byte2HexStr(buf, true));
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
                        // At least 8 bytes must remain so the header and length reads stay inside
                        // the data. The length byte counts the whole frame including the header.
                        while (r >= 8) {
                            // 1. 过滤非法协议的前导码字节
                            if ((buf[position] == (byte) 0x1A) && (buf[position + 1] == (byte) 0x2B) &&
                                    (buf[position + 2] == (byte) 0x3C) && (buf[position + 3] == (byte) 0x4D)) {
                                // 2. 获取有效的协议内容
                                byteLength = buf[position + 4];
                                // A signed length of 0, or 0x80 and up, marks a false header; the
                                // scan skips one byte.
                                if (byteLength <= 0) {
                                    r--;
                                    position++;
                                    continue;
                                }
                                // An incomplete frame waits in buf for the next read.
                                if (r < byteLength) {
                                    break;
                                }

                                // 3. 拷贝可读的数据
                                byte[] readBytes = new byte[byteLength];
                                System.arraycopy(buf, position, readBytes, 0, byteLength);
                                // Logs just this frame, then emits it and pauses 30 ms.
                                Logger.e("[YC-Relay] receive: " + DataConvertUtil.byte2HexStr(readBytes, true));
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

                        // Shifts leftovers to the front. With r = 13 and one 9-byte frame, 4 bytes
                        // at 9 to 12 move to 0 to 3.
                        if ((r > 0) && (position >= 0)) {
                            System.arraycopy(buf, position, buf, 0, r);
                        }
                    }
                    SystemClock.sleep(2);
                }
                // If the port was cleared without an interrupt, it is reopened. If it is still
                // present and was not closed, the reader resubscribes.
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
                        Logger.i("[YC-Relay] " + message);
                    }
                });
    }

    /**
     * Full stack trace as text for the 402 message.
     */
    private static String stackTraceToString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        pw.flush();
        sw.flush();
        return sw.toString();
    }
    /**
     * 取消订阅
     */
    private void disposable(Disposable disposable) {
        // Skips null or already disposed subscriptions, so repeated close calls do no harm.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            Logger.i("[YC-Relay] cancel subscriber");
        }
    }


    /**
     * 向串口写数据
     */
    private void send(byte[] bOutArray) {
        // The write is skipped silently when the port is closed or DEVICE_NORMAL_USE is false. An
        // IOException goes on to the send pipeline's error handler.
        if (mSerialPort != null && IotConstants.DEVICE_NORMAL_USE)
            try {
                mSerialPort.getOutputStream().write(bOutArray);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
    }

    /**
     * 串口数据回调
     */
    private void dataCallback(CmdResultEntity cmdResultEntity) {

        // Runs on the main thread. lastHandlerMsg is updated before onResult so a later error can
        // quote it; results without a callback are dropped.
        if (controlCallBack != null) {
            String s = gson.toJson(cmdResultEntity);
            lastHandlerMsg = s;
            controlCallBack.onResult(s);
        }
    }

    /**
     * Returns true within 1000 ms of the last false result, and only false results update the
     * timestamp: calls at t, t+400 and t+1100 ms give false, true, false if none came in the
     * second before t.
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
     * No check is made; the port is always reported as normal.
     */
    @Override
    public boolean detectSerialIsNormal() {
        return true;
    }

}
