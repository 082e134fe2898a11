package com.torlarex.hardware.motor;

import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.torlarex.hardware.log.HwLog;

import java.util.function.IntConsumer;

/**
 * The PLC that drives the conveyor, the compactor and the sorter, over Modbus TCP at the address
 * the setting {@code plc.address} ({@code host:port}) names. Movement is refused until it is
 * allowed; stopping always goes through.
 */
public final class L88MotorCore {

    /** Registers PlcServo does not name. */
    static final int REG_CONVEYOR_COMMAND = 0x0100;
    static final int REG_CONVEYOR_SPEED = 0x0101;
    static final int REG_COMPACTOR_COMMAND = 0x0110;
    static final int REG_SORTER_COMMAND = 0x01F0;
    static final int REG_SORTER_CURRENT = 0x01F2;
    private static final int UNIT = 1;

    private static final L88MotorCore INSTANCE = new L88MotorCore();

    private ModbusTCPMaster master;
    private String masterAddress;
    private volatile boolean movementAllowed;

    private L88MotorCore() {
    }

    public static L88MotorCore get() {
        return INSTANCE;
    }

    public void setMovementAllowed(boolean allowed) {
        movementAllowed = allowed;
    }

    /** Runs the conveyor by a {@link BeltSettings} command at its stage's speed; 0 stops it. */
    public void conveyor(int value) {
        if (value != 0) {
            checkMovement();
            write(REG_CONVEYOR_SPEED, (int) BeltSettings.speedProfile()[Math.max(1, Math.min(5, BeltSettings.stage(value))) - 1]);
        }
        write(REG_CONVEYOR_COMMAND, value);
    }

    /** True when the PLC holds the command afterwards. */
    public boolean conveyorAwait(int value) {
        return acknowledged(() -> conveyor(value), REG_CONVEYOR_COMMAND, value);
    }

    /** 1 forward, 2 reverse, 0 stop. */
    public void compactor(int direction) {
        if (direction != 0) checkMovement();
        write(REG_COMPACTOR_COMMAND, direction);
    }

    public boolean compactorAwait(int direction) {
        return acknowledged(() -> compactor(direction), REG_COMPACTOR_COMMAND, direction);
    }

    /** The PLC software version (yyyyMMdd), or -1 when it cannot be read. */
    public long plcFirmware() {
        try {
            Long version = PlcServo.versionLowWordFirst(read(PlcServo.REG_PLC_SOFTWARE_VERSION, 2));
            return version == null ? -1 : version;
        } catch (RuntimeException e) {
            HwLog.get().w("[L88MotorCore.plcFirmware] " + e.getMessage());
            return -1;
        }
    }

    public boolean supportsServoTorque() {
        return PlcServo.supportsJamDetection(plcFirmware());
    }

    /** Asks the PLC to latch the axis' servo values, then reads them. */
    public PlcServo.Sample readServo(PlcServo.Axis axis) {
        try {
            master().writeCoil(UNIT, PlcServo.COIL_TRIGGER_SERVO_READ, true);
            return new PlcServo.Sample(true, PlcServo.signedWord(read(axis.actualTorque, 1)),
                    PlcServo.signedWord(read(axis.peakTorque, 1)), PlcServo.dintHighWordFirst(read(axis.deviationPulse, 2)),
                    PlcServo.dintHighWordFirst(read(axis.actualSpeed, 2)));
        } catch (Exception e) {
            drop(e);
            return PlcServo.Sample.invalid();
        }
    }

    public int readSorterPosition() {
        try {
            return PlcServo.position(read(PlcServo.REG_SORTER_POSITION_STATE, 1));
        } catch (RuntimeException e) {
            return PlcServo.POSITION_UNKNOWN;
        }
    }

    /** Hands one reading of the sorter motor's current to {@code sink}; none when the PLC is not there. */
    public void readSorterCurrent(IntConsumer sink) {
        try {
            sink.accept(read(REG_SORTER_CURRENT, 1)[0] & 0xFFFF);
        } catch (RuntimeException e) {
            HwLog.get().w("[L88MotorCore.readSorterCurrent] " + e.getMessage());
        }
    }

    void checkMovement() {
        if (!movementAllowed) throw new IllegalStateException("movement is not allowed");
    }

    boolean acknowledged(Runnable command, int register, int value) {
        try {
            command.run();
            return read(register, 1)[0] == value;
        } catch (RuntimeException e) {
            HwLog.get().w("[L88MotorCore] command " + value + " not acknowledged: " + e.getMessage());
            return false;
        }
    }

    void write(int register, int value) {
        writeWords(register, new short[]{(short) value});
    }

    void writeWords(int register, short[] words) {
        Register[] registers = new Register[words.length];
        for (int i = 0; i < words.length; i++) registers[i] = new SimpleRegister(words[i]);
        try {
            master().writeMultipleRegisters(UNIT, register, registers);
        } catch (Exception e) {
            throw drop(e);
        }
    }

    short[] read(int register, int count) {
        try {
            Register[] registers = master().readMultipleRegisters(UNIT, register, count);
            short[] words = new short[count];
            for (int i = 0; i < count; i++) words[i] = registers[i].toShort();
            return words;
        } catch (Exception e) {
            throw drop(e);
        }
    }

    private synchronized ModbusTCPMaster master() throws Exception {
        String address = System.getProperty("plc.address");
        if (address == null) throw new IllegalStateException("no PLC address set (plc.address)");
        if (master == null || !address.equals(masterAddress)) {
            if (master != null) master.disconnect();
            int colon = address.lastIndexOf(':');
            // Each exchange opens its own connection, so a restarted PLC is found again at once.
            ModbusTCPMaster m = new ModbusTCPMaster(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)), 1_000, true);
            m.connect();
            master = m;
            masterAddress = address;
        }
        return master;
    }

    /** Forgets the connection after a failure, so the next call connects again. */
    private synchronized RuntimeException drop(Exception e) {
        if (master != null) master.disconnect();
        master = null;
        return e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException("PLC: " + e, e);
    }
}
