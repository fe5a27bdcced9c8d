/*
 * Shows one web page in a WebView, taking its URL from the arguments set by newInstance and hiding
 * a progress bar when loading finishes. When the activity's fragment back stack is not empty, it
 * asks MainActivity to hide its navigation bar, so the host activity must be a MainActivity or the
 * cast throws.
 */
package com.cytario.actransit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

public class WebViewFragment extends Fragment {

  // Parameter for fragment
  private String url;

  public WebViewFragment() {
    // Required empty public constructor
  }

  /**
   * The URL goes into the arguments Bundle so it is still there when the system recreates the
   * fragment through the empty constructor.
   */
  public static WebViewFragment newInstance(String url) {
    WebViewFragment fragment = new WebViewFragment();
    Bundle args = new Bundle();
    args.putString("url", url);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, url stays null and that null is passed to loadUrl.
    if (getArguments() != null) {
      url = getArguments().getString("url");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_web_view, container, false);

    if(requireActivity().getSupportFragmentManager().getBackStackEntryCount() > 0){
      ((MainActivity)requireActivity()).toggleNavBar(false);
    }

    WebView wv = view.findViewById(R.id.web_view);
    wv.getSettings().setJavaScriptEnabled(true);

    ProgressBar progressBar = view.findViewById(R.id.progress_bar);

    wv.setWebViewClient(new WebViewClient(){
      @Override
      public void onPageFinished(WebView view, String url){
        super.onPageFinished(view, url);
        // The bar is hidden after the first finished load and stays hidden for later navigations.
        progressBar.setVisibility(View.GONE);
      }
    });
    wv.loadUrl(url);

    return view;
  }
}
