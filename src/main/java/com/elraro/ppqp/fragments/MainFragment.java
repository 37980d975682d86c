/*
 * Shows a paged, two-column grid of items loaded from a remote JSON source, cycles advertisement
 * images as the screen background, and warns when the client's service period is ending or has
 * ended. A background thread downloads and parses the data, falling back to the one-argument
 * JsonUtil.handleJson overload on failure. It then posts a delayed message to the handler. The
 * handler hides the progress bar, installs the pager adapter, starts the ad rotation and runs the
 * expiry check. The fields mData and mAdData are written by that thread and read afterwards by the
 * handler.
 */
package com.elraro.ppqp.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.elraro.core.model.Item;
import com.elraro.core.utils.JsonUtil;
import com.elraro.core.utils.activity.ActivityUtils;
import com.elraro.ppqp.ClientApplication;
import com.elraro.ppqp.GridViewAdapter;
import com.elraro.ppqp.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.LinkedList;

/**
 * 主页面
 */
public class MainFragment extends Fragment {
    /**
     * 分割符
     */
    private static final String SPLIT_BLANK = " ";
    private static final int WHAT_GET_DATA_FINISHED = 11111;
    /**
     * Pages of items: each inner list is one pager page of at most eight items, built by handle().
     */
    private LinkedList<LinkedList<Item>> mData;
    /**
     * 加载数据
     */
    private ProgressBar mProgressBar;
    private ViewPager mViewPager;
    private DisplayMetrics mDisplayMetrics;
    /**
     * Despite its name this is 30 days in seconds (2,592,000), and it is compared against a
     * difference in seconds, not milliseconds.
     */
    private static long ONE_MONTH_IN_MM = 30 * 24 * 60 * 60;//30天
    private boolean mIsExpired = false;
    private LinkedList<Item> mAdData;
    /**
     * Index of the next ad to show, wrapped modulo the ad count after each successful load.
     */
    private int mPosition = 0;
    private Runnable mSwapRunnable = new Runnable() {

        @Override
        public void run() {
            // Loads the current ad at full screen size, with no error listener. The next swap is
            // scheduled only from the success callback, so a failed load ends the rotation.
            final Item item = mAdData.get(mPosition);
            ImageRequest request = new ImageRequest(item.img, new Response.Listener<Bitmap>() {

                @Override
                public void onResponse(Bitmap response) {
                    FrameLayout decorView = getActivity().findViewById(android.R.id.content);
                    View frameContainer = getActivity().findViewById(R.id.frame_container);
                    ViewGroup parent = (ViewGroup) frameContainer.getParent();
                    // The parent of the fragment container is made transparent so the bitmap set
                    // on the activity's content frame shows through.
                    parent.setBackgroundColor(Color.TRANSPARENT);
                    decorView.setBackgroundDrawable(new BitmapDrawable(response));
                    mHandler.postDelayed(mSwapRunnable, 4000);
                    // Advances and wraps the index; with 3 ads, position 2 becomes 0.
                    mPosition = (++mPosition % mAdData.size());
                }

            }, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, null, null);
            // Each swap creates and starts a new Volley queue.
            RequestQueue mQueue = Volley.newRequestQueue(getActivity());
            mQueue.add(request);
            mQueue.start();
        }
    };
    /**
     * Bound to the looper of the thread that constructs the fragment. It reacts to any message
     * without checking its what value.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mProgressBar.setVisibility(View.GONE);
            GridPagerAdapter adapter = new GridPagerAdapter(mData);
            mViewPager.setAdapter(adapter);
            // The rotation starts only when at least one ad was parsed.
            if (mAdData != null && mAdData.size() > 0) {
                mHandler.post(mSwapRunnable);
            }
            // The static application flag limits the expiry check to once for as long as the flag
            // stays true, even if the fragment is recreated.
            if (!ClientApplication.mHasShowExpiredDialog) {
                checkServiceExpireTime();
                ClientApplication.mHasShowExpiredDialog = true;
            }
        }
    };

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        new GetDataThread().start();
    }

    /**
     * 添加进度条
     */
    private void addProgressBar() {
        // The spinner is added to the activity's content frame, not the fragment's view, and is
        // later hidden with GONE rather than removed.
        mProgressBar = new ProgressBar(getActivity());
        FrameLayout decorView = getActivity().findViewById(android.R.id.content);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        decorView.addView(mProgressBar, lp);
    }

    private void initView(View rootView) {
        mDisplayMetrics = getResources().getDisplayMetrics();
        mViewPager = rootView.findViewById(R.id.vp_pager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's root layout parameters are not applied until
        // the fragment manager attaches the view.
        View rootView = inflater.inflate(R.layout.fragment_main,
                null);
        initView(rootView);
        addProgressBar();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so mProgressBar and mViewPager already exist when the loading
        // thread finishes.
        initData();
        setListener();
    }

    private void setListener() {
    }

    class GetDataThread extends Thread {
        @Override
        public void run() {
            // An empty URL skips the network step and goes straight to the local fallbacks below.
            String url = MainFragment.this.getActivity().getString(R.string.data_url);
            if (!TextUtils.isEmpty(url)) {

                try {
                    URL uc = new URL(url);
                    HttpURLConnection httpConnection = (HttpURLConnection) uc.openConnection();
                    httpConnection.setConnectTimeout(5 * 1000);
                    httpConnection.setReadTimeout(5 * 1000);
                    // Only HTTP 200 is read; other codes leave both fields null for the fallbacks.
                    // Lines are joined without separators.
                    if (HttpURLConnection.HTTP_OK == httpConnection.getResponseCode()) {
                        InputStream in = httpConnection.getInputStream();
                        InputStreamReader isr = new InputStreamReader(in, "UTF-8");
                        BufferedReader reader = new BufferedReader(isr);
                        String buffer;
                        StringBuffer sBuffer = new StringBuffer();
                        while ((buffer = reader.readLine()) != null) {
                            sBuffer.append(buffer);
                        }
                        reader.close();
                        if (!TextUtils.isEmpty(sBuffer)) {
                            mData = handle(JsonUtil.handleJson(sBuffer.toString(), "datas"));
                            mAdData = JsonUtil.handleJson(sBuffer.toString(), "ads");
                            // The expiry date from the server, when present, overrides the one in
                            // resources during checkServiceExpireTime.
                            ClientApplication.mExpireTime = JsonUtil.getExpireTime(sBuffer.toString());
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A network or parse failure falls back to locally sourced item data; ads are
                    // covered by the null check further down.
                    try {
                        mData = handle(JsonUtil.handleJson("datas"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }


            }
            // Also covers a non-200 response or an empty body, where no exception was thrown but
            // nothing was assigned.
            if (mData == null) {
                try {
                    mData = handle(JsonUtil.handleJson("datas"));
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
            if (mAdData == null) {
                try {
                    mAdData = JsonUtil.handleJson("ads");
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
            // The one-second delay keeps the spinner visible at least that long before the handler
            // builds the pager.
            mHandler.sendEmptyMessageDelayed(WHAT_GET_DATA_FINISHED, 1000);
        }
    }

    /**
     * 处理数据
     */
    private LinkedList<LinkedList<Item>> handle(LinkedList<Item> data) {
        // Splits the flat list into pages of eight. With 19 items, polling yields pages of 8, 8
        // and 3. The input list is drained, and the field mData is overwritten as a side effect.
        int ITEM_DATA_COUNT = 8;
        mData = new LinkedList<LinkedList<Item>>();
        // Fewer than eight items, including none, become a single page holding the original list.
        if (data.size() < ITEM_DATA_COUNT) {
            mData.add(data);
        } else {
            while (data.size() > 0) {
                LinkedList<Item> items = new LinkedList<Item>();
                for (int i = 0; i < ITEM_DATA_COUNT; i++) {
                    Item item = data.poll();
                    if (item != null) {
                        items.addLast(item);
                    }
                }
                // Guards against adding an empty page once the input runs out.
                if (items.size() > 0)
                    mData.add(items);
            }
        }
        if (mData.size() == 0) {
            mData = null;
        }
        return mData;
    }

    class GridPagerAdapter extends PagerAdapter {

        private LinkedList<LinkedList<Item>> mData;

        public GridPagerAdapter(LinkedList<LinkedList<Item>> list) {
            this.mData = list;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a frame holding a two-column grid. With density 2, padding is 20 px,
            // vertical spacing 10 px and left padding 60 px. The grid width is the screen width
            // minus 100 dp, so 1080 px becomes 880 px.
            FrameLayout frameLayout = new FrameLayout(getActivity());
            GridView gridView = new GridView(getActivity());
            int padding = (int) (10f * mDisplayMetrics.density);
            gridView.setNumColumns(2);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setHorizontalSpacing(padding);
            gridView.setVerticalSpacing(padding / 2);
            gridView.setPadding(padding * 3, 0, 0, 0);
            GridViewAdapter gridAdapter = new GridViewAdapter(getActivity(), mData.get(position));
            gridView.setAdapter(gridAdapter);
            int width = (int) (mDisplayMetrics.widthPixels - 50 * 2f * mDisplayMetrics.density);
            // The returned frame is the key object that isViewFromObject compares by identity and
            // that destroyItem removes.
            frameLayout.addView(gridView, new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT));
            container.addView(frameLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            return frameLayout;
        }
    }

    private void showExpireDialog(boolean isExpired) {
        // The dialog cannot be cancelled by touch or by the default back handling. In the expired
        // case its OK button is the only way out.
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_expire_time, null);
        dialog.setContentView(contentView);
        Button btnOk = (Button) contentView.findViewById(R.id.btn_ok);
        if (isExpired) {
            TextView tvText = (TextView) contentView.findViewById(R.id.tv_text);
            tvText.setText("你的客户端已过服务期限，暂时无法使用!");
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // OK exits the client through ActivityUtils and finishes the hosting activity.
                    ActivityUtils.getInstance().exitClient(getActivity());
                    getActivity().finish();
                }
            });
        } else {
            // In the warning case the back key is handled explicitly to dismiss, since
            // setCancelable(false) would otherwise block it.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialogInterface.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }

    /**
     * 检查服务期限
     */
    public void checkServiceExpireTime() {
        // The resource date is the default; a non-empty server value replaces it. Values without a
        // hyphen skip the check entirely.
        String expireTime = getString(R.string.enddate).trim();
        if (!TextUtils.isEmpty(ClientApplication.mExpireTime)) {
            expireTime = ClientApplication.mExpireTime;
        }
        if (expireTime.contains("-")) {
            // Hyphens become spaces before splitting, giving year, month and day parts.
            // Non-numeric parts make parseInt throw.
            String[] datas = expireTime.replaceAll("-", SPLIT_BLANK).split(SPLIT_BLANK);
            if (datas.length >= 3) {
                int year = Integer.parseInt(datas[0]);
                int monthOfYear = Integer.parseInt(datas[1]);
                int dayOfMonth = Integer.parseInt(datas[2]);
                Calendar calendar = Calendar.getInstance();
                // Calendar months are zero-based, so month 6 becomes index 5. The time of day
                // stays at the current instant because only year, month and day are set.
                calendar.set(year, monthOfYear - 1, dayOfMonth);
                System.out.println(calendar.getTimeInMillis() + "\n" + System.currentTimeMillis());
                long diff = (calendar.getTimeInMillis() - System.currentTimeMillis());
                // A negative difference means the date has passed, and the blocking expired dialog
                // is shown.
                mIsExpired = diff < 0;
                if (mIsExpired) {
                    showExpireDialog(mIsExpired);
                } else if (diff / 1000 < ONE_MONTH_IN_MM) {
                    showExpireDialog(false);
                }
            }
        }
    }
}
