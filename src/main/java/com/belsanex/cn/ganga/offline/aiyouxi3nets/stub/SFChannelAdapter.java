/*
 * Supplies this package's basic, pay and logo adapters through the SFIAdapterFactory interface.
 * Each create method ignores its context and tag, builds its adapter on the first call and returns
 * the same cached instance afterwards. If construction throws, the error is printed and null is
 * returned, and the field stays null so the next call tries again. getId hands the fixed id bytes,
 * as a string, to SFUtilsInterface.pl, and getType returns the fixed value 21.
 */
package com.belsanex.cn.ganga.offline.aiyouxi3nets.stub;

import android.content.Context;

import com.belsanex.cn.ganga.offline.basic.SFBasicAdapter;
import com.belsanex.cn.ganga.offline.basic.SFIAdapterFactory;
import com.belsanex.cn.ganga.offline.basic.SFILogoAdapter;
import com.belsanex.cn.ganga.offline.basic.SFPayAdapter;
import com.belsanex.cn.ganga.offline.basic.SFUtilsInterface;

public class SFChannelAdapter implements SFIAdapterFactory {
	private static final byte[] id = new byte[] { '{', 'A', '7', 'A', '2', 'D',
			'1', '0', '9', '-', 'D', 'C', '9', '3', 'B', 'C', 'D', 'B', '}' };
	private SFBasicAdapter basicAdapterAiyouxi;
	private SFOfflinePayAdapter payAdapterAiyouxi;
	private SFOfflineILogoAdapter logoAdapterAiyouxi;

	@Override
	public SFBasicAdapter createBasicAdapter(Context context,
			String tag) {
		SFBasicAdapter adapter = null;
		try {
			if (basicAdapterAiyouxi == null)
				basicAdapterAiyouxi = new SFOfflineBasicAdapter();
			adapter = basicAdapterAiyouxi;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return adapter;
	}

	@Override
	public SFPayAdapter createPayAdapter(Context context, String tag) {
		SFPayAdapter adapter = null;
		try {
			if (payAdapterAiyouxi == null)
				payAdapterAiyouxi = new SFOfflinePayAdapter();
			adapter = payAdapterAiyouxi;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return adapter;
	}

	@Override
	public SFILogoAdapter createLogoAdapter(Context context, String tag) {
		SFILogoAdapter adapter = null;
		try {
			if (logoAdapterAiyouxi == null)
				logoAdapterAiyouxi = new SFOfflineILogoAdapter();
			adapter = logoAdapterAiyouxi;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return adapter;
	}

	@Override
	public long getId() {
		return SFUtilsInterface.pl(new String(id));
	}

	@Override
	public int getType() {
		return 21;
	}
}
