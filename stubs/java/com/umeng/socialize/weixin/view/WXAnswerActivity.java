// Stand-in for the Umeng social library (not served by any registry): the activity the host's
// .wxapi.WXEntryActivity extends. The WeChat app starts it with its answer (extras "request_code",
// "result" = Activity.RESULT_OK or RESULT_CANCELED, and the user as in UMSsoHandler), which goes to
// the WeChat handler.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.socialize.bean.ServiceConfig;
import com.umeng.socialize.sso.UMSsoHandler;

public class WXAnswerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent answer = getIntent();
        int requestCode = answer.getIntExtra("request_code", 0);
        UMSsoHandler handler = new ServiceConfig().getSsoHandler(requestCode);
        if (handler != null) {
            handler.authorizeCallBack(requestCode, answer.getIntExtra("result", RESULT_CANCELED), answer);
        }
        finish();
    }
}
