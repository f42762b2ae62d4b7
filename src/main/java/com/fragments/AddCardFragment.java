/*
 * Inflates the add-card layout and passes its web view, loading view, container and popup layout,
 * the server's return address, the GenerateCustomer request type and an already shown progress HUD
 * to ConfigPayment. The other two methods hide and restore the host activity's back arrow, so the
 * host layout must contain backImgView.
 */
package com.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.goov.driver.R;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.payment.ConfigPayment;

public class AddCardFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_card, container, false);
        // The empty string sits in the place where the wallet test passes its amount, 25.
        ConfigPayment.getInstance(true).init(this, view.findViewById(R.id.paymentWebView),
                view.findViewById(R.id.loadingView), view.findViewById(R.id.webViewContainer),
                view.findViewById(R.id.popupLayout), getString(R.string.server_url) + "return",
                "GenerateCustomer", "", KProgressHUD.create(getActivity()).show());
        return view;
    }

    public void setProcessingMode() {
        getActivity().findViewById(R.id.backImgView).setVisibility(View.GONE);
    }

    public void closeProcessingMode() {
        getActivity().findViewById(R.id.backImgView).setVisibility(View.VISIBLE);
    }
}
