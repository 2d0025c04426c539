package com.mivitra.taxidriver.client.feature.receipt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.ServiceUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The driver's closed receipts, loaded num at a time from offset start with
 * "listTicketsByUserAndStatus". A row opens ReceiptDetailActivity with the receipt.
 */
public class ReceiptFragment extends DriverFragment implements AbsListView.OnScrollListener {

    @InjectView(R.id.lvReceipt)
    ListView mListViewReceipt;
    private ReceiptAdapter mReceiptAdapter;
    private int start = 0;
    private int num = 20;
    /**
     * Set while a page is being fetched, so repeated onScroll calls don't request it twice.
     */
    private boolean mIsLoadMore;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.menuReceipts);
        mReceiptAdapter = new ReceiptAdapter(getActivity());
        mListViewReceipt.setAdapter(mReceiptAdapter);
        mListViewReceipt.setOnScrollListener(this);
        getListReceipt(start, num);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.receipt_activity;
    }

    /**
     * Asks for the closed (completed) tickets of the signed-in driver.
     */
    private void getListReceipt(int start, int num) {
        HashMap<String, String> hashMap = UserInfoDB.getInstance(getActivity()).getUserIdAndFleetId();
        JSONObject jsonObject = ServiceUtil.getJSONGetListReceipt(start, hashMap.get("userId"),
                hashMap.get("fleetId"), Receipt.COMPLETE, num);
        callSocket(new RequestEvent(jsonObject, QUPService.ACTION_GET_LIST_RECEIPT, this));
    }

    @OnItemClick(R.id.lvReceipt)
    void onItemClick(int position) {
        Intent intent = new Intent(getActivity(), ReceiptDetailActivity.class);
        intent.putExtra("receipt", mReceiptAdapter.getItem(position));
        startActivity(intent);
    }

    @Override
    public void onSocketResponse(String action, Object data) {
        switch (action) {
            case QUPService.ACTION_GET_LIST_RECEIPT:
                getListReceiptResponse(data);
                break;
        }
    }

    /**
     * Clears the pending flag so reaching the end of the list can request the page again.
     */
    @Override
    public void onRequestNetworkError() {
        super.onRequestNetworkError();
        mIsLoadMore = false;
    }

    /**
     * A reply {returnCode: 200, response: [Receipt]} appends its receipts; any other code shows
     * the connection error. The adapter is changed on the UI thread.
     */
    private void getListReceiptResponse(final Object data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = (JSONObject) data;
                    int returnCode = object.getInt("returnCode");
                    if (returnCode == 200) {
                        String rspString = object.getJSONArray("response").toString();
                        List<Receipt> listReceipt = new Gson().fromJson(rspString, new TypeToken<List<Receipt>>() {
                        }.getType());
                        mReceiptAdapter.addAll(listReceipt);
                        mReceiptAdapter.notifyDataSetChanged();
                    } else {
                        Messages.showToast(getActivity(), R.string.error_connection, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mIsLoadMore = false;
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Requests the next page only when the adapter holds exactly start + num receipts (the last
     * page came back full), the last row is visible and no request is pending.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastItem = firstVisibleItem + visibleItemCount;
        if (mReceiptAdapter != null) {
            if ((mReceiptAdapter.getCount() == start + num) && (lastItem == totalItemCount) && !mIsLoadMore) {
                start += num;
                mIsLoadMore = true;
                getListReceipt(start, num);
            }
        }
    }
}
