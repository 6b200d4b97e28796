/*
 * Shows or hides an "updating" panel according to a type integer passed in the fragment arguments.
 * newInstance stores the type in a Bundle, and onCreateView reads it back before inflating, then
 * lets setupView pick the strings. Type 1 shows the panel with the updating title and the settings
 * description. Type 0 or any unknown value hides it.
 */
package com.alteno.gammapixapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alteno.gammapixapp.R;

public class UpgradeFragment extends Fragment {
  public static final int UPGRADE_FRAGMENT_DEFAULT = 0;
  public static final int UPGRADE_FRAGMENT_SETTINGS = 1;

  private static final String UPGRADE_FRAGMENT_TYPE_KEY = "UpgradeFragmentType";

  private TextView mUpgradeTitleTextView;
  private TextView mUpgradeDescriptionTextView;
  private RelativeLayout mUpgradeRelativeLayout;
  private int mType = UPGRADE_FRAGMENT_DEFAULT;

  /**
   * Passing the type through arguments rather than a field lets it survive when the framework
   * recreates the fragment.
   */
  public static UpgradeFragment newInstance(int type) {
    UpgradeFragment upgradeFragment = new UpgradeFragment();

    Bundle args = new Bundle();
    args.putInt(UPGRADE_FRAGMENT_TYPE_KEY, type);

    upgradeFragment.setArguments(args);

    return upgradeFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    processArguments();
    View view = inflater.inflate(R.layout.fragment_upgrade, container, false);

    mUpgradeRelativeLayout = view.findViewById(R.id.upgradeRelativeLayout);
    mUpgradeTitleTextView = view.findViewById(R.id.upgradeTitleTextView);
    mUpgradeDescriptionTextView = view.findViewById(R.id.upgradeDescriptionTextView);

    setupView();

    return view;
  }

  /**
   * With no arguments or no key, mType keeps its current value, which starts at the default.
   */
  public void processArguments() {

    Bundle args = getArguments();

    if (args != null) {
      if (args.containsKey(UPGRADE_FRAGMENT_TYPE_KEY)) {
        mType = args.getInt(UPGRADE_FRAGMENT_TYPE_KEY);
      }
    }
  }

  private void setupView() {
    int titleStringId = 0;
    int descriptionStringId = 0;

    switch (mType) {
      // default sits above case 0 and falls through into it, so an unknown type such as 7 hides
      // the panel like type 0.
      default:
      case UPGRADE_FRAGMENT_DEFAULT:
        if (mUpgradeRelativeLayout != null) {
          mUpgradeRelativeLayout.setVisibility(View.GONE);
        }
        break ;

      case UPGRADE_FRAGMENT_SETTINGS:
        if (mUpgradeRelativeLayout != null) {
          mUpgradeRelativeLayout.setVisibility(View.VISIBLE);
        }
        titleStringId = R.string.updating;
        descriptionStringId = R.string.updating_settings;
        break ;
    }

    // An id of 0, as in the hidden case, leaves the layout's text unchanged.
    if ((mUpgradeTitleTextView != null) && (titleStringId > 0)) {
      mUpgradeTitleTextView.setText(titleStringId);
    }
    if ((mUpgradeDescriptionTextView != null) && (descriptionStringId > 0)) {
      mUpgradeDescriptionTextView.setText(descriptionStringId);
    }
  }
}
