package l88;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.procimg.DigitalOut;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.io.Closeable;
import java.net.InetAddress;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the L88's PLC, a device: a Modbus TCP responder (unit 1) on the loopback that holds
 * the registers the app names (software version 20260812, sorter position and current, the servo
 * values) and acknowledges every write by keeping it. A sorter target written to 0x01F0 becomes
 * the door's position (home is the centre).
 */
public final class PlcStandIn implements Closeable {

    private final Image image = new Image();
    private final ModbusSlave slave;

    public PlcStandIn(int port) throws ModbusException {
        setVersion(20_260_812);
        image.set(0x01FC, 2);
        image.set(0x01F2, 35);
        image.set(0x0028, 12);
        image.set(0x0046, 40);
        image.set(0x0473, 5);
        image.set(0x046F, 1200);
        image.set(0x0014, 20);
        image.set(0x003C, 55);
        slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 2, false);
        slave.addProcessImage(1, image);
        slave.open();
    }

    /** The software version, yyyyMMdd, low word first. */
    public void setVersion(long version) {
        image.set(0x17D0, (int) (version & 0xFFFF));
        image.set(0x17D1, (int) (version >>> 16));
    }

    /** A register's value, unsigned. */
    public int register(int ref) {
        return image.getRegister(ref).toUnsignedShort();
    }

    @Override
    public void close() {
        ModbusSlaveFactory.close(slave);
    }

    /** Registers and coils at any address, made on first use. */
    private static final class Image extends SimpleProcessImage {
        private final Map<Integer, Register> registers = new TreeMap<>();
        private final Map<Integer, DigitalOut> coils = new TreeMap<>();

        void set(int ref, int value) {
            getRegister(ref).setValue(value);
        }

        @Override
        public synchronized Register getRegister(int ref) {
            return registers.computeIfAbsent(ref, r -> r == 0x01F0 ? new SorterTarget(this) : new SimpleRegister(0));
        }

        @Override
        public synchronized Register[] getRegisterRange(int ref, int count) {
            Register[] out = new Register[count];
            for (int i = 0; i < count; i++) out[i] = getRegister(ref + i);
            return out;
        }

        @Override
        public int getRegisterCount() {
            return 0x10000;
        }

        @Override
        public synchronized DigitalOut getDigitalOut(int ref) {
            return coils.computeIfAbsent(ref, r -> new SimpleDigitalOut());
        }

        @Override
        public synchronized DigitalOut[] getDigitalOutRange(int ref, int count) {
            DigitalOut[] out = new DigitalOut[count];
            for (int i = 0; i < count; i++) out[i] = getDigitalOut(ref + i);
            return out;
        }

        @Override
        public int getDigitalOutCount() {
            return 0x10000;
        }
    }

    /** The sorter's target: the door ends up there. */
    private static final class SorterTarget extends SimpleRegister {
        private final Image image;

        SorterTarget(Image image) {
            super(0);
            this.image = image;
        }

        @Override
        public void setValue(byte[] bytes) {
            super.setValue(bytes);
            moved();
        }

        @Override
        public void setValue(int value) {
            super.setValue(value);
            moved();
        }

        @Override
        public void setValue(short value) {
            super.setValue(value);
            moved();
        }

        private void moved() {
            int target = toUnsignedShort();
            // The constructor's first value comes before the image is known.
            if (image != null) image.set(0x01FC, target >= 1 && target <= 3 ? target : 2);
        }
    }
}
