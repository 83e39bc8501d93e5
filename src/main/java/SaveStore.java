import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the game, the sound switch and the high scores in record 1 of one record store.
 */
public final class SaveStore {
  private static final String STORE_NAME = "save";

  public void save() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      ObrSW.instance.game.saveState(out);
      out.flush();
      byte[] data = bytes.toByteArray();
      RecordStore records = RecordStore.openRecordStore(STORE_NAME, true);
      if (records.getNumRecords() == 0) {
        records.addRecord(data, 0, data.length);
      } else {
        records.setRecord(1, data, 0, data.length);
      }

      records.closeRecordStore();
    } catch (Exception e) {
      // A full or missing store leaves the game unsaved; play goes on.
    }
  }

  public void load() {
    try {
      RecordStore records = RecordStore.openRecordStore(STORE_NAME, true);
      if (records.getNumRecords() > 0) {
        ObrSW.instance.game.loadState(new DataInputStream(new ByteArrayInputStream(records.getRecord(1))));
      }

      records.closeRecordStore();
    } catch (Exception e) {
      // An unreadable store starts a fresh game.
    }
  }
}
