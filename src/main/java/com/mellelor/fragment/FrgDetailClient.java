/*
 * Shows one client's card as two swipeable tabs, detail and statistics, each built from the client
 * held in this fragment, and offers deletion of that client. The client is read in onCreateView
 * from saved state or, failing that, from the arguments set by newInstance, and is written back
 * under the same key on save. Whether the activity has a list pane decides where the delete menu
 * lives: standalone, the toolbar becomes the activity's action bar and the menu comes through
 * onCreateOptionsMenu; otherwise the menu is inflated on the toolbar itself. Both routes end in
 * onOptionsItemSelected, which confirms, marks the client deleted, saves it and reports result 126
 * to the listener.
 */
package com.mellelor.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.AdapterDinamicViewPager;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.jobs.SaveClientJob;
import com.mellelor.utils.UtilsLog;
import com.google.android.material.tabs.TabLayout;

public class FrgDetailClient extends FrgParent implements IntrSoftKeyboardListener {
    public	static	final	String	TAG			= "FrgDetailClient";

    private	ViewPager 	pager;
    private	TabLayout 	tabLayout;
    private	Toolbar 	toolbar;

    /**
     * Set in onCreateView, replaced by the detail tab's client just before a delete, and written
     * out in onSaveInstanceState; it is public, so other code can read or replace it.
     */
    public	CstObjClient	client;

    // No list pane in the activity means this fragment is shown on its own
    private	boolean isStandalone()	{
        return getActivity().findViewById(R.id.frg_list) == null;
    }

    /**
     * Stores the client under "ARG.data", the same key onSaveInstanceState uses, so onCreateView
     * reads a fresh start and a restore the same way.
     */
    public static FrgDetailClient newInstance(CstObjClient client) {
        UtilsLog.logCaller();
        FrgDetailClient f = new FrgDetailClient();
        Bundle args = new Bundle();
        args.putSerializable("ARG.data", client);
        f.setArguments(args);
        return f;
    }

    private void setupViewPager(ViewPager viewPager) {
        // Tabs go through the child fragment manager, so they belong to this fragment; the delete
        // handler finds the detail tab by scanning that same manager.
        AdapterDinamicViewPager adapter = new AdapterDinamicViewPager(getChildFragmentManager());
        // Tab order follows call order: detail is the first tab and statistics the second, and
        // both get the same client.
        adapter.addFragment(
                FrgDetailClientDetail
                        .newInstance(client),
                App.getAppContext().getString(R.string.title_tab_detail)
        );
        adapter.addFragment(
                FrgDetailClientStatistic
                        .newInstance(client),
                App.getAppContext().getString(R.string.title_tab_statistic)
        );
        viewPager.setAdapter(adapter);
    }

    @Override public void onKeyboardShown() {}

    public void hideSoftKeyboard() {
        // The window token comes from the focused view, so with nothing focused there is no window
        // to hide input from and the call is skipped.
        if(getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS
            );
        }
    }

    @Override
    public void onKeyboardHidden()	{
        // A hidden-keyboard report from the listener is answered by asking the input method
        // service to hide input for the focused window too.
        hideSoftKeyboard();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanciState)	{
        super.onActivityCreated(savedInstanciState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)	{
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanciState)	{
        // Without this the fragment is not asked for menu items, and in standalone mode the delete
        // action would never appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanciState);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // In the two-pane layout the menu is inflated on the toolbar in onCreateView instead, so
        // inflating here too would show the delete action twice.
        if(isStandalone())
            inflater.inflate(R.menu.frg_detail_delete, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containter, Bundle savedInstanciState) {
        UtilsLog.logCaller();
        View rootView = inflater.inflate(R.layout.frg_detail_simple, containter, false);

        if (savedInstanciState == null) {
            // Saved state wins over arguments; on a first start there is no saved state and the
            // client comes from newInstance.
            savedInstanciState = getArguments();
        }
        if (savedInstanciState != null) {
            client = new CstObjClient((CstObjClient) savedInstanciState.getSerializable("ARG.data"));
        }

        toolbar = rootView.findViewById(R.id.toolbar_detail);
        if(toolbar != null) {
            toolbar.setTitle(client.getName());
            // Standalone, the toolbar is handed to the activity as its action bar with an up
            // arrow, and options callbacks reach this fragment through setHasOptionsMenu.
            if(isStandalone())	{
                AppCompatActivity actParent	= (AppCompatActivity) getActivity();
                actParent.setSupportActionBar(toolbar);
                ActionBar actionBar	= actParent.getSupportActionBar();
                if (actionBar != null)
                    actionBar.setDisplayHomeAsUpEnabled(true);
            }
            else	{
                toolbar.inflateMenu(R.menu.frg_detail_delete);
                toolbar.setOnMenuItemClickListener(
                        new Toolbar.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Routing toolbar clicks here lets the embedded and standalone
                                // layouts share one delete path.
                                return onOptionsItemSelected(item);
                            }
                        }
                );
            }
        }


        pager = rootView.findViewById(R.id.pager);
        setupViewPager(pager);
        tabLayout = rootView.findViewById(R.id.tabs);
        // Tab titles come from the adapter, so the adapter must already be set by setupViewPager.
        tabLayout.setupWithViewPager(pager);

        return rootView;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item maps to 0, which no case matches, so it falls through to the superclass.
        int itemId	= item != null ? item.getItemId() : 0;
        switch(itemId)	{
            case R.id.ac_delete:
                AlertDialog.Builder builder	= new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.title_dlg_warning);
                builder.setMessage(R.string.msg_del_accept);
                builder.setPositiveButton(
                        android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int position) {
                                // the detail tab holds the edits saved since the card opened
                                for (Fragment tab : getChildFragmentManager().getFragments())
                                    if (tab instanceof FrgDetailClientDetail) client = ((FrgDetailClientDetail) tab).getClient();
                                // The client is kept but flagged as deleted, and that flagged copy
                                // is what gets saved.
                                client.setDeleted(true);

                                SaveClientJob	job	= new SaveClientJob(App.getInstance(), client);
                                job.execute();

                                if(listener != null)	{
                                    Bundle	args	= new Bundle();
                                    args.putString("_id", client.getId());
                                    // Passes the deleted client's id with result code 126 so the
                                    // listener can react, for example by dropping it from a list;
                                    // skipped when no listener is set.
                                    listener.onFragmentResult(126, args);
                                }
                            }
                        }
                );
                builder.setNegativeButton(
                        android.R.string.cancel,
                        null
                );
                builder.create().show();

                // Returns true as soon as the dialog is shown; the deletion itself runs only if
                // Yes is pressed.
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle instanciState) {
        super.onSaveInstanceState(instanciState);
        // Saves the current client, including any tab edits picked up by a delete, under the key
        // onCreateView reads first.
        instanciState.putSerializable("ARG.data", client);
    }
}
