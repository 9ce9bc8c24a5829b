package de.dorrevik.impl;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import java.util.Hashtable;

/**
 * BlueCove's emulator server run in this JVM (bluecove.emulator.properties in the project root makes
 * every device a phone and an inquiry short), with one emulated adapter per phone.
 */
public final class EmulatedAir {

    private final Hashtable stacks = new Hashtable();

    public EmulatedAir() {
        EmulatorTestsHelper.startInProcessServer();
        BlueCoveImpl.useThreadLocalBluetoothStack();
    }

    /** JSR-82 calls of the current thread go to this phone's adapter, made on first use. */
    public void use(String phone) throws Exception {
        Object id = stacks.get(phone);
        if (id == null) {
            final Object[] made = new Object[2];
            Thread t = new Thread() {
                public void run() {
                    try {
                        EmulatorTestsHelper.useThreadLocalEmulator();
                        made[0] = BlueCoveImpl.getThreadBluetoothStackID();
                    } catch (Exception e) {
                        made[1] = e;
                    }
                }
            };
            t.start();
            t.join();
            if (made[1] != null) {
                throw (Exception) made[1];
            }
            id = made[0];
            stacks.put(phone, id);
        }
        BlueCoveImpl.setThreadBluetoothStackID(id);
    }

    /** Threads the connectors start from now on (server, client) use this phone's adapter. */
    public void threadsOf(String phone) {
        BlueCoveImpl.setDefaultThreadBluetoothStackID(stacks.get(phone));
    }

    public void stop() {
        EmulatorTestsHelper.stopInProcessServer();
    }

    /** Polls until the condition holds; fails after ten seconds. */
    public static void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting: " + what);
            }
            Thread.sleep(20);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}
