/*
 * Each id fixes its time, host, process and counter parts at construction and can be read as a
 * copy of its bytes or as 24 lowercase hex characters.
 */
package welnevan.utils.uuid;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A 12-byte id: 4 bytes epoch seconds, 3 bytes machine, 2 bytes process id, 3 bytes counter.
 */
public final class Xid {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int MACHINE_ID = machineId();
    private static final int PROCESS_ID = (int) ProcessHandle.current().pid();
    /**
     * Starts at a random value; only its low 24 bits are stored, so the stored counter cycles
     * every 16,777,216 ids.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger(RANDOM.nextInt());

    private final byte[] bytes = new byte[12];

    public Xid() {
        // Seconds are cut to 32 bits, and big-endian order puts the most significant byte first.
        int seconds = (int) (System.currentTimeMillis() / 1000);
        int counter = COUNTER.getAndIncrement();
        bytes[0] = (byte) (seconds >>> 24);
        bytes[1] = (byte) (seconds >>> 16);
        bytes[2] = (byte) (seconds >>> 8);
        bytes[3] = (byte) seconds;
        // Only the low three bytes of the host name's hash and the low two bytes of the pid are
        // kept; for example, pid 70000 (0x11170) stores 0x1170.
        bytes[4] = (byte) (MACHINE_ID >>> 16);
        bytes[5] = (byte) (MACHINE_ID >>> 8);
        bytes[6] = (byte) MACHINE_ID;
        bytes[7] = (byte) (PROCESS_ID >>> 8);
        bytes[8] = (byte) PROCESS_ID;
        bytes[9] = (byte) (counter >>> 16);
        bytes[10] = (byte) (counter >>> 8);
        bytes[11] = (byte) counter;
    }

    private static int machineId() {
        try {
            return InetAddress.getLocalHost().getHostName().hashCode();
        } catch (Exception e) {
            return RANDOM.nextInt();
        }
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    public String toHexString() {
        return HexFormat.of().formatHex(bytes);
    }
}
