/*
 * Hosts the five bottom-bar tabs. Each tab's fragment instance is created once in onCreate and
 * swapped into the container by show, which also recolors the tab labels. An empty job_no sends
 * the user back to LoginActivity before any layout is built. logoutClick installs a long-press
 * handler on the title that clears the login values and returns to LoginActivity.
 */
package com.talnerix.pro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.talnerix.pro.R;
import com.talnerix.pro.util.U;

/** 主框架：底部 5 Tab（扫码工作台 / 单据 / 盘点 / 查询 / 同步） */
public class MainActivity extends AppCompatActivity {
    private final Fragment[] pages = new Fragment[5];
    private final int[] ids = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5};
    private LinearLayout bar;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Guards against opening without a login or local-mode setup; LoginActivity fills job_no
        // in both cases.
        if (U.get(this, "job_no", "").isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class)); finish(); return;
        }
        setContentView(R.layout.activity_main);
        U.preloadVoices(this);   // 预加载语音
        TextView tvTitle = findViewById(R.id.tvTitle), tvSub = findViewById(R.id.tvSub);
        tvTitle.setText("工作台");
        tvSub.setText(U.get(this, "warehouse","") + " · " + U.get(this, "operator","") + " · " + U.get(this, "job_no",""));
        bar = findViewById(R.id.bottomBar);
        pages[0] = new ScanFragment();
        pages[1] = new OrdersFragment();
        pages[2] = new StocktakeFragment();
        pages[3] = new SearchFragment();
        pages[4] = new SyncFragment();
        // Tab i maps to pages[i], so ids and pages must stay in the same order.
        for (int i=0;i<ids.length;i++){ final int idx=i; findViewById(ids[i]).setOnClickListener(v->show(idx)); }
        show(0);
    }
    public void show(int idx){
        // The same fragment instance is reused on every switch. commitAllowingStateLoss lets a tab
        // tap go through even after the activity's state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, pages[idx]).commitAllowingStateLoss();
        for (int i=0;i<ids.length;i++){
            // Each tab view must contain a tvTab child; the selected one gets the accent color and
            // the rest get dim.
            TextView t=findViewById(ids[i]).findViewById(R.id.tvTab);
            t.setTextColor(getColor(i==idx? R.color.accent : R.color.dim));
        }
    }
    /** 长按标题"退出登录" */
    public void logoutClick(View v){
        // The long-press listener exists only after this method has run once. Logout leaves
        // cloud_mode untouched, so in local mode LoginActivity refills job_no with LOCAL and
        // returns straight here.
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setOnLongClickListener(vv->{
            androidx.appcompat.app.AlertDialog.Builder bld = new androidx.appcompat.app.AlertDialog.Builder(this);
            bld.setTitle("退出登录？")
               .setPositiveButton("退出", (d,w)->{
                    U.put(this,"job_no",""); U.put(this,"operator","");
                    U.put(this,"cloud_uid","0"); U.put(this,"cloud_phone",""); U.put(this,"cloud_tprefix","");
                    startActivity(new Intent(this, LoginActivity.class)); finish();
               })
               .setNegativeButton("取消", null)
               .show();
            // Returning true consumes the long press so no click fires after it.
            return true;
        });
    }
}
