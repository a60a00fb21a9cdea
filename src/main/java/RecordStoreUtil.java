import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RecordStoreUtil {

	/**
	 * 读取RMS中的第一条记录
	 * 
	 * @return null if no record exist or error occur.
	 */
	public static final byte[] loadRecord() {
		byte[] data = null;
		try {
			RecordStore rs = RecordStore.openRecordStore("pmaker2", true);
			try {
				// A missing record leaves data null while the store still gets closed.
				data = rs.getRecord(1);
			} catch (Exception e) {
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("读取数据库错误  " + e);
		}
		return data;
	}

	/**
	 * 保存(覆盖)RMS中的第一条记录
	 */
	public static final void saveRecord(byte[] data) {
		try {
			// Deleting the store first makes the new record id 1 again, which loadRecord reads; a
			// store that does not exist yet has nothing to delete.
			try {
				RecordStore.deleteRecordStore("pmaker2");
			} catch (RecordStoreNotFoundException e) {
			}
			RecordStore rs = RecordStore.openRecordStore("pmaker2", true);
			try {
				// 添加一条新记录到RMS
				rs.addRecord(data, 0, data.length);
			} finally {
				// 关闭RMS
				rs.closeRecordStore();
			}
			System.out.println("saved");
		} catch (Exception e) {
			System.out.println("保存数据库错误 " + e);
		}

	}

	/**
	 * 从b[]中指定位置读一个int
	 */
	public static final int readInt(byte[] b, int offset) {
		int i = 0;
		// Each byte is masked after shifting because Java sign-extends bytes; 0xFF at the low byte
		// would otherwise turn every higher bit on.
		i += 0xFF000000 & (b[offset++] << 24);
		i += 0x00FF0000 & (b[offset++] << 16);
		i += 0x0000FF00 & (b[offset++] << 8);
		i += 0x000000FF & (b[offset++] << 0);
		return i;
	}

	/**
	 * 在 b[] 中指定位置写入一个int
	 */
	public static final void writeInt(byte[] b, int offset, int _data) {
		// Big-endian: 0x01020304 becomes 01 02 03 04 from offset to offset+3, the order readInt
		// expects.
		byte[] t = { (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
		t[0] = (byte) (_data >> 24);
		t[1] = (byte) (_data >> 16);
		t[2] = (byte) (_data >> 8);
		t[3] = (byte) (_data >> 0);
		for (int i = t.length - 1; i >= 0; i--) {
			b[offset + i] = t[i];
		}
	}

}
