/*
 * Hosts the editor for one operation document as a ViewPager of tabs. Page 0 is always the
 * document tab. For most types a second page follows: an inventory result tab for inventory-change
 * documents, or a payment-order tab for sale, purchase and return types. onViewCreated fills in
 * blank counterparties from the current store, client or supplier, then builds the tabs. The
 * forwarding methods send product, comment, counterparty and amount changes to the tab objects
 * held by ActOperationFrame when it has them, and otherwise to the adapter's pages. On OK,
 * saveDocument pulls the edited document back, validates it, merges payment orders, saves it
 * through SaveDocJob and returns it to the caller.
 */
package com.mellelor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActOperationFrame;
import com.mellelor.adapters.AdapterDinamicViewPager;
import com.mellelor.cstobj.CstObjCntr;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjLocal;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstobj.CstObjProductToDoc;
import com.mellelor.cstview.PopupMessage;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.interfaces.IntrToolbar;
import com.mellelor.jobs.SaveDocJob;
import com.mellelor.lib.LibCons;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeOrder;
import com.mellelor.types.TypeOrderSource;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsTimeProvider;
import com.google.android.material.tabs.TabLayout;
import com.livefront.bridge.Bridge;

import icepick.State;

import java.util.ArrayList;
import java.util.UUID;

public class FrgOperationDoc extends FrgDialogListener implements
		View.OnClickListener,
		IntrSoftKeyboardListener
{

	public static final String TAG = FrgOperationDoc.class.getSimpleName();

	/**
	 * Index 0 is the document tab; index 1, when present, is either the inventory result tab or
	 * the payment-order tab, which is why the forwarding methods check the page count before
	 * casting.
	 */
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private IntrToolbar toolbar;
	private PopupMessage popupMessage;

	/**
	 * Working document; syncDocFromPages replaces it with the document tab's object, and
	 * saveDocument validates and saves it.
	 */
	@State
	CstObjDoc doc;
	/**
	 * Payment orders known before editing; mergeOrders rebuilds this list from these orders plus
	 * the payment tab's current list.
	 */
	@State
	ArrayList<CstObjOrder> mOrders;
	/**
	 * Passed to App.removeLocal right before the document is saved.
	 */
	@State
	CstObjLocal local;

	public FrgOperationDoc() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of FrgOperationDoc
	 *
	 * @param doc Expect a CstObjDoc object as first parameter
	 * @param local Expect a CstObjLocal object as second parameter
	 * @return A new instance of fragment FrgOperationDoc.
	 */
	public static FrgOperationDoc newInstance( CstObjDoc doc, ArrayList list, CstObjLocal local ) {
		// A null argument is simply left out of the bundle, so onViewCreated reads null for that
		// key; a missing list then falls back to the document's own orders.
		FrgOperationDoc fragment = new FrgOperationDoc();
		Bundle args = new Bundle();
		if( doc != null )
			args.putSerializable( "ARG.data", doc );
		if( list != null )
			args.putSerializable( "ARG.list_orders", list );
		if( local != null )
			args.putSerializable( "ARG.local", local );
		fragment.setArguments( args );
		return fragment;
	}

	/**
	 * Relies on popupMessage having been created in onCreate; the content view is inflated without
	 * attaching it to the container.
	 */
	private void initPopupMessage(
			final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState
	) {
		final View content = inflater.inflate( R.layout.pp_msg_text, container, false );
		content.setBackgroundColor( ContextCompat.getColor( getContext(), R.color.clBlack ) );
		( ( CheckedTextView ) content.findViewById( R.id.text ) ).setText( "Ахтунг!!!" );
		( ( CheckedTextView ) content.findViewById( R.id.text ) ).setTextColor( ContextCompat.getColor( getContext(), R.color.clBackgroundLightBase ) );
		popupMessage.setContentView( content );
		popupMessage.setOutsideTouchable( false );
	}

	/**
	 * Each tab receives a new CstObjDoc built from doc, so edits are held by the tab until
	 * syncDocFromPages takes the tab's document back.
	 */
	private void setupPagerAdapter( ViewPager viewPager ) {
		UtilsLog.logCaller();
		AdapterDinamicViewPager adapter = new AdapterDinamicViewPager( getChildFragmentManager() );
		// Adapter: add Doc Tab
		adapter.addFragment( FrgOperationDocTabDocument.newInstance( new CstObjDoc( doc ) ), App.getInstance().getString( R.string.title_tab_document ) );
		// Adapter: add Order Tab
		if( doc.isChangeInventory() ) {
			// Inventory-change documents get the inventory result tab in place of a payment tab,
			// so page 1 is then not a FrgOperationDocTabOrder.
			adapter.addFragment( FrgOperationDocTabInventoryResult.createForDocument( new CstObjDoc( doc ) ), App.getInstance().getString( R.string.title_tab_inventory_result ) );
		} else {
			if( doc.getDocType().getEnum() == Enums.Docs.MOVEMENT
					|| doc.getDocType().getEnum() == Enums.Docs.CHANGE ) {
				// Movement and change documents have no payment tab
			} else {
				// Prefilled order for the payment tab. SALE and RETURN_PURCHASE take the store
				// from the from side and are DEBIT with source 100 or 101. PURCHASE and
				// RETURN_SALE take the store from the to side and are CREDIT with source 200 or
				// 201.
				CstObjOrder order = new CstObjOrder();
				switch( doc.getDocType().getEnum() ) {
					case SALE:
					case RETURN_PURCHASE:
						order.setStore( doc.getFromCntr() );
						order.setContragent( doc.getToCntr() );
						order.setOrderType( new TypeOrder( Enums.Order.DEBIT ) );
						order.setSource( new TypeOrderSource( doc.getDocType().getEnum() == Enums.Docs.SALE ? 100 : 101 ) );
						break;
					case PURCHASE:
					case RETURN_SALE:
						order.setStore( doc.getToCntr() );
						order.setContragent( doc.getFromCntr() );
						order.setOrderType( new TypeOrder( Enums.Order.CREDIT ) );
						order.setSource( new TypeOrderSource( doc.getDocType().getEnum() == Enums.Docs.PURCHASE ? 200 : 201 ) );
						break;
				}
				order.setSum( doc.getSum() );
				// A document named "Sale" with an empty number gives "Sale #{{number}}"; with
				// number "15" it gives "Sale #15".
				order.setBase( doc.getName() + " #" +
						( doc.getNumber().isEmpty() ? "{{number}}" : doc.getNumber() ) );
				order.setRegister( doc.getRegister() );
				order.setShift( doc.getShift() );
				// mOrders is passed along so the payment tab can show orders that already exist,
				// next to the prefilled one.
				adapter.addFragment( FrgOperationDocTabOrder.newInstance( order, mOrders, doc.isSale() ), App.getInstance().getString( R.string.title_tab_payment ) );
			}
		}
		viewPager.setAdapter( adapter );
	}

	/**
	 * Routing used by every forwarding method: prefer the tab object exposed by ActOperationFrame;
	 * otherwise cast the adapter's page 0 to the document tab, provided the adapter has at least
	 * one page.
	 */
	public void addProductToDoc( CstObjProductToDoc product ) {
		if( getActivity() != null
				&& getActivity() instanceof ActOperationFrame
				&& ( (ActOperationFrame) getActivity() ).docTab != null ) {
			( (ActOperationFrame) getActivity() ).docTab.addDocProduct( product );
		} else
			if( viewPager.getAdapter().getCount() > 0 )
				( (FrgOperationDocTabDocument) ( (AdapterDinamicViewPager) viewPager.getAdapter() ).getItem( 0 ) ).addDocProduct( product );
	}

	public CstObjDoc getDoc() {
		return doc;
	}

	/**
	 * True only while page 0, the document tab, is showing.
	 */
	public boolean isDocTabSelected() {
		return viewPager.getCurrentItem() == 0;
	}

	/**
	 * Positive-button handler of the inventory save confirmation built in onOptionsItemSelected.
	 */
	private void onSaveConfirmed( DialogInterface dialog, int which ) {
		saveDocument();
	}

	/**
	 * Same routing as addProductToDoc, but updates a product that is already in the document.
	 */
	public void editProductInDoc( CstObjProductToDoc product ) {
		if( getActivity() != null
				&& getActivity() instanceof ActOperationFrame
				&& ( (ActOperationFrame) getActivity() ).docTab != null ) {
			( (ActOperationFrame) getActivity() ).docTab.setProductIdOnDoc( product );
		} else
		if( viewPager.getAdapter().getCount() > 0 )
			( (FrgOperationDocTabDocument) ( (AdapterDinamicViewPager) viewPager.getAdapter() ).getItem( 0 ) ).setProductIdOnDoc( product );
	}

	/**
	 * Checks run in a fixed order and the first failure stops the save: payment total, empty
	 * product list, movement to itself, missing from side, missing to side. Only after all of them
	 * pass are orders merged and the job run.
	 */
	protected void saveDocument() {
		// Синхронизируем данные от всех вкладок (на всякий случай)
		syncDocFromPages();
		// Проверяем валидность данных
		Double sum = 0.0;

		if( getActivity() != null
				&& getActivity() instanceof ActOperationFrame
				&& ( (ActOperationFrame) getActivity() ).orderTab != null ) {
			for( CstObjOrder order : ( (ActOperationFrame) getActivity() ).orderTab.getList() )
				sum += order.getSum();
		} else {
			if( viewPager.getAdapter().getCount() > 1 ) {
				Fragment fragment = ( (AdapterDinamicViewPager) viewPager.getAdapter() ).getItem( 1 );
				if( fragment != null && fragment instanceof FrgOperationDocTabOrder ) {
					for( CstObjOrder order : ( (FrgOperationDocTabOrder) fragment ).getList() )
						sum += order.getSum();
				}
			}
		}

		// When the rounded totals differ while the document tab is shown and a payment tab exists,
		// the user is taken to the payment tab and the save stops. From any other page state the
		// save goes on despite the difference.
		if( UtilsConverter.round2( doc.getSum() ) != UtilsConverter.round2( sum ) ) {
			if( viewPager.getCurrentItem() == 0 && viewPager.getAdapter().getCount() > 1 ) {
				viewPager.setCurrentItem( 1, true );
				return;
			}
		}


		Bundle bundle;
		// An empty product list shows an alert and returns before any counterparty checks.
		if( doc.getProducts().isEmpty() ) {
			bundle = new Bundle();
			bundle.putString( "ARG.title", getString( R.string.title_dlg_warning ) );
			bundle.putString( "ARG.message", getString( R.string.er_operation_list_empty ) );
			dispatchDialogAction( R.id.dlg_alert, bundle );
			return;
		}

		if( doc.getDocType().getEnum() == Enums.Docs.MOVEMENT ) {
			// A movement whose two counterparties share one id is rejected, after the document
			// tab's from/to view has been reset.
			if( doc.getFromCntr().getId().equals( doc.getToCntr().getId() ) ) {
				if( getActivity() != null
						&& getActivity() instanceof ActOperationFrame
						&& ( (ActOperationFrame) getActivity() ).docTab != null ) {
					( (ActOperationFrame) getActivity() ).docTab.resetFromToView();
				} else
				if( viewPager.getAdapter().getCount() > 0 )
					( (FrgOperationDocTabDocument) ( (AdapterDinamicViewPager) viewPager.getAdapter() ).getItem( 0 ) ).resetFromToView();
				bundle = new Bundle();
				bundle.putString( "ARG.title", getString( R.string.title_dlg_warning ) );
				bundle.putString( "ARG.message", getString( R.string.er_movement_contragents_equals ) );
				dispatchDialogAction( R.id.dlg_alert, bundle );
				return;
			}
		}

		// A missing from side refreshes the document tab and chooses the alert text by type. For
		// store-side types it also assigns the current store to doc, so a second OK can get past
		// this check.
		if( doc.getFromCntr() == null || doc.getFromCntr().getId().isEmpty() ) {
			if( getActivity() != null
					&& getActivity() instanceof ActOperationFrame
					&& ( (ActOperationFrame) getActivity() ).docTab != null ) {
				( (ActOperationFrame) getActivity() ).docTab.refreshFromToView();
			} else
				if( viewPager.getAdapter().getCount() > 0 )
					( (FrgOperationDocTabDocument) ( (AdapterDinamicViewPager) viewPager.getAdapter() ).getItem( 0 ) ).refreshFromToView();
			bundle = new Bundle();
			bundle.putString( "ARG.title", getString( R.string.title_dlg_warning ) );
			switch( doc.getDocType().getEnum() ) {
				case SALE:
				case CHANGE:
				case MOVEMENT:
				case RETURN_PURCHASE:
					bundle.putString( "ARG.message", getString( R.string.er_document_contragent_store ) );
					if( UtilsNetwork.getCurrentStore() != null ) {
						doc.setFromCntr( UtilsNetwork.getCurrentStore() );
					}
					break;
				case PURCHASE:
					bundle.putString( "ARG.message", getString( R.string.er_document_contragent_supplier ) );
					break;
				case RETURN_SALE:
					bundle.putString( "ARG.message", getString( R.string.er_document_contragent_client ) );
					break;
			}
			dispatchDialogAction( R.id.dlg_alert, bundle );
			return;
		}

		// A missing to side resets the from/to view; the message names a client for SALE, a
		// supplier for RETURN_PURCHASE and a store otherwise.
		if( doc.getToCntr() == null || doc.getToCntr().getId().isEmpty() ) {
			if( getActivity() != null
					&& getActivity() instanceof ActOperationFrame
					&& ( (ActOperationFrame) getActivity() ).docTab != null ) {
				( (ActOperationFrame) getActivity() ).docTab.resetFromToView();
			} else
			if( viewPager.getAdapter().getCount() > 0 )
				( (FrgOperationDocTabDocument) ( (AdapterDinamicViewPager) viewPager.getAdapter() ).getItem( 0 ) ).resetFromToView();
			bundle = new Bundle();
			bundle.putString( "ARG.title", getString( R.string.title_dlg_warning ) );
			switch( doc.getDocType().getEnum() ) {
				case SALE:
					bundle.putString( "ARG.message", getString( R.string.er_document_contragent_client ) );
					break;
				case CHANGE:
				case MOVEMENT:
				case PURCHASE:
				case RETURN_SALE:
					bundle.putString( "ARG.message", getString( R.string.er_document_contragent_store ) );
					break;
				case RETURN_PURCHASE:
					bundle.putString( "ARG.message", getString( R.string.er_document_contragent_supplier ) );
					break;
			}
			dispatchDialogAction( R.id.dlg_alert, bundle );
			return;
		}

		// Merging must come before setOrders so the saved document carries both the tab's orders
		// and the earlier orders marked deleted.
		mergeOrders();
		doc.setOrders( mOrders == null ? new ArrayList<>() : mOrders );
		// The bank-account flag is only ever set to true here, never cleared, and only when the
		// payment tab reports payment as checked.
		if( getActivity() != null
				&& getActivity() instanceof ActOperationFrame
				&& ( (ActOperationFrame) getActivity() ).orderTab != null ) {
			if( ( (ActOperationFrame) getActivity() ).orderTab.isPaymentChecked() )
				doc.setBankAccountPay( true );
		} else
		if( viewPager.getAdapter().getCount() > 1 ) {
			Fragment fragment = ( (AdapterDinamicViewPager) viewPager.getAdapter() ).getItem( 1 );
			if( fragment != null && fragment instanceof FrgOperationDocTabOrder
					&& ( (FrgOperationDocTabOrder) fragment ).isPaymentChecked() ) {
				doc.setBankAccountPay( true );
			}
		}

		Log.v( TAG, "local>>" + local );
		if( local != null ) {
			Log.v( TAG, "removed local>>" + local.getObjectId() );
		}
		App.removeLocal( local );

		// After the job runs, orders marked deleted are removed from the document that is
		// returned; the loop goes backwards so each removal leaves the unvisited indices
		// unchanged.
		new SaveDocJob( getContext(), doc ).save();
		for( int i = doc.getOrders().size() - 1; i >= 0; i-- )
			if( doc.getOrders().get( i ).isDeleted() )
				doc.getOrders().remove( i );

		Intent returnIntent = new Intent();
		// The document travels through the static LibCons.DATA_TRANSFER bundle; the result intent
		// only carries a true flag under the same key.
		LibCons.DATA_TRANSFER.bundle.putSerializable( "ARG.contain", doc );
		returnIntent.putExtra( "ARG.contain", true );
		getActivity().setResult( Activity.RESULT_OK, returnIntent );
		getActivity().finish();
	}

	/**
	 * Sets the comment on the payment tab; nothing happens when page 1 is missing or is not a
	 * payment tab, as for inventory documents.
	 */
	public void applyOrderText( String text ) {
		if( getActivity() != null
				&& getActivity() instanceof ActOperationFrame
				&& ( (ActOperationFrame) getActivity()).orderTab != null  ) {
			( (ActOperationFrame) getActivity()).orderTab.setComment( text );
		} else {
			if( viewPager.getAdapter().getCount() > 1 ) {
				Fragment f = ( (AdapterDinamicViewPager) viewPager.getAdapter() ).getItem( 1 );
				if( f != null && f instanceof FrgOperationDocTabOrder )
					( (FrgOperationDocTabOrder) f ).setComment( text );
			}
		}
	}

	/**
	 * Passes the counterparty to the payment tab through the same orderTab-or-page-1 routing as
	 * applyOrderText.
	 */
	public void setOrderCntr( CstObjCntr cntr ) {
		if( getActivity() != null
				&& getActivity() instanceof ActOperationFrame
				&& ( (ActOperationFrame) getActivity() ).orderTab != null  ) {
			( (ActOperationFrame) getActivity()).orderTab.setCounterparty( cntr );
		} else {
			if( viewPager.getAdapter().getCount() > 1 ) {
				Fragment f = ( (AdapterDinamicViewPager) viewPager.getAdapter() ).getItem( 1 );
				if( f != null && f instanceof FrgOperationDocTabOrder )
					( (FrgOperationDocTabOrder) f ).setCounterparty( cntr );
			}
		}
	}

	/**
	 * Targets the inventory result tab instead; for other document types page 1 fails the
	 * instanceof check and nothing happens.
	 */
	public void setInventoryResultDoc( CstObjDoc doc ) {
		if( getActivity() != null
				&& getActivity() instanceof ActOperationFrame
				&& ( (ActOperationFrame) getActivity() ).inventoryTab != null ) {
			( (ActOperationFrame) getActivity() ).inventoryTab.setDocument( doc );
		} else {
			if( viewPager.getAdapter().getCount() > 1 ) {
				Fragment f = ( (AdapterDinamicViewPager) viewPager.getAdapter() ).getItem( 1 );
				if( f != null && f instanceof FrgOperationDocTabInventoryResult )
					( (FrgOperationDocTabInventoryResult) f ).setDocument( doc );
			}
		}
	}

	/**
	 * Forwards cntr to the payment tab's setAccount.
	 */
	public void clearOrderCntr( CstObjCntr cntr ) {
		if( getActivity() != null
				&& getActivity() instanceof ActOperationFrame
				&& ( (ActOperationFrame) getActivity()).orderTab != null  ) {
			( (ActOperationFrame) getActivity()).orderTab.setAccount( cntr );
		} else {
			if( viewPager.getAdapter().getCount() > 1 ) {
				Fragment f = ( (AdapterDinamicViewPager) viewPager.getAdapter() ).getItem( 1 );
				if( f != null && f instanceof FrgOperationDocTabOrder )
					( (FrgOperationDocTabOrder) f ).setAccount( cntr );
			}
		}
	}

	/**
	 * The discount value is handed to the payment tab's setAmount.
	 */
	public void setOrderDiscount( double discount ) {
		if( getActivity() != null
				&& getActivity() instanceof ActOperationFrame
				&& ( (ActOperationFrame) getActivity()).orderTab != null  ) {
			( (ActOperationFrame) getActivity()).orderTab.setAmount( discount );
		} else {
			if( viewPager.getAdapter().getCount() > 1 ) {
				Fragment f = ( (AdapterDinamicViewPager) viewPager.getAdapter() ).getItem( 1 );
				if( f != null && f instanceof FrgOperationDocTabOrder )
					( (FrgOperationDocTabOrder) f ).setAmount( discount );
			}
		}
	}

	/**
	 * From page 1 this only goes back to page 0; from page 0 it asks through the break-alert
	 * dialog whether to leave.
	 */
	public void onBackRequested() {
		// Предлагаем вернуться на первую вкладку
		if( viewPager.getCurrentItem() == 1 ) {
			viewPager.setCurrentItem( 0, true );
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString( "ARG.title", getString( R.string.title_dlg_warning ) );
		bundle.putString( "ARG.message", getString( R.string.er_operation_breake_alert ) );
		dispatchDialogAction( R.id.dlg_breake_alert, bundle );
	}

	/**
	 * No-op; this fragment registers no views for clicks.
	 */
	@Override
	public void onClick( View v ) {

	}

	@Override
	public void onAttach( @NonNull Context context ) {
		super.onAttach( context );
		try {
			// If the host does not implement IntrToolbar, toolbar stays null and only the stack
			// trace is printed.
			toolbar = (IntrToolbar) context;
		} catch( ClassCastException e ) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate( @Nullable Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Enables the OK menu item; popupMessage has to exist here because onCreateView configures
		// it.
		setHasOptionsMenu( true );
		UtilsLog.logCaller();
		popupMessage = new PopupMessage();
		popupMessage.setWidth( ViewGroup.LayoutParams.WRAP_CONTENT );
		popupMessage.setHeight( ViewGroup.LayoutParams.WRAP_CONTENT );

	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
		// Adds the act_ok menu, whose ac_ok item is handled in onOptionsItemSelected.
		inflater.inflate( R.menu.act_ok, menu );
		super.onCreateOptionsMenu( menu, inflater );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// Sets up the popup content before returning the fragment's own layout.
		initPopupMessage( inflater, container, savedInstanceState );
		return inflater.inflate( R.layout.frg_operation_doc, container, false );
	}

	/**
	 * Hook called at the end of onViewCreated, once doc, mOrders and the tabs are ready.
	 */
	public void onDataReady() {
		// Do nothing...
	}

	@Override
	public void onDestroy() {
		UtilsLog.logCaller();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		UtilsLog.logCaller();
		super.onDetach();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		// A null item leaves id as 0, which matches no case and goes to the superclass.
		int id = 0;
		if( item != null )
			id = item.getItemId();
		switch( id ) {
			case R.id.ac_ok:
				// A saved inventory change asks for confirmation first. With 3 products not
				// counted, the message gets a second paragraph built from the noncounted string
				// with "3".
				if( doc.isChangeInventory() && doc.getStatus() ) {
					AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
					builder.setTitle( R.string.title_dlg_warning );
					StringBuilder message = new StringBuilder( getString( R.string.msg_dlg_inventory_save ) );
					int check = 0;
					for( CstObjProductToDoc p : doc.getProducts() )
						if( !p.isCounted() )
							check++;
					if( check > 0 ) {
						message.append( "\n\n" ).append( App.getInstance().getString( R.string.msg_dlg_inventory_noncounted, String.valueOf( check ) ) );
					}
					builder.setMessage( message );
					builder.setNegativeButton( android.R.string.cancel, null );
					builder.setPositiveButton( R.string.btn_dlg_yes, ( dialog, which ) -> FrgOperationDoc.this.onSaveConfirmed( dialog, which ) );
					AlertDialog dlg = builder.create();
					dlg.show();
				} else {
					saveDocument();
				}
				return true;
			case android.R.id.home:
				// The toolbar's home arrow behaves the same as a back request.
				onBackRequested();
				return true;
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onPause() {
		UtilsLog.logCaller();
		super.onPause();
	}

	@Override
	public void onResume() {
		UtilsLog.logCaller();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState( @NonNull Bundle outState ) {
		UtilsLog.logCaller();
		// Синхронизируем данные от всех вкладок (на всякий случай)
		syncDocFromPages();
		UtilsLog.logVerbose( "outState", "outState -> " + outState.hashCode() );
		super.onSaveInstanceState( outState );
		// Clearing after super leaves only what Bridge.saveInstanceState writes, so the Bundle
		// holds Bridge's own reference and not the serialized fields.
		outState.clear();
		Bridge.saveInstanceState( this, outState );
		UtilsLog.logVerbose( TAG, "onSaveInstanceState() Fin" );
	}

	@Override
	public void onStart() {
		UtilsLog.logCaller();
		super.onStart();
	}

	@Override
	public void onStop() {
		UtilsLog.logCaller();
		super.onStop();
	}

	@Override
	public void onViewCreated( @NonNull View view, Bundle savedInstanceState ) {
		super.onViewCreated( view, savedInstanceState );
		UtilsLog.logCaller();
		// Arguments are read first; Bridge.restoreInstanceState then overwrites the @State fields
		// with saved values when there is saved state.
		doc = new CstObjDoc( (CstObjDoc) getArguments().getSerializable( "ARG.data" ) );
		local = (CstObjLocal) getArguments().getSerializable( "ARG.local" );
		mOrders = (ArrayList) getArguments().getSerializable( "ARG.list_orders" );
		Bridge.restoreInstanceState( this, savedInstanceState );
		if( doc == null ) {
			doc = new CstObjDoc();
		}
		if( mOrders == null ) {
			mOrders = doc.getOrders();
		}

		// Blank counterparty names are filled in from the current store, supplier or client,
		// matching which side of each type is the store.
		if( doc.getFromCntr().getName().isEmpty() ) {
			switch( doc.getDocType().getEnum() ) {
				case SALE:
				case CHANGE:
				case MOVEMENT:
				case RETURN_PURCHASE:
					if( UtilsNetwork.getCurrentStore() != null ) {
						doc.setFromCntr( UtilsNetwork.getCurrentStore() );
					}
					break;
				case PURCHASE:
					if( UtilsNetwork.getCurrentSupplier() != null ) {
						doc.setFromCntr( UtilsNetwork.getCurrentSupplier() );
					}
					break;
				case RETURN_SALE:
					if( UtilsNetwork.getCurrentClient() != null ) {
						doc.setFromCntr( UtilsNetwork.getCurrentClient() );
					}
					break;
			}
		}
		if( doc.getToCntr().getName().isEmpty() ) {
			switch( doc.getDocType().getEnum() ) {
				case SALE:
					if( UtilsNetwork.getCurrentClient() != null ) {
						doc.setToCntr( UtilsNetwork.getCurrentClient() );
						// For a sale, picking the current client also copies that client's
						// discount percent into the document.
						doc.setDiscountPercent( UtilsNetwork.getCurrentClient().getDiscountPercent() );
					}
					break;
				case CHANGE:
				case MOVEMENT:
				case PURCHASE:
				case RETURN_SALE:
					if( UtilsNetwork.getCurrentStore() != null ) {
						doc.setToCntr( UtilsNetwork.getCurrentStore() );
					}
					break;
				case RETURN_PURCHASE:
					if( UtilsNetwork.getCurrentSupplier() != null ) {
						doc.setToCntr( UtilsNetwork.getCurrentSupplier() );
					}
					break;
			}
		}
		viewPager = view.findViewById( R.id.pager );
		// Setup Adapter
		if( viewPager.getAdapter() == null )
			setupPagerAdapter( viewPager );
		tabLayout = view.findViewById( R.id.tabs );
		tabLayout.setupWithViewPager( viewPager );
		// With a single page, as for movement and change documents, the tab strip is hidden.
		if( viewPager.getAdapter() instanceof AdapterDinamicViewPager )
			if( ( (AdapterDinamicViewPager) viewPager.getAdapter() ).getCount() <= 1 )
				tabLayout.setVisibility( View.GONE );
		onDataReady();
	}

	/**
	 * Takes the document object held by the document tab, from ActOperationFrame or from page 0.
	 * Any exception is swallowed, and a null document is ignored; in both cases doc stays as it
	 * was.
	 */
	public void syncDocFromPages() {
		UtilsLog.logCaller();
		try {
			// Try to get docTab data
			if( getActivity() != null
					&& getActivity() instanceof ActOperationFrame
					&& ( (ActOperationFrame) getActivity() ).docTab != null ) {
				CstObjDoc document = ( (ActOperationFrame) getActivity() ).docTab.getDoc();
				if( document != null )
					this.doc = document;
			} else
			if( viewPager.getAdapter().getCount() > 0 ) {
				CstObjDoc document = ( (FrgOperationDocTabDocument) ( (AdapterDinamicViewPager) viewPager.getAdapter() ).getItem( 0 ) ).getDoc();
				if( document != null )
					doc = document;
			}
		} catch( Exception e ) {
			// ignore
		}
		// A saved inventory change is stamped with the current time in seconds each time the tabs
		// are synced.
		if( doc != null && doc.isChangeInventory() && doc.getStatus() ) {
			doc.setDate( UtilsTimeProvider.getNowSeconds() );
		}
	}

	/**
	 * Known orders are first marked deleted and keyed by id. Tab orders then overwrite entries
	 * with the same id, and those with an empty id get a random UUID key so each is kept. Example:
	 * known {A, B}, tab {A', new} gives A→A', B still marked deleted, and uuid→new.
	 */
	public void mergeOrders() {
		ArrayMap<String, CstObjOrder> orders = new ArrayMap<>();
		for( CstObjOrder order : mOrders ) {
			order.setDeleted( true );
			orders.put( order.getId(), order );
		}

		if( getActivity() != null
				&& getActivity() instanceof ActOperationFrame
				&& ( (ActOperationFrame) getActivity()).orderTab != null  ) {
			for( CstObjOrder order : ( (ActOperationFrame) getActivity()).orderTab.getList() ) {
				if( order.getId().isEmpty() )
					orders.put( UUID.randomUUID().toString(), order );
				else
					orders.put( order.getId(), order );
			}
		} else {
			if( viewPager.getAdapter().getCount() > 1 ) {
				Fragment f = ( (AdapterDinamicViewPager) viewPager.getAdapter() ).getItem( 1 );
				if( f != null && f instanceof FrgOperationDocTabOrder )
					for( CstObjOrder order : ( (FrgOperationDocTabOrder) f ).getList() ) {
						if( order.getId().isEmpty() )
							orders.put( UUID.randomUUID().toString(), order );
						else
							orders.put( order.getId(), order );
					}
			}
		}
		// Order follows the ArrayMap's values, so the list is rebuilt and not kept in its previous
		// order.
		mOrders = new ArrayList<>( orders.values() );
	}

	/**
	 * No-op keyboard callbacks; the fragment does not react to soft keyboard changes.
	 */
	@Override
	public void onKeyboardShown() {
		// Do nothing
	}

	@Override
	public void onKeyboardHidden() {
		// Do nothing
	}
}
