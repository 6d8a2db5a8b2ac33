/*
 * Fetches one car record from the server for MyApplication.terId and shows its fields in a screen
 * of read-only text views. onCreate inflates the layout, looks up every view, wires the back
 * button and only then starts a MyAsyncTask of type 0. The task shows a shared LoadingDialog, runs
 * the HTTP call off the main thread, then on the main thread dismisses the dialog, reads the
 * reply's "Car" JSON object and writes each field into its matching text view. A failed request
 * and a reply that cannot be parsed both end in the same network toast.
 */
package com.telvovex.posonline.szb.view.mainytmb.main;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvovex.posonline.szb.R;
import com.telvovex.posonline.szb.application.MyApplication;
import com.telvovex.posonline.szb.base.BaseActivity;
import com.telvovex.posonline.szb.custom.LoadingDialog;
import com.telvovex.posonline.szb.custom.MyToast;
import com.telvovex.posonline.szb.util.DensityUtil;
import com.telvovex.posonline.szb.util.HttpUtil;

import org.json.JSONObject;

/**
* 爱车档案
*/
public class CarInfoActivity extends BaseActivity{
    private TextView car_info_PlateNo;//车牌
    private TextView car_info_VIN;//车架号(VIN)
    private TextView car_info_BrandCode;//品牌代码
    private TextView car_info_Model;//车型
    private TextView car_info_Displacement;//排气量
    private TextView car_info_Color;//颜色
    private TextView car_info_SetupTime;//出厂时间
    private TextView car_info_BuyTime;//购买时间
    private TextView car_info_EngineNumber;//发动机号
    private TextView car_info_RegCertNumber;//行驶证号
    private TextView car_info_Contact;//联系人
    private TextView car_info_Tel;//手机
    private TextView car_info_IDCard;//身份证
    private TextView car_info_EmergencyContactName;//紧急联系人
    private TextView car_info_EmergencyContactMobile;//紧急联系人电话
    private TextView car_info_Addr;//地址
    private TextView car_info_Remark;//备注
    /**
     * Built in onCreate from the application context and used only by doInBackground, so it exists
     * before any task runs.
     */
    private HttpUtil http;
    /**
     * Created lazily by the first onPreExecute and reused by later tasks. onPostExecute dismisses
     * it without a null check, which holds because onPreExecute always runs first on the same
     * task.
     */
    public LoadingDialog load;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_info_activity);
        http = new HttpUtil(getApplicationContext());
        initView();
        initListen();
        // Started after initView so that the text views are already assigned when onPostExecute
        // writes to them.
        new MyAsyncTask(0).execute();
    }
    
    private void initView(){
        RelativeLayout rl_head = (RelativeLayout) findViewById(R.id.head);
        // Below API 19 the header height is forced to 48dp, converted to pixels for this screen's
        // density. The cast only works while the head view's parent is a LinearLayout; any other
        // parent throws ClassCastException here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {  
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rl_head.getLayoutParams();  
            lp.height = DensityUtil.dip2px(CarInfoActivity.this, 48);
            rl_head.setLayoutParams(lp);  
        } 
        car_info_PlateNo = (TextView) findViewById(R.id.car_info_PlateNo);
        car_info_VIN = (TextView) findViewById(R.id.car_info_VIN);
        car_info_BrandCode = (TextView) findViewById(R.id.car_info_BrandCode);
        car_info_Model = (TextView) findViewById(R.id.car_info_Model);
        car_info_Displacement = (TextView) findViewById(R.id.car_info_Displacement);
        car_info_Color = (TextView) findViewById(R.id.car_info_Color);
        car_info_SetupTime = (TextView) findViewById(R.id.car_info_SetupTime);
        car_info_BuyTime = (TextView) findViewById(R.id.car_info_BuyTime);
        car_info_EngineNumber = (TextView) findViewById(R.id.car_info_EngineNumber);
        car_info_RegCertNumber = (TextView) findViewById(R.id.car_info_RegCertNumber);
        car_info_Contact = (TextView) findViewById(R.id.car_info_Contact);
        car_info_Tel = (TextView) findViewById(R.id.car_info_Tel);
        car_info_IDCard = (TextView) findViewById(R.id.car_info_IDCard);
        car_info_EmergencyContactName = (TextView) findViewById(R.id.car_info_EmergencyContactName);
        car_info_EmergencyContactMobile = (TextView) findViewById(R.id.car_info_EmergencyContactMobile);
        car_info_Addr = (TextView) findViewById(R.id.car_info_Addr);
        car_info_Remark = (TextView) findViewById(R.id.car_info_Remark);
    }
    
    private void initListen(){
        findViewById(R.id.tv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called straight after finish, it sets the animation used while this screen
                // closes.
                overridePendingTransition(R.anim.oppsite_sliding_in, R.anim.oppsite_sliding_out);
            }
        });
    }
    /**
     * A non-static inner class, so it reads http, load and the text views of the enclosing
     * activity. type picks the request: only 0 is handled, and any other value makes no call and
     * only shows and then dismisses the dialog.
     */
    class MyAsyncTask extends AsyncTask<String, String, Object> {
        int type;
        public MyAsyncTask(int type){
            this.type=type;
        }
    
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (load == null) {
                load = new LoadingDialog(CarInfoActivity.this);
            }
            load.show();
        }
    
        @Override
        protected Object doInBackground(String... params) {
            // Stays null when the request throws. onPostExecute then shows the network message.
            String s = null;
            try {
                if(type==0){
                    // terId is joined into the query string as-is, with no URL encoding. Whatever
                    // string executeVolley returns becomes the result passed to onPostExecute.
                    s = http.executeVolley("get","ter/GetDetail?id="+MyApplication.terId+"&key=YOUR_API_KEY",null);
                }
            } catch (Exception e) {
                // The exception is only logged here; the null result carries the failure on to
                // onPostExecute.
                e.printStackTrace();
            }
            return s;
        }
    
        @Override
        protected void onPostExecute(Object result) {
            // Dismissed before anything else, so the dialog closes on every outcome, including the
            // toast paths below.
            load.dismiss();
            try {
                if (type==0) {
                    // A null result (the request failed) shows the network message. An empty reply
                    // leaves the fields blank and shows no toast.
                    if (result != null) {
                        String car_result = (String) result;
                        if(!TextUtils.isEmpty(car_result)){
                            // A reply that is not a JSON object throws JSONException, which goes
                            // to the catch below.
                            JSONObject obj = new JSONObject(car_result);
                            // getJSONObject throws when "Car" is missing or is not an object, so
                            // such a reply also shows the network toast even though the request
                            // itself succeeded.
                            JSONObject car = obj.getJSONObject("Car");
                            // These locals share the names of the TextView fields and hide them
                            // for the rest of this block.
                            String car_info_PlateNo;//车牌
                            String car_info_VIN;//车架号(VIN)
                            String car_info_BrandCode;//品牌代码
                            String car_info_Model;//车型
                            String car_info_Displacement;//排气量
                            String car_info_Color;//颜色
                            String car_info_SetupTime;//出厂时间
                            String car_info_BuyTime;//购买时间
                            String car_info_EngineNumber;//发动机号
                            String car_info_RegCertNumber;//行驶证号
                            String car_info_Contact;//联系人
                            String car_info_Tel;//手机
                            String car_info_IDCard;//身份证
                            String car_info_EmergencyContactName;//紧急联系人
                            String car_info_EmergencyContactMobile;//紧急联系人电话
                            String car_info_Addr;//地址
                            String car_info_Remark;//备注
                            // JSON 中的 null 值显示为空
                            if(car.optString("PlateNo").equals("null")){car_info_PlateNo="";}else{car_info_PlateNo=car.optString("PlateNo");}
                            if(car.optString("VIN").equals("null")){car_info_VIN="";}else{car_info_VIN=car.optString("VIN");}
                            if(car.optString("BrandCode").equals("null")){car_info_BrandCode="";}else{car_info_BrandCode=car.optString("BrandCode");}
                            if(car.optString("Model").equals("null")){car_info_Model="";}else{car_info_Model=car.optString("Model");}
                            if(car.optString("Displacement").equals("null")){car_info_Displacement="";}else{car_info_Displacement=car.optString("Displacement");}
                            if(car.optString("Color").equals("null")){car_info_Color="";}else{car_info_Color=car.optString("Color");}
                            if(car.optString("SetupTime").equals("null")){car_info_SetupTime="";}else{car_info_SetupTime=car.optString("SetupTime");}
                            if(car.optString("BuyTime").equals("null")){car_info_BuyTime="";}else{car_info_BuyTime=car.optString("BuyTime");}
                            if(car.optString("EngineNumber").equals("null")){car_info_EngineNumber="";}else{car_info_EngineNumber=car.optString("EngineNumber");}
                            if(car.optString("RegCertNumber").equals("null")){car_info_RegCertNumber="";}else{car_info_RegCertNumber=car.optString("RegCertNumber");}
                            if(car.optString("Contact").equals("null")){car_info_Contact="";}else{car_info_Contact=car.optString("Contact");}
                            if(car.optString("Tel").equals("null")){car_info_Tel="";}else{car_info_Tel=car.optString("Tel");}
                            if(car.optString("IDCard").equals("null")){car_info_IDCard="";}else{car_info_IDCard=car.optString("IDCard");}
                            if(car.optString("EmergencyContactName").equals("null")){car_info_EmergencyContactName="";}else{car_info_EmergencyContactName=car.optString("EmergencyContactName");}
                            if(car.optString("EmergencyContactMobile").equals("null")){car_info_EmergencyContactMobile="";}else{car_info_EmergencyContactMobile=car.optString("EmergencyContactMobile");}
                            if(car.optString("Addr").equals("null")){car_info_Addr="";}else{car_info_Addr=car.optString("Addr");}
                            if(car.optString("Remark").equals("null")){car_info_Remark="";}else{car_info_Remark=car.optString("Remark");}
                            // The CarInfoActivity.this prefix is needed to reach the fields,
                            // because the plain names now refer to the String locals above.
                            CarInfoActivity.this.car_info_PlateNo.setText(car_info_PlateNo);
                            CarInfoActivity.this.car_info_VIN.setText(car_info_VIN);
                            CarInfoActivity.this.car_info_BrandCode.setText(car_info_BrandCode);
                            CarInfoActivity.this.car_info_Model.setText(car_info_Model);
                            CarInfoActivity.this.car_info_Displacement.setText(car_info_Displacement);
                            CarInfoActivity.this.car_info_Color.setText(car_info_Color);
                            CarInfoActivity.this.car_info_SetupTime.setText(car_info_SetupTime);
                            CarInfoActivity.this.car_info_BuyTime.setText(car_info_BuyTime);
                            CarInfoActivity.this.car_info_EngineNumber.setText(car_info_EngineNumber);
                            CarInfoActivity.this.car_info_RegCertNumber.setText(car_info_RegCertNumber);
                            CarInfoActivity.this.car_info_Contact.setText(car_info_Contact);
                            CarInfoActivity.this.car_info_Tel.setText(car_info_Tel);
                            CarInfoActivity.this.car_info_IDCard.setText(car_info_IDCard);
                            CarInfoActivity.this.car_info_EmergencyContactName.setText(car_info_EmergencyContactName);
                            CarInfoActivity.this.car_info_EmergencyContactMobile.setText(car_info_EmergencyContactMobile);
                            CarInfoActivity.this.car_info_Addr.setText(car_info_Addr);
                            CarInfoActivity.this.car_info_Remark.setText(car_info_Remark);
                        }
                    } else {
                        MyToast.makeText(getResources().getString(R.string.disconnectnet));
                    }
                }
            } catch (Exception e) {
                // Any exception in parsing or in setting the text lands here and shows the same
                // message as a failed request, so the two cases cannot be told apart on screen.
                MyToast.makeText(getResources().getString(R.string.disconnectnet));
            }
        }
    }
}
