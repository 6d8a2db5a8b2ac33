/*
 * Shows a static contact screen with a fixed title, a back button and a hidden clear button. A tap
 * on the website row opens the text of that row's first child view as a URI in whichever app
 * handles ACTION_VIEW.
 */
package com.telvovex.posonline.szb.view.mainytmb.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvovex.posonline.szb.R;
import com.telvovex.posonline.szb.base.BaseActivity;
import com.telvovex.posonline.szb.util.DensityUtil;

public class TelUsActivity extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lianxi_we_activity);
        initView();
        initListen();
    }
    
    private void initView(){
        RelativeLayout rl_head = (RelativeLayout) findViewById(R.id.head);
        // Below API 19 the header is fixed at 48dp in pixels. The cast assumes the head view sits
        // in a LinearLayout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {  
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rl_head.getLayoutParams();  
            lp.height = DensityUtil.dip2px(TelUsActivity.this, 48);
            rl_head.setLayoutParams(lp);  
        } 
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getResources().getString(R.string.lianxi_women_exit));
        findViewById(R.id.tv_clear).setVisibility(View.GONE);
    }
    
    private void initListen(){
        findViewById(R.id.tv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.oppsite_sliding_in, R.anim.oppsite_sliding_out);
            }
        });
    }
    
    /**
     * Only ll_wangzhan is handled; taps on any other view fall to default and do nothing.
     */
    public void doClick(View view){
        switch (view.getId()) {
            case R.id.ll_wangzhan:
                // 打开第一个子视图中显示的网址
                TextView wangZhanText=(TextView) ((LinearLayout) view).getChildAt(0);
                Intent viewWebIntent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(wangZhanText.getText().toString());
                viewWebIntent.setData(uri);
                // If no installed app handles the parsed URI, startActivity throws
                // ActivityNotFoundException, and nothing here catches it.
                startActivity(viewWebIntent);
                break;
    
            default:
                break;
        }
    }
}
