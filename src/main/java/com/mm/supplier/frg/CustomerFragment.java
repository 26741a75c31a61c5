/*
 * Shows the paged customer list for users whose stored userType is "0", and a contact-service
 * panel for users of type "1". Search by keyboard action or button, pull-to-refresh and
 * scroll-load each start a MeimeiResource thread that asks HttpMeiMeiClient for one page and posts
 * the reply to handler h on the UI thread. h then replaces or appends customerList and notifies
 * the adapter. The fields condition, pageNo and isRefresh are shared between these paths:
 * getCustomerData resets to page 1 in refresh mode, onLoad steps pageNo up, and h steps it back
 * when a load fails.
 */
package com.mm.supplier.frg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.framework.adapter.CustomerAdapter;
import com.mm.supplier.R;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.entity.Customer;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.utils.IsNetworkUtils;
import com.mm.supplier.utils.UiTools;
import com.mm.supplier.view.ClearEditText;
import com.mm.supplier.view.RefreshListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 客户界面
 */
@SuppressLint("HandlerLeak")
public class CustomerFragment extends Fragment implements TextView.OnEditorActionListener,
        View.OnClickListener {

    /**
     * Each request takes this with it when it is made: true replaces the list and false appends
     * to it.
     */
    private boolean isRefresh = true;                         //是否是下拉刷新操作
    /**
     * Holds the URL-encoded text of the last search and is reused by refresh and scroll-load, so
     * paging stays within that search.
     */
    private String condition = "";                    //搜索条件
    /**
     * The page most recently requested, not the page last shown; onLoad raises it before the reply
     * arrives.
     */
    private int pageNo = 1;                                   //查询页面码（默认从1开始）

    private ImageView iv_back;                                           // 返回
    private TextView tv_title;                                              // 标题
    private RefreshListView lv;                                            //列表视图
    private LinearLayout l_customer;                                      //联系客服布局
    private RelativeLayout r_customer;                                   //整个搜索客户布局
    private ClearEditText et_search;                                     //输入搜索条件
    private ProgressBar bgb_customer;                                    //加载进度条
    private CustomerAdapter myAdapter;                                 //适配器
    private List<Customer> customerList;                                   //客户数据集
    private ImageView iv_search;                                          //搜索按钮
    private TextView tv_call;                                               //联系客服
    private String userType;

    /**
     * One shared client instance, used from the worker threads.
     */
    private HttpMeiMeiClient httpClient = HttpMeiMeiClient.getInstance(); //网络交互类

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Built here because initView hands this same list to the adapter; h later mutates it in
        // place, and notifyDataSetChanged makes the changes show.
        customerList = new ArrayList<Customer>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frg_customer, container, false);
        initView(v);

        // With no stored userType the default "" matches neither branch, so the layout keeps its
        // own visibility and no data is requested.
        userType = MeiMeiApplication.getInstance().sp.getString("userType", "");
        if ("0".equals(userType)) {
            r_customer.setVisibility(View.VISIBLE);
            l_customer.setVisibility(View.GONE);
            // Only type "0" fetches customers when the view is created.
            getCustomerData();
        } else if ("1".equals(userType)) {
            l_customer.setVisibility(View.VISIBLE);
            r_customer.setVisibility(View.GONE);
            tv_call.setOnClickListener(this);
        }

        return v;
    }

    /**
     * 获取全部客户数据
     */
    private void getCustomerData() {
        // Must be set before MeimeiResource is constructed, because the thread copies isRefresh in
        // its field initializer.
        isRefresh = true;
        pageNo = 1;
        new MeimeiResource(condition, pageNo).start();
    }

    /**
     * 初始化各个控件
     */
    private void initView(View parent) {
        iv_back = (ImageView) parent.findViewById(R.id.iv_back);
        tv_title = (TextView) parent.findViewById(R.id.tv_title);
        lv = (RefreshListView) parent.findViewById(R.id.lv_customer);
        et_search = (ClearEditText) parent.findViewById(R.id.et_search_customer);
        bgb_customer = (ProgressBar) parent.findViewById(R.id.pgb_customer);
        iv_search = (ImageView) parent.findViewById(R.id.iv_search_customer);
        r_customer = (RelativeLayout) parent.findViewById(R.id.r_customer);
        l_customer = (LinearLayout) parent.findViewById(R.id.l_customer);
        tv_call = (TextView) parent.findViewById(R.id.tv_call);

        iv_back.setVisibility(View.GONE);
        tv_title.setText(R.string.my_customer);

        // The adapter wraps customerList itself, not a copy, so changes made in h reach the list
        // view.
        myAdapter = new CustomerAdapter(getActivity(), customerList);
        lv.setAdapter(myAdapter);
        lv.setOnRefreshListener(refreshListener);
        lv.setOnLoadListener(onLoadListener);
        et_search.setOnEditorActionListener(this);
        iv_search.setOnClickListener(this);
        tv_call.setOnClickListener(this);
    }

    /**
     * 输入法搜索监听器
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean flag = false;
        // Only the search action is consumed; any other action returns false so the default editor
        // handling still runs.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            InputMethodManager imm = (InputMethodManager) et_search.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                            .getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

            // 需要把焦点从输入框本身移除
            et_search.setFocusable(false);
            // Turning focusability off drops the current focus, and enabling touch-mode focus lets
            // a later tap edit the field again.
            et_search.setFocusableInTouchMode(true);

            if (IsNetworkUtils.isNetworkAvailable(getActivity())) {
                // A search loads page 1 and replaces the list.
                condition = URLEncoder.encode(et_search.getText().toString().trim());
                getCustomerData();
            } else {
                UiTools.showToastInfo(getActivity(), "当前网络不可用");
            }
            flag = true;
        }
        return flag;
    }


    /**
     * 事件监听
     */
    @Override
    public void onClick(View clickView) {
        switch (clickView.getId()) {
            case R.id.tv_call:
                UiTools.callTel(getActivity());
                break;
            case R.id.iv_search_customer: //搜索按钮点击监听
                // Same search path as the keyboard action, but it leaves the soft keyboard and
                // focus as they are.
                if (IsNetworkUtils.isNetworkAvailable(getActivity())) {
                    condition = URLEncoder.encode(et_search.getText().toString().trim());
                    getCustomerData();
                } else {
                    UiTools.showToastInfo(getActivity(), "当前网络不可用");
                }
                break;

            default:
                break;
        }
    }

    /**
     * 下拉刷新
     */
    private RefreshListView.OnRefreshListener refreshListener = new RefreshListView.OnRefreshListener() {
        @Override
        public void toRefresh() {
            // new Handler() binds to the calling thread's Looper, so getCustomerData runs one
            // second later on that thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getCustomerData();
                }
            }, 1000);
        }
    };

    /**
     * 滚动加载
     */
    private RefreshListView.OnLoadListener onLoadListener = new RefreshListView.OnLoadListener() {
        @Override
        public void onLoad() {
            // Set false before the request so the reply appends. A failed load gives its page
            // back, so the next load asks for it again.
            isRefresh = false;
            // Pre-increment makes the request carry the new page: after page 1 is shown, pageNo
            // becomes 2 and page 2 is asked for.
            new MeimeiResource(condition, ++pageNo).start();
        }
    };

    /**
     * The network call runs off the UI thread. condition, pageNo and isRefresh are copied at
     * construction, so later field changes don't alter a request in flight.
     */
    private class MeimeiResource extends Thread {
        private String condition;
        private int pageNo;
        /**
         * Field initializers run before the constructor body, capturing the outer flag at creation
         * time, not when run() starts.
         */
        private boolean isRefresh = CustomerFragment.this.isRefresh;

        public MeimeiResource(String condition, int pageNo) {
            this.condition = condition;
            this.pageNo = pageNo;
        }

        @Override
        public void run() {
            super.run();
            try {
                // A success posts what=0 with the result, possibly null. Any exception posts -1.
                // Both carry this request's refresh flag (arg1) and page (arg2).
                Message m = Message.obtain(h, 0, isRefresh ? 1 : 0, pageNo);
                m.obj = httpClient.getMeimeiResource(condition, pageNo);
                h.sendMessage(m);
            } catch (Exception e) {
                e.printStackTrace();
                // The failure message carries the same flag and page as a success would, so h can
                // undo the right page.
                h.obtainMessage(-1, isRefresh ? 1 : 0, pageNo).sendToTarget();
            }
        }
    }

    /**
     * 根据搜索返回的数据展示（处理搜索返回的数据）
     */
    private Handler h = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Decoded from the message rather than the field, so a newer request that changed the
            // field cannot redirect this reply.
            boolean isRefresh = msg.arg1 == 1;
            switch (msg.what) {
                case 0:
                    bgb_customer.setVisibility(View.GONE);
                    lv.setVisibility(View.VISIBLE);
                    // Unchecked cast: getMeimeiResource must return a List<Customer> or null.
                    List<Customer> cacheList = (List<Customer>) msg.obj;
                    if (cacheList != null) {
                        int resultSize = cacheList.size();
                        // The request's own mode decides between replace and append.
                        if (isRefresh) {
                            // Refresh and search always start from page 1, so the old rows are
                            // dropped before the new page is added.
                            customerList.clear();
                            lv.onRefreshComplete();
                        } else {
                            lv.onLoadComplete();
                        }
                        customerList.addAll(cacheList);
                        myAdapter.notifyDataSetChanged();
                        if (resultSize > 0) {
                            // Passes the number of rows in this page to the list view, not the
                            // total shown.
                            lv.setResultSize(resultSize);
                            lv.setBackground(null);
                        } else {
                            // Any empty page sets the bitmap_nom background, in either mode.
                            lv.setBackgroundResource(R.drawable.bitmap_nom);
                        }
                    } else {
                        // A null result leaves customerList untouched; only the indicator is
                        // completed and the background is set.
                        if (isRefresh) {
                            lv.onRefreshComplete();
                        } else {
                            lv.onLoadComplete();
                        }
                        lv.setBackgroundResource(R.drawable.bitmap_nom);
                    }
                    break;
                case -1:
                    // The request failed: its indicator is completed, a failed load gives its page
                    // back, and the user is told.
                    bgb_customer.setVisibility(View.GONE);
                    lv.setVisibility(View.VISIBLE);
                    if (isRefresh) {
                        lv.onRefreshComplete();
                    } else {
                        lv.onLoadComplete();
                        // The page is given back only if pageNo still equals the failed page.
                        // Example: loads for pages 2 and 3 are both in flight and page 2 fails
                        // after pageNo is already 3, so pageNo stays 3. If a refresh has reset
                        // pageNo to 1, it is not lowered to 0.
                        if (pageNo == msg.arg2) {
                            pageNo--;
                        }
                    }
                    // Uses the list view's context to build the toast.
                    UiTools.showToastInfo(lv.getContext(), "加载客户信息失败");
                    break;
                default:
                    break;
            }
        }
    };
}
