// Stand-in for the Umeng social library (not served by any registry): a share to the WeChat circle.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.ShareContent;

public class CircleShareContent extends ShareContent {
}
