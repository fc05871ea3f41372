/*
 * Builds the main screen's menus: the options menu, the popup from the menu button, and the
 * text-selection bar. Both menus inflate main_menu and pass through prepareMenu, which shows the
 * mail, share and SMS items only while the selected page is unlocked.
 */
package org.belremex.notepadpro.android.activity;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.belremex.notepad_shared.activity.AbstractMainActivity;
import org.belremex.notepadpro.android.R;

public class PlatformActivity extends MainActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        try {
            // The system icon is looked up by field name through reflection; if the field is
            // missing or unreadable, the exception is swallowed and the item keeps its
            // menu-resource icon.
            menu.findItem(R.id.menu_item_send_mail).setIcon(android.R.drawable.class.getField("ic_menu_compose").getInt(null));
        } catch (Exception e) {
        }
        try {
            menu.findItem(R.id.menu_item_send_sms).setIcon(android.R.drawable.class.getField("ic_menu_start_conversation").getInt(null));
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        prepareMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void preparePageEditText(EditText pageEditText) {
        pageEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            private MenuItem share;

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // When the platform already offers share in the selection menu, no item is added
                // and share stays null, so no click matches it.
                if (AbstractMainActivity.haveShareInContextMenu()) {
                    return true;
                }
                share = menu.add(Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY, R.string.menu_share);
                share.setIcon(android.R.drawable.ic_menu_share);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                return true;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item == share) {
                    sharePage();
                    return true;
                }
                // Returning false leaves every other item to default handling.
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    @Override
    protected void onMenuButtonClicked(View view) {
        PopupMenu menu = new PopupMenu(this, view);
        menu.inflate(R.menu.main_menu);
        // Popup clicks reuse the options-menu handler, and the same visibility rules are applied
        // before the popup is shown.
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                onOptionsItemSelected(item);
                return true;
            }
        });
        prepareMenu(menu.getMenu());
        menu.show();
    }

    @Override
    protected void setScrollViewResizeHook(View scrollViewPageEdit, final EditText pageEditText) {
        scrollViewPageEdit.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Hint colours are recomputed only when the scroll view's height changes, not on
                // moves or width-only changes.
                if (bottom - top != oldBottom - oldTop) {
                    updateHintColors(pageEditText);
                }
            }
        });
    }

    private void prepareMenu(Menu menu) {
        boolean isUnlocked = isSelectedPageUnlocked();
        // Each item is guarded separately, so one missing item does not stop the others from being
        // updated.
        try {
            menu.findItem(R.id.menu_item_send_mail).setVisible(isUnlocked);
        } catch (Exception e) {
        }
        try {
            menu.findItem(R.id.menu_item_share).setVisible(isUnlocked);
        } catch (Exception e) {
        }
        try {
            menu.findItem(R.id.menu_item_send_sms).setVisible(isUnlocked);
        } catch (Exception e) {
        }
    }
}
