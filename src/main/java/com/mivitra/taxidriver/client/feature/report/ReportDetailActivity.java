/*
 * Shows a driver's receipt report: a ticket list and a totals panel, both parsed from the JSON
 * string in the MODEL extra, with the action bar title chosen by the TYPE extra. Scrolling to the
 * end of a full page sends a reportReceiptPagination request over the socket, and onSocketResponse
 * hands the reply to processGetReport, which appends the tickets to the adapter. A failed page
 * shows a retry row that repeats the same request. The email action sends a sendMailApp request
 * for the same date range and type. start, number and mIsLoadMore are shared by onScroll, the
 * retry path and the reply handlers; mIsLoadMore stops onScroll from asking again until a reply or
 * network error clears it.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.model.Report;
import com.mivitra.taxidriver.client.core.model.ReportTotal;
import com.mivitra.taxidriver.client.core.utils.EmailValidator;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.ServiceUtil;
import com.mivitra.taxidriver.library.util.Log;

import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own scroll listener, but it is registered only when the initial model contains at
 * least one ticket.
 */
public class ReportDetailActivity extends DriverActivity implements AbsListView.OnScrollListener {
    @InjectView(R.id.lvAllReport)
    ListView lvReport;
    @InjectView(R.id.tvTotalNumberOfReceiptAll)
    TextView tvNumOfReceipt;
    @InjectView(R.id.tvTotalMoneyFareAll)
    TextView tvTotalFare;
    @InjectView(R.id.tvTotalMoneyASurchargeAll)
    TextView tvTotalAirport;
    @InjectView(R.id.tvTotalRushHourAll)
    TextView tvTotalRushHour;
    @InjectView(R.id.tvTotalHeavyTraficAll)
    TextView tvTotalHeavyTraffic;
    @InjectView(R.id.tvTotalMoneyBookFeeAll)
    TextView tvTotalBookingFee;
    @InjectView(R.id.tvTotalTipsAll)
    TextView tvTotalTip;
    @InjectView(R.id.tvTotalPromoAll)
    TextView tvTotalPromo;
    @InjectView(R.id.tvTotalAll)
    TextView tvTotal;
    @InjectView(R.id.tvTotalOtherAll)
    TextView tvTotalOtherFeesAll;
    @InjectView(R.id.tvTotalTechFeeAll)
    TextView tvTotalTechFeeAll;
    @InjectView(R.id.tvTotalTaxAll)
    TextView tvTotalTaxAll;
    @InjectView(R.id.tvTotalSubtotalAll)
    TextView  tvTotalSubtotalAll;
    @InjectView(R.id.tvNoResultLM)
    TextView tvNoResultLM;
    @InjectView(R.id.pbReport)
    View mProgressBar;
    /**
     * Supplied by the dependency injector rather than ButterKnife; setTitleActionbar uses it at
     * the end of onCreate.
     */
    @Inject
    ActionBar mActionBar;

    /**
     * Created only when the initial model has tickets; it stays null otherwise, and onScroll then
     * never pages.
     */
    ReportDetailAdapter adapter;
    /**
     * Kept from the dialog so the success toast can name the address the reply refers to.
     */
    private String emailSent;
    /**
     * True while a page request started by onScroll is outstanding; every reply path and
     * onRequestNetworkError reset it.
     */
    private boolean mIsLoadMore;
    /**
     * Offset of the most recently requested page. It is advanced before the request, so with 20
     * initial tickets the first page request asks for offset 20, then 40.
     */
    private int start = 0;
    /**
     * Page size; onScroll compares the adapter count with start + number to tell a full last page
     * from a short one.
     */
    private int number = 20;

    /**
     * Intent extra keys: MODEL holds the JSON with ticket and total, TYPE the report type index,
     * and START_DATE and END_DATE the range sent with each request.
     */
    public final static String MODEL = "model";
    public final static String TYPE = "type";
    public final static String START_DATE = "startDate";
    public final static String END_DATE = "endDate";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);

        // A JSONException anywhere in parsing leaves the list and totals unfilled, but the title
        // is still set below.
        try {
            JSONObject jsonObject = new JSONObject(getIntent().getStringExtra(MODEL));

            // Tickets go through Report's own type adapter, while the totals below use plain Gson
            // field mapping.
            Gson gson = new GsonBuilder().registerTypeAdapter(Report.class, new Report.ReportModelTypeAdapter()).create();
            List<Report> reports = gson.fromJson(
                    jsonObject.getJSONArray("ticket").toString(),
                    new TypeToken<List<Report>>(){}.getType());

            ReportTotal reportTotal = new Gson().fromJson(jsonObject.getJSONObject("total").toString(),ReportTotal.class);
            if (reports != null && !reports.isEmpty()) {
                // The first ticket's symbol is wrapped in parentheses, so a symbol S becomes the
                // label "(S)" on every currency view.
                setCurrency("(" + reports.get(0).getCurrencySymbol() + ")");
                adapter = new ReportDetailAdapter(this, reports);
                adapter.setReportModel(reportTotal);
                lvReport.setAdapter(adapter);
                // Paging is possible only from here, since this is the one place the scroll
                // listener is attached.
                lvReport.setOnScrollListener(this);
            }

            if (reportTotal != null) {
                setValueTotal(reportTotal);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing TYPE extra gives 0, which selects the "all" title.
        setTitleActionbar(getIntent().getIntExtra(TYPE, 0));

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.report_details_activity;
    }

    /**
     * Writes the same label into all twelve currency views of the totals panel.
     */
    private void setCurrency(String currency){
        ((TextView)findViewById(R.id.tvCurFare)).setText(currency);
        ((TextView)findViewById(R.id.tvCurAirport)).setText(currency);
        ((TextView)findViewById(R.id.tvCurRush)).setText(currency);
        ((TextView)findViewById(R.id.tvCurTraffic)).setText(currency);
        ((TextView)findViewById(R.id.tvCurBFee)).setText(currency);
        ((TextView)findViewById(R.id.tvCurTip)).setText(currency);
        ((TextView)findViewById(R.id.tvCurPromo)).setText(currency);
        ((TextView)findViewById(R.id.tvCurTotal)).setText(currency);
        ((TextView)findViewById(R.id.tvCurOther)).setText(currency);
        ((TextView)findViewById(R.id.tvCurSubtotal)).setText(currency);
        ((TextView)findViewById(R.id.tvCurTechfee)).setText(currency);
        ((TextView)findViewById(R.id.tvCurTax)).setText(currency);
    }

    @Override
    protected void onDestroy() {
        Log.d("Transaction too large", "Transaction too large");
        super.onDestroy();
    }

    /**
     * Values outside 0 to 5 match no case and leave the title unchanged.
     */
    private void setTitleActionbar(int position) {
        switch (position) {
            case 0:
                mActionBar.setTitle(getString(R.string.all));
                break;
            case 1:
                mActionBar.setTitle(getString(R.string.text_credit));
                break;
            case 2:
                mActionBar.setTitle(getString(R.string.text_cash));
                break;
            case 3:
                mActionBar.setTitle(getString(R.string.canceled));
                break;
            case 4:
                mActionBar.setTitle(getString(R.string.noshow));
                break;
            case 5:
                mActionBar.setTitle(getString(R.string.incident));
                break;
        }
    }

    /**
     * The count, fare, booking fee, tip, promo, total and subtotal are always written. Each
     * optional fee is either written or hidden together with its title row and two divider views,
     * depending on its flag.
     */
    private void setValueTotal(ReportTotal reportModel) {
        tvNumOfReceipt.setText(reportModel.getTotalReceipts());
        tvTotalFare.setText(reportModel.getFare());
        tvTotalBookingFee.setText(reportModel.getPartnerCommission());
        tvTotalTip.setText(reportModel.getTip());
        tvTotalPromo.setText(reportModel.getPromoAmount());
        tvTotal.setText(reportModel.getTotal());
        tvTotalSubtotalAll.setText(reportModel.getSubTotal());

        // The tech fee flag is a string and only the exact text "true" shows the row; any other
        // text, such as "TRUE", hides it.
        if (reportModel.getTechFeeActive().equals("true")){
            tvTotalTechFeeAll.setText(reportModel.getTechFee());
        }else{
            findViewById(R.id.viewTF).setVisibility(View.GONE);
            findViewById(R.id.rlTitleTechFee).setVisibility(View.GONE);
            findViewById(R.id.viewTF2).setVisibility(View.GONE);
            tvTotalTechFeeAll.setVisibility(View.GONE);
        }

        if (reportModel.isRushHourActive()) {
            tvTotalRushHour.setText(reportModel.getRushHour());
        } else {
            tvTotalRushHour.setVisibility(View.GONE);
            findViewById(R.id.vRH).setVisibility(View.GONE);
            findViewById(R.id.vRH2).setVisibility(View.GONE);
            findViewById(R.id.rlTitleRH).setVisibility(View.GONE);
        }

        if (reportModel.isOtherFeeActive()) {
            tvTotalOtherFeesAll.setText(reportModel.getOtherFees());
        } else {
            tvTotalOtherFeesAll.setVisibility(View.GONE);
            findViewById(R.id.rlTitleOT).setVisibility(View.GONE);
            findViewById(R.id.vOT).setVisibility(View.GONE);
            findViewById(R.id.vOT2).setVisibility(View.GONE);
        }

        if (reportModel.isHeavyTrafficActive()) {
            tvTotalHeavyTraffic.setText(reportModel.getHeavyTraffic());
        } else {
            tvTotalHeavyTraffic.setVisibility(View.GONE);
            findViewById(R.id.rlTitleHeavy).setVisibility(View.GONE);
            findViewById(R.id.vHV).setVisibility(View.GONE);
            findViewById(R.id.vHV2).setVisibility(View.GONE);
        }

        if (reportModel.isTaxActive()) {
            tvTotalTaxAll.setText(reportModel.getTax());
        } else {
            tvTotalTaxAll.setVisibility(View.GONE);
            findViewById(R.id.rlTitleTax).setVisibility(View.GONE);
            findViewById(R.id.vTA).setVisibility(View.GONE);
            findViewById(R.id.vTA2).setVisibility(View.GONE);
        }

        if (reportModel.isAirportActive()) {
            tvTotalAirport.setText(reportModel.getAirportSurcharge());
        } else {
            tvTotalAirport.setVisibility(View.GONE);
            findViewById(R.id.rlTitleSurcharge).setVisibility(View.GONE);
            findViewById(R.id.vSC).setVisibility(View.GONE);
            findViewById(R.id.vSC2).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_email, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than the email action, including the home button, closes the screen.
        switch (item.getItemId()) {
            case R.id.action_email:
                onEmailClick();
                break;

            default:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of using the default back handling.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The address is read only when Send is pressed. A blank entry and a malformed one each show
     * their own toast. A valid address shows a progress dialog and sends the request with this
     * screen's date range and report type.
     */
    private void onEmailClick() {
        View view = getLayoutInflater().inflate(R.layout.dialog_send_email, null, false);
        final EditText edtEmailTo = (EditText) view.findViewById(R.id.edtEmailTo);

        Messages.showMessageConfirm(ReportDetailActivity.this, view, R.string.cancel, R.string.send, new Messages.Listener() {
            @Override
            public void onClick() {

                emailSent = edtEmailTo.getText().toString().trim();

                if (!TextUtils.isEmpty(emailSent)) {

                    if (EmailValidator.validate(emailSent)) {
                        Messages.showProgress(ReportDetailActivity.this);
                        int reportType = getIntent().getIntExtra(TYPE, 0);
                        JSONObject jSon = ServiceUtil.getJSONSendReport(emailSent,
                                getIntent().getStringExtra(START_DATE),
                                getIntent().getStringExtra(END_DATE),
                                reportType);
                        // The reply arrives in onSocketResponse under sendMailApp, which closes
                        // that progress dialog.
                        callSocket(new RequestEvent(jSon, "sendMailApp", ReportDetailActivity.this));

                    } else {
                        Messages.showToast(ReportDetailActivity.this, getString(R.string.invalidate_email), false);
                    }

                } else {
                    Messages.showToast(ReportDetailActivity.this, getString(R.string.null_email), false);
                }

            }
        });
    }

    /**
     * Dispatches on the event name; events this screen did not send fall to the default branch and
     * are ignored.
     */
    @Override
    public void onSocketResponse(String event, final Object responseObject) {
        switch (event) {
            case "reportReceiptPagination":
                processGetReport(responseObject);
                break;
            case "sendMailApp":
                Messages.closeMessage();
                // The sendMailApp reply is cast straight to JSONObject, while page replies are
                // reparsed from their string form.
                JSONObject object = (JSONObject) responseObject;
                try {
                    String code = object.getString("returnCode");
                    // Only the text "200" counts as success. A missing returnCode is an error too.
                    if ("200".equals(code)) {
                        Messages.showToast(this, String.format(getString(R.string.send_report_ok), emailSent), true);
                    } else {
                        Messages.showToast(this, getString(R.string.send_report_error), true);
                    }
                } catch (JSONException e) {
                    Messages.showToast(this, getString(R.string.send_report_error), true);
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onRequestNetworkError() {
        // The update is posted to the UI thread. Clearing mIsLoadMore lets a later scroll or a
        // retry tap request again. The progress of a sending closes; only a page request, whose
        // progress bar is up, gets the retry row.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Messages.closeMessage();
                mIsLoadMore = false;
                if (mProgressBar.getVisibility() == View.VISIBLE) {
                    mProgressBar.setVisibility(View.GONE);
                    tvNoResultLM.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @OnClick(R.id.tvNoResultLM)
    void onRetryLoad(){
        handleGetMoreListView();
    }

    /**
     * Handles the reply to a page request. mIsLoadMore is cleared first, so every outcome lets a
     * later scroll ask again. A missing returnCode is treated as "500" and falls into the default
     * branch.
     */
    private void processGetReport(Object responseObject) {
        try {
            mIsLoadMore = false;
            JSONObject object = new JSONObject(responseObject.toString());
            String returnCode;
            if(object.has("returnCode")){
                returnCode = object.getString("returnCode");
            }else{
                returnCode = "500";
            }
            // For example, a reply with returnCode "405" shows the no-result toast, while "500" or
            // any other code except 200 shows the connection error.
            switch (Integer.parseInt(returnCode)) {
                case 200:
                    JSONObject response = object.getJSONObject("response");

                    Gson gson = new GsonBuilder().registerTypeAdapter(Report.class, new Report.ReportModelTypeAdapter()).create();
                    final List<Report> reports = gson.fromJson(
                            response.getJSONArray("ticket").toString(),
                            new TypeToken<List<Report>>(){}.getType());

                    // An empty page only hides the progress bar. start stays advanced, so with 20
                    // tickets and start 20 the count no longer equals 40, and onScroll stops
                    // asking.
                    if (reports != null && !reports.isEmpty()) {
                        // The list update is posted to the UI thread because the adapter and views
                        // must be changed there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.setVisibility(View.GONE);
                                setCurrency("(" + reports.get(0).getCurrencySymbol() + ")");
                                // Adding 20 tickets to 20 gives a count of 40, which equals start
                                // 20 + number 20, so the next end of list asks for offset 40. A
                                // page of 15 gives 35 and ends paging.
                                adapter.addAll(reports);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                    break;
                // A 405 reply shows the no-result message instead of the connection error. Both
                // end the page request as a network error does, with the retry row.
                case 405:
                    Messages.showToast(this, getString(R.string.no_result_found), false);
                    onRequestNetworkError();
                    break;

                default:
                    Messages.showToast(this, getString(R.string.error_connection), false);
                    onRequestNetworkError();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress bar and hides the retry row before sending, because onRequestNetworkError
     * only shows the retry row while the bar is visible. It uses the current start, which onScroll
     * has already advanced, so a retry repeats the same offset.
     */
    private void handleGetMoreListView() {
        mProgressBar.setVisibility(View.VISIBLE);
        tvNoResultLM.setVisibility(View.GONE);

        String startDate = getIntent().getStringExtra(START_DATE);
        String endDate = getIntent().getStringExtra(END_DATE);
        int reportType = getIntent().getIntExtra(TYPE, 0);

        // fleetId and userId come from the locally stored user info and go into every page
        // request.
        HashMap<String, String> infoUser = UserInfoDB.getInstance(this).getUserIdAndFleetId();
        JSONObject jSon = ServiceUtil.getJSONGetListReport(infoUser.get("fleetId"),
                infoUser.get("userId"),startDate, endDate,
                reportType, start, number);
        // The reply comes back to onSocketResponse under the same reportReceiptPagination name.
        callSocket(new RequestEvent(jSon, "reportReceiptPagination", this));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Request the next page once the end of a full page is visible
        int lastInScreen = firstVisibleItem + visibleItemCount;
        // With 20 items, a first visible position of 12 and 8 visible, 12 + 8 = 20 equals the
        // total. A count of 20 equals 0 + 20, so the page was full, and start becomes 20.
        if ((adapter != null) && (lastInScreen == totalItemCount) && (adapter.getCount() == start + number)) {
            // Scroll callbacks repeat while the list sits at its end, so this flag lets only the
            // first one send a request.
            if (!mIsLoadMore) {
                start += number;
                mIsLoadMore = true;
                handleGetMoreListView();
            }
        }
    }
}
