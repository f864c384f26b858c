/*
 * Hands out identifiers from one shared instance; each call builds a new Xid, returned as hex text
 * or bytes.
 */
package welnevan.utils.uuid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UniqueIdGenerator {

    private static final Logger logger = LoggerFactory.getLogger(UniqueIdGenerator.class);
    /**
     * Reading Holder.INSTANCE here loads Holder during this class's initialization, so the
     * instance exists on first use.
     */
    public static final UniqueIdGenerator INSTANCE = Holder.INSTANCE;

    // Direct-Holder
    private static final class Holder {
        static final UniqueIdGenerator INSTANCE = new UniqueIdGenerator();
    }

    private UniqueIdGenerator() {
    }

    public String getUniqueIdString() {
        return (new Xid()).toHexString();
    }

    public byte[] getUniqueIdByteArray() {
        return (new Xid()).toByteArray();
    }

    protected Object readResolve() {
        return INSTANCE;
    }
}
