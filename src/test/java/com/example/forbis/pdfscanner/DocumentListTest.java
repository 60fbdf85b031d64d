/*
 * Drives the document list as a user would. It opens the list from the launcher, reads rows
 * through their view holders, picks row actions from each row's popup menu and answers the
 * confirmation dialogs. The checks then go to the stored galleries, the page files on disk and the
 * intents or sheets the list opened. Helpers idle the looper after each step. The waits on the
 * adapter cover the list diff, which finishes off the main thread.
 */
package com.example.forbis.pdfscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.helpers.AppUtils;
import com.example.forbis.pdfscanner.models.Gallery;
import com.example.forbis.pdfscanner.models.GalleryItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.List;

public class DocumentListTest extends AppTest {

    private MainActivity openList() {
        // Without accepted privacy the launcher would end on the consent screen, and the cast
        // would fail.
        acceptPrivacy();
        MainActivity list = (MainActivity) AppHost.startFromLauncher();
        AppHost.idle();
        return list;
    }

    private static RecyclerView.ViewHolder row(Activity list, int position) {
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Returns null if the row is not laid out; the idle in openList gives the list its layout
        // first.
        return rows.findViewHolderForAdapterPosition(position);
    }

    private static void choose(Activity list, int position, int action) {
        row(list, position).itemView.findViewById(R.id.button_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric does not show the popup, so the chosen item goes straight to its click
        // listener.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(action));
        AppHost.idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    @Test
    public void listShowsEachDocumentAndATapOpensItsPages() throws Exception {
        storeDocument("Receipts", 1);
        Gallery contract = storeDocument("Contract", 3);
        MainActivity list = openList();

        // Rows follow storage order: Receipts is row 0 and Contract is row 1.
        TextView title = row(list, 1).itemView.findViewById(R.id.title);
        TextView date = row(list, 1).itemView.findViewById(R.id.date);
        TextView pages = row(list, 1).itemView.findViewById(R.id.pages_count);
        assertEquals("Contract", title.getText().toString());
        assertEquals(AppUtils.formatDate(contract.getTimeCreated(), "yy-MM-dd HH:mm"), date.getText().toString());
        // Plural and singular page counts are both checked.
        assertEquals("3 pages", pages.getText().toString());
        assertEquals("1 page", ((TextView) row(list, 0).itemView.findViewById(R.id.pages_count)).getText().toString());

        row(list, 1).itemView.performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(GalleryDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The extra carries row position 1.
        assertEquals(1, opened.getIntExtra("gallery_id", -1));
    }

    @Test
    public void saveAndShareHandTheDocumentsPagesToTheExportSheet() throws Exception {
        Gallery contract = storeDocument("Contract", 2);
        MainActivity list = openList();

        choose(list, 0, R.id.save);
        assertExportSheet(list, "Save", contract);
        choose(list, 0, R.id.share);
        assertExportSheet(list, "Share", contract);
    }

    private static void assertExportSheet(FragmentActivity list, String action, Gallery gallery) {
        List<Fragment> fragments = list.getSupportFragmentManager().getFragments();
        // The newest fragment is the sheet just shown.
        Fragment sheet = fragments.get(fragments.size() - 1);
        assertTrue(sheet instanceof GalleryBottomSheetDialog);
        assertEquals(action, ((TextView) sheet.requireView().findViewById(R.id.title)).getText().toString());
        // The sheet's pages come from the list's ViewModel, so the same instance is read here.
        List<GalleryItem> items = new ViewModelProvider(list).get(GalleryViewModel.class).getItems();
        assertEquals(gallery.getItemsCount(), items.size());
        // Compares the second page, which shows that order is kept and not just the count.
        assertEquals(gallery.getItems().get(1).getFullPath(), items.get(1).getFullPath());
    }

    /** Renames a row through its popup menu and returns the name that the dialog offered. */
    private static String rename(Activity list, int position, String name) {
        choose(list, position, R.id.edit_name);
        EditText field = ShadowDialog.getLatestDialog().findViewById(R.id.edit_name);
        String offered = field.getText().toString();
        field.setText(name);
        confirm();
        // Waits on wall-clock time because the adapter diffs the new list on a background thread
        // before the row rebinds.
        AppHost.idleUntil(() -> name.equals(((TextView) row(list, position).itemView.findViewById(R.id.title)).getText().toString()));
        return offered;
    }

    @Test
    public void renameStoresTheNewNameEvenWhenEmpty() throws Exception {
        storeDocument("Receipts", 1);
        storeDocument("Contract", 1);
        MainActivity list = openList();

        assertEquals("Contract", rename(list, 1, "Lease"));
        // The stored name changes at the row's position.
        assertEquals("Lease", Gallery.getGalleries().get(1).getName());
        // Row 0 was not bound again when the list refreshed.
        assertEquals("Receipts", rename(list, 0, ""));
        // An empty name is stored as given, and the other document keeps its name.
        assertEquals("", Gallery.getGalleries().get(0).getName());
        assertEquals("Lease", Gallery.getGalleries().get(1).getName());
    }

    @Test
    public void deleteAsksThenRemovesTheDocumentAndItsFiles() throws Exception {
        Gallery receipts = storeDocument("Receipts", 2);
        storeDocument("Contract", 1);
        MainActivity list = openList();
        // Renaming first makes the kept document recognisable by its new name after the delete.
        rename(list, 1, "Lease");

        choose(list, 0, R.id.delete);
        // Choosing delete only opens the dialog; nothing is removed before confirm.
        assertEquals(2, Gallery.getGalleries().size());
        confirm();

        List<Gallery> left = Gallery.getGalleries();
        assertEquals(1, left.size());
        assertEquals("Lease", left.get(0).getName());
        for (GalleryItem page : receipts.getItems()) {
            // Both the full-size and the thumbnail files are gone.
            assertFalse(new File(page.getFullPath()).exists());
            assertFalse(new File(page.getThumbPath()).exists());
        }
        // The list shrinks only after its background diff lands.
        AppHost.idleUntil(() -> ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 1);
    }
}
