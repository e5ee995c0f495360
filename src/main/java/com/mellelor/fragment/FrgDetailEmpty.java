/*
 * Shows an empty-state pane whose text and image depend on an Enums.Selects kind kept under the
 * key "ARG.type". onCreate reads the kind from saved state if there is one and otherwise from the
 * arguments. onCreateView maps it to a string and a drawable, and onSaveInstanceState writes it
 * back so it survives recreation.
 */
package com.mellelor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.posservice.app.R;

import com.mellelor.types.Enums;

public class FrgDetailEmpty
    extends Fragment
{
  private Enums.Selects selectType;


  /**
   * Uses FROM, which has no case of its own in onCreateView's switch, so this pane shows the
   * default generic text and image.
   */
  public static FrgDetailEmpty newDefault()
  {
    FrgDetailEmpty f = new FrgDetailEmpty();
    Bundle args = new Bundle();
    args.putSerializable("ARG.type", Enums.Selects.FROM);
    f.setArguments(args);
    return f;
  }


  public static FrgDetailEmpty newInstance(Enums.Selects type)
  {
    FrgDetailEmpty f = new FrgDetailEmpty();
    Bundle args = new Bundle();
    args.putSerializable("ARG.type", type);
    f.setArguments(args);
    return f;
  }


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    setHasOptionsMenu(true);
    super.onCreate(savedInstanceState);
    // Saved state is preferred because onSaveInstanceState stores the kind under the same key as
    // the arguments do.
    Bundle args = savedInstanceState == null ? this.getArguments() : savedInstanceState;
    if (args != null) {
      this.selectType = (Enums.Selects) args.getSerializable("ARG.type");
    }
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.frg_detail_empty, container, false);
    TextView tvEmpty = view.findViewById(R.id.tv_empty);
    ImageView iwEmpty = view.findViewById(R.id.iv_empty);
    final int rString;
    final int rResource;
    // Each branch assigns both final locals exactly once, default included, so both are set after
    // the switch; for example CLIENT gives empty_client and mpt_card_client.
    switch (this.selectType) {
      case PRODUCT:
      {
        rString = R.string.empty_product;
        rResource = R.drawable.mpt_card_product;
        break;
      }
      case SUPPLIER:
      {
        rString = R.string.empty_supplier;
        rResource = R.drawable.mpt_card_supplier;
        break;
      }
      case CLIENT:
      {
        rString = R.string.empty_client;
        rResource = R.drawable.mpt_card_client;
        break;
      }
      case STORE:
      {
        rString = R.string.empty_store;
        rResource = R.drawable.mpt_card_store;
        break;
      }
      case ACCOUNT:
      {
        rString = R.string.empty_account;
        rResource = R.drawable.mpt_card_account;
        break;
      }
      case STAFF:
      {
        rString = R.string.empty_staff;
        rResource = R.drawable.mpt_card_staff;
        break;
      }
      case DOC:
      {
        rString = R.string.empty_doc;
        rResource = R.drawable.mpt_card_doc;
        break;
      }
      case ORDER:
      {
        rString = R.string.empty_order;
        rResource = R.drawable.mpt_card_order;
        break;
      }
      // Reached by every kind without its own case, such as FROM from newDefault.
      default:
      {
        rResource = R.drawable.goods_service;
        rString = R.string.empty_object;
      }
    }
    // The null checks let a layout that lacks either view still inflate without failing.
    if (tvEmpty != null)
    {
      // The chosen string is passed as a format argument to title_empty_card, so that resource
      // supplies the surrounding wording.
      tvEmpty.setText(getString(R.string.title_empty_card, getString(rString)));
    }
    if (iwEmpty != null)
    {
      iwEmpty.setImageResource(rResource);
    }
    return view;
  }


  @Override
  public void onSaveInstanceState(@NonNull Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putSerializable("ARG.type", this.selectType);
  }
}
