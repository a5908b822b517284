/*
 * Keeps a three-rank score table and two flags in a record store as eight UTF strings addressed by
 * record id: ids 1 to 6 hold name and time pairs, id 7 the sound flag and id 8 the first-launch
 * flag. Each public method opens the store, which is seeded with defaults when empty, does its
 * reads or writes, and closes it in a finally block, so no handle outlives a call. Errors are
 * printed and swallowed, leaving defaults or nulls in the results.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Shanghai Mahjong local score storage.
 */
public final class ScoreStore {
    private RecordStore store = null;

    private RecordEnumeration records = null;

    /**
     * Record ids start at 1 in a new store, so the eight appends in order become ids 1 to 8: three
     * player and 99:99 pairs, sound on, and first launch not yet marked.
     */
    private void openStore() {
        try {
            if (store == null) {
                store = RecordStore.openRecordStore("shanghai_mahjong", true);
            }
            if (records == null) {
                records = store.enumerateRecords(null, null, true);
            }
            if (!records.hasNextElement()) {
                appendRecord("player");
                appendRecord("99:99");
                appendRecord("player");
                appendRecord("99:99");
                appendRecord("player");
                appendRecord("99:99");
                appendRecord("1");
                appendRecord("0");
            }
            // The enumeration is only needed for the emptiness check; clearing it makes the next
            // call build a fresh one that sees records added since.
            records = null;
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns eight slots, null where a read failed. The enumeration only counts records; the
     * values come from ids 1, 2, 3 and so on, whatever order the enumeration yields.
     */
    public final String[] getRecords() {
        String[] rows = new String[8];
        short i = 0;
        try {
            openStore();
            RecordEnumeration re = store.enumerateRecords(null, null, true);
            while (re.hasNextElement()) {
                re.nextRecord();
                rows[i] = readRecord(i + 1);
                i++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeStore();
        }
        return rows;
    }

    /**
     * Returns the UTF string stored at the given id, or null if the record cannot be fetched or
     * decoded; the store must already be open.
     */
    private String readRecord(int index) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        String value = null;
        try {
            bais = new ByteArrayInputStream(store.getRecord(index));
        } catch (RecordStoreNotOpenException rsnoe) {
            rsnoe.printStackTrace();
        } catch (InvalidRecordIDException iride) {
            iride.printStackTrace();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        }
        if (bais != null) {
            dis = new DataInputStream(bais);
            try {
                try {
                    value = dis.readUTF();
                } finally {
                    dis.close();
                    bais.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Replaces the record at an existing id with the UTF encoding of value; the store must be
     * open, and any failure, a null value included, is printed and leaves the record as it was.
     */
    private void writeRecord(String value, int index) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(value);
            byte[] stored = baos.toByteArray();
            store.setRecord(index, stored, 0, stored.length);
            dos.flush();
            dos.close();
            baos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void appendRecord(String value) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(value);
            byte[] stored = baos.toByteArray();
            store.addRecord(stored, 0, stored.length);
            dos.flush();
            dos.close();
            baos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    final void closeStore() {
        try {
            if (store != null) {
                store.closeRecordStore();
                store = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads record 6, the time of the third name and time pair, as {minutes, seconds}; a missing
     * value or one without a colon gives {99, 99}.
     */
    public final int[] getBestTime() {
        int[] time = new int[]{99, 99};
        String data = "";
        try {
            openStore();
            data = readRecord(6);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeStore();
        }
        if (data != null && data.indexOf(":") != -1) {
            time = parseTime(data);
        }
        return time;
    }

    public final boolean isSoundEnabled() {
        String data = null;
        try {
            openStore();
            data = readRecord(7);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeStore();
        }
        // Missing or non-numeric data counts as sound on; otherwise only the text 1 means on, so 0
        // gives false.
        if (data == null) {
            return true;
        }
        try {
            return Integer.parseInt(data) == 1;
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            return true;
        }
    }

    public final void setSoundEnabled(boolean enabled) {
        try {
            openStore();
            if (enabled) {
                writeRecord("1", 7);
            } else {
                writeRecord("0", 7);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeStore();
        }
    }

    public final void addScore(String name, int minutes, int seconds) {
        // The time is formatted with two-digit parts, so 3 minutes 7 seconds becomes 03:07 with a
        // total of 187 seconds.
        int newTotal = minutes * 60 + seconds;
        StringBuffer sb = new StringBuffer();
        if (minutes < 10) {
            sb.append(0);
        }
        sb.append(minutes);
        sb.append(":");
        if (seconds < 10) {
            sb.append(0);
        }
        sb.append(seconds);
        String time = sb.toString();
        // The default 99:99 counts as 6039 seconds, so any first real score takes the top rank.
        String[] records = getRecords();
        int[] firstTime = parseTime(records[1]);
        int oldFirst = firstTime[0] * 60 + firstTime[1];
        int[] secondTime = parseTime(records[3]);
        int oldSecond = secondTime[0] * 60 + secondTime[1];
        int[] thirdTime = parseTime(records[5]);
        int oldLast = thirdTime[0] * 60 + thirdTime[1];
        String[] newRecords = new String[6];
        // Strict comparisons keep an existing entry ahead of an equal new time; ranks below the
        // insertion shift down one slot and the old third entry is dropped.
        if (newTotal < oldFirst) {
            newRecords[0] = name;
            newRecords[1] = time;
            newRecords[2] = records[0];
            newRecords[3] = records[1];
            newRecords[4] = records[2];
            newRecords[5] = records[3];
        } else if (newTotal < oldSecond) {
            newRecords[0] = records[0];
            newRecords[1] = records[1];
            newRecords[2] = name;
            newRecords[3] = time;
            newRecords[4] = records[2];
            newRecords[5] = records[3];
        } else if (newTotal < oldLast) {
            newRecords[0] = records[0];
            newRecords[1] = records[1];
            newRecords[2] = records[2];
            newRecords[3] = records[3];
            newRecords[4] = name;
            newRecords[5] = time;
        }
        // When the new time beats none of the three, every slot is still null, each write fails
        // inside writeRecord, and the table stays unchanged.
        try {
            openStore();
            for (int i = 0; i < newRecords.length; i++) {
                writeRecord(newRecords[i], i + 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeStore();
        }
    }

    /**
     * Splits at the first colon, so 12:05 gives {12, 5}. A part that fails to parse leaves itself
     * and any later part at 0, so 12:xx gives {12, 0}.
     */
    private static int[] parseTime(String time) {
        int minutes = 0;
        int seconds = 0;
        try {
            int idx = time.indexOf(":");
            String minPart = time.substring(0, idx);
            String secPart = time.substring(idx + 1);
            minutes = Integer.parseInt(minPart);
            seconds = Integer.parseInt(secPart);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        int[] result = new int[2];
        result[0] = minutes;
        result[1] = seconds;
        return result;
    }

    /**
     * True when record 8 holds 0 or cannot be read as a number; the finally block closes the store
     * before either return.
     */
    public final boolean isFirstLaunch() {
        try {
            openStore();
            String data = readRecord(8);
            if (Integer.parseInt(data) == 0) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        } finally {
            closeStore();
        }
        return false;
    }

    /**
     * Writes 1 to record 8 so later isFirstLaunch calls return false.
     */
    public final void markFirstLaunch() {
        try {
            openStore();
            writeRecord("1", 8);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeStore();
        }
    }
}
