/*
 * Binds the header widgets of a NavigationView for an ActWork screen and keeps the drawer's
 * checked item in step with selectedItemId. The constructor calls initHeader once, so the public
 * view fields are set before updateProfile, loadAvatar or setNewChatIndicator use them. Profile
 * text comes from App.getUserData. The avatar comes from an HTTP image fetch that falls back to a
 * bundled drawable. The chat icon both opens chat and shows an unread state. selectMenuItem and
 * checkSelectedItem both read and write selectedItemId, which is the one state they share.
 */
package com.mellelor.cstobj;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActWork;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;
import com.google.android.material.navigation.NavigationView;

import java.io.File;

public class CstObjNavigationView {

    public static final String TAG = CstObjNavigationView.class.getSimpleName();
    private boolean isChatOpen = false;
    private boolean isChatPending = false;
    public ImageView avatarImage, switcherImage;
    public TextView nameView;
    public TextView emailView;
    public Button operationsButton;
    public NavigationView navigationView;
    public ImageView askImage;
    public View headerView;
    /**
     * Menu item id treated as the current one. It stays 0 until selectMenuItem sets it, and
     * checkSelectedItem checks whichever item carries this id.
     */
    public int selectedItemId = 0;
    private ActWork activity;
    private Drawable defaultAvatar;

    public CstObjNavigationView(ActWork a, NavigationView n) {
        activity = a;
        navigationView = n;
        // Loaded once here and reused by loadAvatar whenever the image fetch fails.
        defaultAvatar = UtilsStatic.getDrawable(R.drawable.nd_default_avatar2);
        initHeader();
    }

    public void hideMenuItem(int id) {
        navigationView.getMenu().findItem(id).setVisible(false);
    }

    public void initHeader() {
        // Only the first header view is searched, so all the widgets looked up below must live in
        // that header layout.
        View headerLayout = navigationView.getHeaderView(0);
        headerView = headerLayout.findViewById(R.id.rl_header);
        nameView = headerLayout.findViewById(R.id.tv_name);
        emailView = headerLayout.findViewById(R.id.tv_email);
        switcherImage = headerLayout.findViewById(R.id.iv_menu_switcher);
        operationsButton = headerLayout.findViewById(R.id.btn_operations);
        avatarImage = headerLayout.findViewById(R.id.iv_avatar);
        askImage = headerLayout.findViewById(R.id.iv_menu_ask);

        // Looks up the same id as askImage, so the click target is the icon whose image
        // setNewChatIndicator swaps.
        ImageView chatButton = headerLayout.findViewById(R.id.iv_menu_ask);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UtilsLog.logVerbose(TAG, "Click Chat");
                // Chat opens only after a login has been stored; otherwise the click is only
                // logged. The cq_chat_open flag is put before goToChat runs.
                if (App.getPreferences().contains("last_valid_login")) {
                    App.getPreferences().edit().putBoolean("cq_chat_open", true).apply();
                    App.getChatManager().goToChat(activity);
                }
            }
        });
    }

    /**
     * Walks every top-level item and one level of submenu items, checking the one whose id equals
     * selectedItemId and unchecking the rest. Returns the matching item, or null when none
     * matches. If a submenu item and its parent share the id, the parent is returned, because it
     * is tested after its submenu.
     */
    public MenuItem checkSelectedItem() {
        Menu nv = navigationView.getMenu();
        MenuItem nelem = null;

        int i = 0, s;
        while (i < nv.size()) {
            UtilsLog.logVerbose(TAG, "nemu>>" + nv.getItem(i).getTitle() + " #>>" + i);
            if (nv.getItem(i).getSubMenu() != null) {
                for (s = 0; s < (nv.getItem(i).getSubMenu().size()); s++) {
                    UtilsLog.logVerbose(TAG, "subnemu>>" + nv.getItem(i).getSubMenu().getItem(s).getTitle() + " #>>" + i + ":" + s);
                    if (nv.getItem(i).getSubMenu().getItem(s).getItemId() == selectedItemId) {
                        nelem = nv.getItem(i).getSubMenu().getItem(s);
                        nelem.setChecked(true);
                    } else {
                        nv.getItem(i).getSubMenu().getItem(s).setChecked(false);
                    }
                }
            }
            if (nv.getItem(i).getItemId() == selectedItemId) {
                nelem = nv.getItem(i);
                nelem.setChecked(true);
            } else {
                nv.getItem(i).setChecked(false);
            }
            i++;
        }
        return nelem;
    }

    /**
     * Clears the check on the previously selected item, if it is still found in the menu, before
     * storing id and checking the new item. Unlike checkSelectedItem, it touches only these two
     * items.
     */
    public MenuItem selectMenuItem(int id) {
        MenuItem prev = navigationView.getMenu().findItem(selectedItemId);
        if (prev != null) {
            prev.setChecked(false);
        }
        selectedItemId = id;
        MenuItem mi = navigationView.getMenu().findItem(selectedItemId);
        mi.setChecked(true);
        return mi;
    }

    public void loadAvatar() {
        // The same pixel size is used for the requested width and height and again for the bitmap
        // decode in onSuccess.
        final int size = App.getAppResources().getDimensionPixelSize(R.dimen.btn_add_photo_width);
        UtilsLog.logVerbose(TAG, "App.getUserData(LibCons.KEYS.PIC) mini >>" + App.getUserData("pic") + "?s=200,200");

        // The result arrives through the callback. Either branch writes to avatarImage only when
        // the header supplied that view.
        UtilsHttpHelper.getImage(App.getUserData("pic") + "?s=200,200", size, size, new UtilsHttpHelper.ResponseImage() {
            @Override
            public void onError(String e) {
                if (avatarImage != null) {
                    avatarImage.setImageDrawable(defaultAvatar);
                }
            }

            @Override
            public void onSuccess(File file) {
                if (avatarImage != null) {
                    avatarImage.setImageBitmap(UtilsStatic.loadSampledBitmap(file.getPath(), size, size));
                }
            }
        });
    }

    /**
     * Refreshes the header from App.getUserData. The avatar is fetched only when the header has an
     * avatar view.
     */
    public void updateProfile() {
        if (nameView != null) {
            nameView.setText(App.getUserData("name"));
        }
        if (emailView != null) {
            emailView.setText(App.getUserData("email"));
        }
        if (avatarImage != null) {
            loadAvatar();
        }
    }

    public void setNewChatIndicator(boolean p_addUnread) {
        Log.d(TAG, "setNewChatMessage: haveNew -> " + p_addUnread);
            // Swaps between the active and plain support icons; p_addUnread true shows the active
            // one.
            askImage.setImageResource(p_addUnread ? R.drawable.nd_support_active : R.drawable.nd_support);
    }

    public void showMenuItem(int id) {
        navigationView.getMenu().findItem(id).setVisible(true);
    }
}
