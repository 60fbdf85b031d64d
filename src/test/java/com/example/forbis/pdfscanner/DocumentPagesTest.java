/*
 * Drives the document-pages screen through Robolectric as a user would, covering the two-column
 * page grid, long-press selection mode, sharing, deleting, building a PDF of all pages, and the
 * swipeable single-page viewer. Each test stores a fresh three-page "Receipts" document and then
 * reaches the screen from the launcher via openDocument. The tests read results back from the same
 * places the screen writes them: the shared Gallery list, the files on disk, the activity title
 * and menu, and the GalleryViewModel the export sheet reads from. AppHost.idle is called after
 * every action so posted work and transactions finish before the next assertion.
 */
package com.example.forbis.pdfscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.document.pdfscanner.R;
import com.example.forbis.pdfscanner.models.FileItem;
import com.example.forbis.pdfscanner.models.Gallery;
import com.example.forbis.pdfscanner.models.GalleryItem;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lowagie.text.pdf.PdfReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

public class DocumentPagesTest extends AppTest {

    /** Opens the document's pages from the list, as a user does. */
    private Activity openDocument(int pages) throws Exception {
        storeDocument("Receipts", pages);
        acceptPrivacy();
        Activity list = AppHost.startFromLauncher();
        ((RecyclerView) list.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        return AppHost.next(list);
    }

    /**
     * The grid has to be laid out for a holder to exist at this position; each test only asks for
     * pages after idling.
     */
    private static View page(Activity document, int position) {
        RecyclerView grid = document.findViewById(R.id.recycler_view);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The result is read from the shadow's options menu, so it reflects the visibility the
     * activity last set on that item, not what is drawn on screen.
     */
    private static boolean visible(Activity document, int item) {
        return shadowOf(document).getOptionsMenu().findItem(item).isVisible();
    }

    /**
     * Idling after the click lets any handler the click posted run, so the title and menu are up
     * to date before the caller asserts.
     */
    private static void tap(View view) {
        view.performClick();
        AppHost.idle();
    }

    @Test
    public void pagesShowInTwoColumnsAndATapOpensThatPage() throws Exception {
        Activity document = openDocument(3);
        assertEquals("Receipts", document.getTitle().toString());
        // A span count of 2 puts the three pages in two columns: pages 1 and 2 on the first row
        // and page 3 alone on the second.
        assertEquals(2, ((GridLayoutManager) ((RecyclerView) document.findViewById(R.id.recycler_view)).getLayoutManager()).getSpanCount());
        // The stored document is the only gallery, so index 0 is it, and item 1 is the page drawn
        // at grid position 1.
        GalleryItem second = Gallery.getGalleries().get(0).getItems().get(1);
        assertEquals("Page 2", ((TextView) page(document, 1).findViewById(R.id.name)).getText().toString());
        assertEquals(second.getTimeCreatedFormatted(), ((TextView) page(document, 1).findViewById(R.id.date)).getText().toString());

        tap(page(document, 1));

        // Positions are zero-based, so tapping "Page 2" records 1 before the single-page viewer is
        // started.
        assertEquals(1, GalleryDetailActivity.getSelectedPosition());
        assertEquals(GalleryItemActivity.class.getName(), shadowOf(document).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLongPressSelectsPagesUntilBackIsPressed() throws Exception {
        GalleryDetailActivity document = (GalleryDetailActivity) openDocument(3);
        assertFalse(visible(document, R.id.select_all));

        // A long press enters selection mode with the pressed page already selected, which is why
        // the title reads "1 selected" rather than 0.
        page(document, 0).performLongClick();
        AppHost.idle();
        assertEquals("1 selected", document.getTitle().toString());
        for (int item : new int[]{R.id.select_all, R.id.share, R.id.save, R.id.delete}) {
            assertTrue(visible(document, item));
        }
        // The floating buttons are hidden while pages are selected; isOrWillBeHidden also accepts
        // a hide animation that is still running.
        assertTrue(((FloatingActionButton) document.findViewById(R.id.button_pdf)).isOrWillBeHidden());
        assertTrue(((FloatingActionButton) document.findViewById(R.id.button_camera)).isOrWillBeHidden());
        // Every page shows its checkbox in this mode, including page 3, which has not been
        // selected.
        assertEquals(View.VISIBLE, page(document, 2).findViewById(R.id.checkbox).getVisibility());

        tap(page(document, 2));
        assertEquals("2 selected", document.getTitle().toString());
        // Tapping a selected page a second time unselects it, so the count goes 1 → 2 → 1.
        tap(page(document, 2));
        assertEquals("1 selected", document.getTitle().toString());

        // Select all toggles the selection: with 1 of 3 selected it selects all 3, and pressed
        // again it clears all of them. With none left, delete is hidden even though selection mode
        // continues.
        shadowOf(document).clickMenuItem(R.id.select_all);
        AppHost.idle();
        assertEquals("3 selected", document.getTitle().toString());
        shadowOf(document).clickMenuItem(R.id.select_all);
        AppHost.idle();
        assertEquals("0 selected", document.getTitle().toString());
        assertFalse(visible(document, R.id.delete));

        // Back leaves selection mode and does not finish the activity: the title returns to the
        // document name and the camera button comes back.
        document.onBackPressed();
        AppHost.idle();
        assertEquals("Receipts", document.getTitle().toString());
        assertFalse(visible(document, R.id.select_all));
        assertFalse(document.isFinishing());
        assertTrue(((FloatingActionButton) document.findViewById(R.id.button_camera)).isOrWillBeShown());
    }

    @Test
    public void shareHandsTheSelectedPagesToTheExportSheet() throws Exception {
        GalleryDetailActivity document = (GalleryDetailActivity) openDocument(3);
        page(document, 0).performLongClick();
        AppHost.idle();
        tap(page(document, 2));

        shadowOf(document).clickMenuItem(R.id.share);
        AppHost.idle();

        // Share leaves only the selected pages in the activity's GalleryViewModel for the export
        // sheet, in page order. Selecting pages 1 and 3 gives that two-item list, and the title
        // shows that selection mode has ended.
        List<GalleryItem> items = new ViewModelProvider(document).get(GalleryViewModel.class).getItems();
        assertEquals(2, items.size());
        assertEquals("Page 1", items.get(0).getName());
        assertEquals("Page 3", items.get(1).getName());
        assertEquals("Receipts", document.getTitle().toString());
    }

    /**
     * The delete action asks for confirmation first; the positive button of the latest dialog
     * confirms it.
     */
    private static void deleteSelected(Activity document) {
        shadowOf(document).clickMenuItem(R.id.delete);
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    @Test
    public void deleteRemovesTheChosenPagesThenTheDocumentWithTheLastPage() throws Exception {
        Activity document = openDocument(3);
        List<GalleryItem> pages = Gallery.getGalleries().get(0).getItems();

        page(document, 0).performLongClick();
        AppHost.idle();
        tap(page(document, 2));
        deleteSelected(document);

        List<GalleryItem> left = Gallery.getGalleries().get(0).getItems();
        assertEquals(1, left.size());
        assertEquals("Page 2", left.get(0).getName());
        // Both the full image and the big image of a removed page are gone from disk, while the
        // kept page's file is still there.
        assertFalse(new File(pages.get(0).getFullPath()).exists());
        assertFalse(new File(pages.get(2).getBigPath()).exists());
        assertTrue(new File(pages.get(1).getFullPath()).exists());
        assertFalse(document.isFinishing());

        // Deleting the only remaining page removes the whole document from Gallery and finishes
        // the screen.
        page(document, 0).performLongClick();
        AppHost.idle();
        deleteSelected(document);
        assertTrue(Gallery.getGalleries().isEmpty());
        assertTrue(document.isFinishing());
    }

    @Test
    public void thePdfButtonOpensAPdfOfAllPagesInAViewer() throws Exception {
        Activity document = openDocument(3);
        click(document, R.id.button_pdf);

        // The PDF is offered to a viewer through a content URI with read permission granted, so
        // the viewer can open a file in the app's private storage.
        Intent viewer = shadowOf(document).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(Uri.parse("content://com.document.pdfscanner.fileprovider/share/document.pdf"), viewer.getData());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The shared file holds one PDF page per stored page, here 3.
        assertEquals(3, new PdfReader(FileItem.getPdfShareFile(app).getPath()).getNumberOfPages());
    }

    @Test
    public void thePageViewerFollowsTheSwipeRenamesAndExportsTheCurrentPage() throws Exception {
        Activity document = openDocument(3);
        // Tapping page 2 opens the viewer on that page; the counters read "2" of "3", and delete
        // is not offered in this menu.
        tap(page(document, 1));
        FragmentActivity viewer = (FragmentActivity) AppHost.next(document);
        TextView current = viewer.findViewById(R.id.pager_current);
        assertEquals("Page 2", viewer.getTitle().toString());
        assertEquals("2", current.getText().toString());
        assertEquals("3", ((TextView) viewer.findViewById(R.id.pager_all)).getText().toString());
        Menu menu = shadowOf(viewer).getOptionsMenu();
        assertFalse(menu.findItem(R.id.delete).isVisible());

        ((ViewPager) viewer.findViewById(R.id.gallery_slider)).setCurrentItem(2, false);
        AppHost.idle();
        assertEquals("Page 3", viewer.getTitle().toString());
        assertEquals("3", current.getText().toString());

        shadowOf(viewer).clickMenuItem(R.id.edit_name);
        AppHost.idle();
        // The rename dialog's field starts with the current page name and, once confirmed, the new
        // name is written to the stored page and shown as the title.
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.edit_name);
        assertEquals("Page 3", name.getText().toString());
        name.setText("Back side");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("Back side", Gallery.getGalleries().get(0).getItems().get(2).getName());
        assertEquals("Back side", viewer.getTitle().toString());

        shadowOf(viewer).clickMenuItem(R.id.share);
        AppHost.idle();
        // The export sheet is the most recently added fragment. Its ViewModel then holds only the
        // page being viewed, already under its new name.
        List<Fragment> fragments = viewer.getSupportFragmentManager().getFragments();
        GalleryBottomSheetDialog sheet = (GalleryBottomSheetDialog) fragments.get(fragments.size() - 1);
        assertEquals("Share", ((TextView) sheet.requireView().findViewById(R.id.title)).getText().toString());
        List<GalleryItem> items = new ViewModelProvider(viewer).get(GalleryViewModel.class).getItems();
        assertEquals(1, items.size());
        assertEquals("Back side", items.get(0).getName());
    }
}
