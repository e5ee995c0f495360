/*
 * Keeps a report list's search text and sort order for subclasses. onCreate restores both from the
 * saved state or, on first creation, from the fragment arguments, and onSaveInstanceState writes
 * them back. When the options menu is built, the fragment takes the SearchView of the ac_search
 * item, registers itself for text, submit and close events, and shows any stored query again. Each
 * of those events then rewrites searchQuery. The host activity must implement IntrActionFromDlg
 * and IntrActionFromFrg; both are cast in onAttach and cleared in onDetach.
 */
package com.mellelor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.posservice.app.R;

import com.mellelor.interfaces.IntrActionFromDlg;
import com.mellelor.interfaces.IntrActionFromFrg;
import com.mellelor.interfaces.IntrFilters;
import com.mellelor.utils.UtilsLog;

import java.util.ArrayList;

public abstract class FrgReportBase extends Fragment implements
    SearchView.OnQueryTextListener,
    SearchView.OnCloseListener,
    IntrFilters
{
  public static final String TAG = FrgReportBase.class.getSimpleName();

  /**
   * Both listeners are the host context itself; they are set in onAttach and are null again after
   * onDetach.
   */
  private   IntrActionFromDlg dlgListener;
  protected IntrActionFromFrg frgListener;
  /**
   * Stays null until onCreateOptionsMenu finds the ac_search item with an action view, so
   * showSearchQuery only touches the view once the menu exists.
   */
  private SearchView  searchView;

  enum SortType {
    None, NameAZ, NameZA, Index09, Index90
  }

  /**
   * Is null after the search view closes, and an empty string when state was restored without a
   * saved query.
   */
  private String      searchQuery;
  private SortType    sortType;

  /**
   * Интерфейс {@link com.mellelor.interfaces.IntrFilters}
   */
  @Override
  public void applyFilters(ArrayList array)
  {
  }

  public String getSearchQuery()
  {
    return searchQuery;
  }

  public SortType getSortType()
  {
    return sortType;
  }

  public void setSearchQuery(String aValue)
  {
    UtilsLog.logDebug(TAG, "search: " + aValue);
    searchQuery = aValue;
  }

  /**
   * Unlike setSearchQuery, this stores the value without logging. If the view exists, it expands
   * it and puts the text in. With submit true, SearchView also submits the text, which calls
   * onQueryTextSubmit and stores it again.
   */
  public void showSearchQuery(String aValue, boolean submit)
  {
    searchQuery = aValue;
    if (searchView != null)
    {
      searchView.setIconified(false);
      searchView.setActivated(true);
      searchView.setQuery(aValue, submit);
    }
  }

  public void setSortType(SortType aValue)
  {
    sortType = aValue;
  }

  /******************************************************************************************
   *****                            virtual functions                                   *****
   ******************************************************************************************/

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    // Each failed cast is rethrown with a message naming the missing interface, so attaching to a
    // host that lacks either one fails at once.
    try {
      dlgListener = (IntrActionFromDlg) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context + ": нужна реализация интерфейса IntrActionFromDlg");
    }
    try {
      frgListener = (IntrActionFromFrg) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context + " must implement IntrActionFromFrg");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Saved state wins outright, so after recreation the arguments are not read at all. Example:
    // with no stored query, the getString default gives an empty string, and a missing or None
    // sort type becomes NameAZ below.
    Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
    if (bundle != null)
    {
      searchQuery = bundle.getString("ARG.search_query", "");
      sortType = (SortType)bundle.getSerializable("ARG.sort_type");
    }
    // NameAZ is the default, so getSortType never returns null or None once onCreate has run.
    if (sortType == null || sortType == SortType.None)
    {
      sortType = SortType.NameAZ;
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);

    // Subclasses must inflate a menu holding ac_search before this runs; otherwise item is null
    // and search stays unwired.
    MenuItem item = menu.findItem(R.id.ac_search);
    if (item != null)
    {
      searchView = (SearchView) item.getActionView();
      if (searchView != null)
      {
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        // Shows again a query kept from saved state or arguments, with submit false so nothing is
        // submitted.
        if (!TextUtils.isEmpty(searchQuery))
        {
          showSearchQuery(searchQuery, false);
        }
      }
    }
  }

  @Override
  public void onDetach()
  {
    super.onDetach();

    dlgListener = null;
    frgListener = null;
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    // An empty or null query is left out, so onCreate later reads back an empty string. The sort
    // type is always written, even when null.
    if (!TextUtils.isEmpty(searchQuery))
    {
      bundle.putString("ARG.search_query", searchQuery);
    }
    bundle.putSerializable("ARG.sort_type", sortType);

    super.onSaveInstanceState(bundle);
  }

  /*****************************************************************************************
   *****                         интерфейс SearchView.OnQueryTextListener              *****
   *****************************************************************************************/

  /**
   * Вызывается, когда текст в поисковой строке меняется.
   * @param newText: новая строка запроса.
   * @return false: SearchView выполняет действие по умолчанию.
   */
  @Override
  public boolean onQueryTextChange(String newText)
  {
    UtilsLog.logDebug(TAG, "onQueryTextChange: " + newText);
    setSearchQuery(newText);
    return false;
  }

  /**
   * Вызывается, когда запрос отправляется.
   * @param query: запрос для отправки.
   * @return false: SearchView выполняет действие по умолчанию.
   */
  @Override
  public boolean onQueryTextSubmit(String query)
  {
    UtilsLog.logDebug(TAG, "onQueryTextSubmit: " + query);
    setSearchQuery(query);
    return false;
  }

  /****************************************************************************************
   *****                       интерфейс SearchView.OnCloseListener                  *****
   ****************************************************************************************/

  /**
   * Вызывается при закрытии поисковой строки.
   * @return false: SearchView выполняет действие по умолчанию.
   */
  @Override
  public boolean onClose()
  {
    UtilsLog.logDebug(TAG, "onClose");
    // Closing sets the query to null rather than to an empty string.
    setSearchQuery(null);
    return false;
  }

}
