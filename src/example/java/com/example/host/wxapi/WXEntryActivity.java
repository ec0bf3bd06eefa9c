package com.example.host.wxapi;

import com.umeng.socialize.weixin.view.WXAnswerActivity;

/**
 * The game's WeChat entry: the WeChat app answers here, and the social library takes the answer.
 */
public class WXEntryActivity extends WXAnswerActivity {
}
