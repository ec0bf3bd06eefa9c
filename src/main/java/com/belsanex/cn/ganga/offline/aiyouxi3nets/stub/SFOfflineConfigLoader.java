/*
 * Loads and caches the list of pay points for this channel from a bundled data resource.
 * instance() returns a lazily created singleton. getSFAiyouxiConfig reads the resource fully,
 * passes the bytes to loadConfig and returns the shared static result. loadConfig decodes the
 * bytes with SFUtilsInterface.d, checks a leading token against SFUtilsInterface.m(), and reads a
 * counted list of records in fixed order. Any failure leaves the cache null, so the next call
 * rereads the resource.
 */
package com.belsanex.cn.ganga.offline.aiyouxi3nets.stub;

import com.belsanex.cn.ganga.offline.basic.IPR;
import com.belsanex.cn.ganga.offline.basic.IPW;
import com.belsanex.cn.ganga.offline.basic.SFUtilsInterface;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SFOfflineConfigLoader {
	public static class SFAiyouxiAppPayPoint {
		public int id;
		public int count;
		public int price;
		public int isRepeat;
		public String code;
		public String note;
		public int iPayType;
		public int iPayTime;
	}

	public static class SFAiyouxiAppPayInfo {
		public List<SFAiyouxiAppPayPoint> payPoints = new ArrayList<SFAiyouxiAppPayPoint>();
	}

	private static SFOfflineConfigLoader instance = null;
	private static SFAiyouxiAppPayInfo aiyouxiAppPayInfo = null;

	private SFOfflineConfigLoader() {

	}

	public static SFOfflineConfigLoader instance() {
		if (instance == null) {
			instance = new SFOfflineConfigLoader();
		}
		return instance;
	}

	public SFAiyouxiAppPayInfo getSFAiyouxiConfig() {
		try {
			if (aiyouxiAppPayInfo == null) {
				Class<SFOfflineConfigLoader> cla = SFOfflineConfigLoader.class;
				StringBuilder sb = new StringBuilder();
				sb.append(SFUtilsInterface.ba());
				sb.append(SFUtilsInterface.cc());
				sb.append("_");
				sb.append("aiyouxi_3nets");
				sb.append(".data");
				// The name is ba() + cc() + "_aiyouxi_3nets.data". Class.getResourceAsStream
				// resolves it relative to this class's package unless it starts with a slash.
				String resname = sb.toString();
				// A missing resource yields null here; the read below then throws, and the catch
				// turns that into a null return.
				InputStream ins = cla.getResourceAsStream(resname);
				IPW pw = SFUtilsInterface.iw();
				byte[] buffer = new byte[4096];
				while (true) {
					int realSize = ins.read(buffer, 0, buffer.length);
					if (realSize < 0) {
						break;
					} else if (realSize > 0) {
						pw.write(buffer, 0, realSize);
					}
				}
				if (!loadConfig(pw.toByteArray())) {
					aiyouxiAppPayInfo = null;
				}
			}
		} catch (Throwable t) {
			return null;
		}
		return aiyouxiAppPayInfo;
	}

	private boolean loadConfig(byte[] buf) {
		boolean isSuccess = false;
		try {
			// The result is assigned before parsing, so a failed parse leaves a partly filled
			// object behind. getSFAiyouxiConfig resets it to null whenever this method returns
			// false.
			aiyouxiAppPayInfo = new SFAiyouxiAppPayInfo();
			byte[] newbuf = SFUtilsInterface.d(buf, 7);
			IPR reader = SFUtilsInterface.ir(newbuf);
			int token = (int) reader.readU32();
			if (token == SFUtilsInterface.m()) {
				int count = reader.readU16();
				// Each record is read in stream order: count and id (U16 each), price (I32),
				// isRepeat (U16), then code and note (UTF-8 with a 2-byte length each), iPayType
				// (U16) and iPayTime (I32). In the stream, count comes before id.
				for (int i = 0; i < count; ++i) {
					SFAiyouxiAppPayPoint payPoint = new SFAiyouxiAppPayPoint();
					payPoint.count = reader.readU16();
					payPoint.id = reader.readU16();
					payPoint.price = reader.readI32();
					payPoint.isRepeat = reader.readU16();
					payPoint.code = reader.readUTF8AsStringWithLength(2);
					payPoint.note = reader.readUTF8AsStringWithLength(2);
					payPoint.iPayType = reader.readU16();
					payPoint.iPayTime = reader.readI32();
					aiyouxiAppPayInfo.payPoints.add(payPoint);
				}
				isSuccess = true;
			}
		} catch (Throwable t) {
		}
		return isSuccess;
	}
}
