/*
 * Shows the about screen with a service-expiry line whose date part is drawn in red. The date
 * comes from the static ClientApplication.mExpireTime when that is non-empty, and from the enddate
 * string resource otherwise. Other activities open this screen through actionAbout.
 */
package com.elraro.ppqp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class AboutActivity extends Activity {

    /**
     * Fixed label that precedes the date; its length marks where the red span starts.
     */
    private final static String SERVICE_EXPIRE_TIME = "服务到期时间：";

    private ImageButton mIBtnBack;
    private TextView mTvAbout;
    private TextView mTvExpireTime;

    public static void actionAbout(Activity from) {
        Intent it = new Intent(from, AboutActivity.class);
        from.startActivity(it);
    }

    private void initView() {
        mTvAbout = findViewById(R.id.tv_about);
        mTvExpireTime = findViewById(R.id.tv_expire_time);
        mIBtnBack = findViewById(R.id.ibtn_back);
        // The back button only closes this activity, returning to whichever one launched it.
        mIBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initView();
        String defExpire = getString(R.string.enddate);
        // TextUtils.isEmpty treats both null and "" as missing, so either falls back to the
        // resource value.
        String expireTime = !TextUtils.isEmpty(ClientApplication.mExpireTime) ? ClientApplication.mExpireTime
                : defExpire;
        SpannableStringBuilder spanText = new SpannableStringBuilder(SERVICE_EXPIRE_TIME + expireTime);
        // The span runs from the end of the label to the end of the text, so with this 7-character
        // label and a 10-character date, indices 7 to 17 turn red.
        spanText.setSpan(new ForegroundColorSpan(Color.RED), SERVICE_EXPIRE_TIME.length(), spanText.length(),
                Spanned.SPAN_MARK_POINT);
        mTvExpireTime.setText(spanText);
    }
}
