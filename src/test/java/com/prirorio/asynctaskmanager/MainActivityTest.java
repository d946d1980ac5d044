/*
 * Robolectric tests that drive the launcher activity through Phone's text actions and compare the
 * screen it prints: the count label, the field, numbered rows with their visible texts and image
 * names in brackets, then any open dialog and new toast. Searches are answered by the local Site,
 * started fresh before each test and stopped after it. A test that stops the Site itself to
 * simulate lost connectivity sets site to null, so stopSite leaves it alone.
 */
package com.prirorio.asynctaskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.ads.AdView;
import com.prirorio.asynctaskmanager.core.Task;
import com.prirorio.crosssolv.R;

import krossw.Site;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The first help row shown while no search has been made; a row prints as its index, a colon
     * and its visible texts.
     */
    private static final String HELP = "0: Для поиска введите слово";
    /**
     * The single row that the pattern А.Б.З returns, as a word with its meaning and the nonext
     * image.
     */
    private static final String ARBUZ = "0: [nonext] АРБУЗ Крупная ягода бахчевых культур\n";

    private final Phone phone = new Phone();
    private Site site;

    @Before
    public void launch() throws Exception {
        site = new Site();
        site.start();
        phone.launch();
    }

    @After
    public void stopSite() {
        // The null check covers tests that stopped the Site themselves and cleared the field.
        if (site != null) {
            site.stop();
        }
    }

    /**
     * Types the pattern, then performs how; the returned screen is read only after any search it
     * starts has ended.
     */
    private String search(String pattern, String how) throws InterruptedException {
        phone.act("type " + pattern);
        return phone.act(how);
    }

    @Test
    public void startShowsBannerEmptyFieldCountAndHelpRows() {
        String screen = phone.screen();
        assertTrue(screen, screen.startsWith("Всего найдено: 0\nfield: \n" + HELP));
        assertTrue(screen, screen.contains("5: А.Б.З(ягода)\n6: Не забывайте"));
        ViewGroup banner = phone.activity().findViewById(R.id.linearLayout);
        // The banner container's first child must be the AdView that the activity adds.
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }

    @Test
    public void searchListsWordsMeaningsAndCountByButtonAndEnter() throws Exception {
        phone.act("type А.Б.З");
        // perform rather than act, so the progress dialog can be seen while the request is still
        // in flight.
        phone.perform("press search");
        assertTrue(Phone.searching());
        Phone.waitForSearch();
        assertEquals("Всего найдено: 1\nfield: А.Б.З\n" + ARBUZ, phone.screen());
        // Enter on the field also searches; a bare parenthesised part matches on meaning alone,
        // here seven words.
        String berries = search("(ягода)", "press enter");
        assertTrue(berries, berries.startsWith("Всего найдено: 7\n"));
        assertTrue(berries, berries.contains("6: [nonext] КОСТЯНИКА Лесная ягода с косточкой\n"));
        // A lower-case pattern with an upper-case meaning still finds АРБУЗ, and the field keeps
        // the text as typed.
        assertEquals("Всего найдено: 1\nfield: а.б.з(ЯГОДА)\n" + ARBUZ, search("а.б.з(ЯГОДА)", "press search"));
    }

    @Test
    public void invalidInputShowsErrorRowAndStartsNoTask() throws Exception {
        String screen = search("abc", "press search");
        // Latin letters are rejected before any request is made, so no dialog of any kind was ever
        // created.
        assertTrue(screen, screen.endsWith("field: abc\n0: Введенные вами данные не верны\n"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noResultShowsNothingFoundRow() throws Exception {
        assertEquals("Всего найдено: 0\nfield: ЪЪЪ\n0: По вашему запросу ничего не найдено\n",
                search("ЪЪЪ", "press search"));
    }

    @Test
    public void noConnectionShowsNoNetRow() throws Exception {
        String noNet = "Всего найдено: 0\nfield: А.Б.З\n0: [disconnected2] Не удалось установить соединение с сервером."
                + " Убедитесь, что у вашего устройства есть сигнал и подключение для передачи данных\n";
        search("А.Б.З", "press search");
        ((MainActivity) phone.activity()).pageUrl = "http://www.krossw.ru/cgi-bin/moved.pl";
        assertEquals("a page without the count is a failure, not the last result", noNet, phone.act("press search"));
        // Once the Site is stopped, the connection itself fails, and the same disconnected row
        // must appear.
        site.stop();
        site = null;
        assertEquals(noNet, search("А.Б.З", "press search"));
    }

    @Test
    public void moreThanTwentyShowsPageLinksThatFetchTheirPages() throws Exception {
        // К* matches 44 words, which gives pages 1-20, 21-40 and 41-44; page 1 shows words in rows
        // 0-19, then links to the two other pages in rows 20 and 21.
        String first = search("К*", "press search");
        assertTrue(first, first.startsWith("Всего найдено: 44\nfield: К*\n0: [nonext] КАША Блюдо из крупы\n"));
        assertTrue(first, first.endsWith("19: [nonext] КОМПАС Указывает на север\n"
                + "20: [next2] Слова 21-40\n21: [next2] Слова 41-44\n"));
        // Row 20 fetches page 2, whose links then name pages 1 and 3, because a page never links
        // to itself.
        String second = phone.act("tap row 20");
        assertTrue(second, second.contains("\n0: [nonext] КОРАБЛЬ Большое судно\n"));
        assertTrue(second, second.contains("\n6: [nonext] КЛЕЙ\n"));
        assertTrue(second, second.endsWith("\n20: [next2] Слова 1-20\n21: [next2] Слова 41-44\n"));
        // Page 3 holds the last four words in rows 0-3, so its links move up to rows 4 and 5.
        String third = phone.act("tap row 21");
        assertTrue(third, third.endsWith("\n3: [nonext] КАФТАН Старинная одежда\n"
                + "4: [next2] Слова 1-20\n5: [next2] Слова 21-40\n"));
    }

    @Test
    public void helpExampleRowsSearchTheirExample() throws Exception {
        // Row 2 is a help row without an example, so tapping it leaves the field empty and the
        // help shown.
        String screen = phone.act("tap row 2");
        assertTrue(screen, screen.contains("field: \n" + HELP));
        screen = phone.act("tap row 3");
        assertTrue(screen, screen.startsWith("Всего найдено: 7\nfield: (ягода)\n"));
        phone.act("choose Помощь");
        // The example in row 5 holds a pattern and a meaning part, and both are searched together.
        assertEquals("Всего найдено: 1\nfield: А.Б.З(ягода)\n" + ARBUZ, phone.act("tap row 5"));
    }

    @Test
    public void longPressCopiesResultWordOnly() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) phone.activity().getSystemService(Context.CLIPBOARD_SERVICE);
        // A long press on a help row copies nothing.
        phone.act("long-press row 1");
        assertFalse(clipboard.hasText());
        search("А.Б.З", "press search");
        assertTrue(phone.act("long-press row 0").endsWith("toast: сохранено\n"));
        assertEquals("АРБУЗ", clipboard.getText().toString());
        // A copy also vibrates for 30 ms.
        assertEquals(30, shadowOf((Vibrator) phone.activity().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // After a failed search, long-pressing the error row must leave the clipboard as it was
        // and add no second toast.
        site.stop();
        site = null;
        search("К*", "press search");
        phone.act("long-press row 0");
        assertEquals("АРБУЗ", clipboard.getText().toString());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void menuShowsHelpAgainAndAboutDialogRatesTheApp() throws Exception {
        search("ЪЪЪ", "press search");
        assertTrue(phone.act("choose Помощь").startsWith("Всего найдено: 0\nfield: ЪЪЪ\n" + HELP));
        // The About dialog shows the icon, the title and the rate and Ok buttons; its neutral
        // button is the rate one.
        assertTrue(phone.act("choose О программе").endsWith("dialog: [icon] Решатель кроссвордов Оценить Ok\n"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling lets the work posted by the click run before the started intent is read.
        Phone.idle();
        Intent market = shadowOf(phone.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.prirorio.crosssolv", market.getDataString());
    }

    @Test
    public void deleteIconShowsWithTextAndClearsField() throws Exception {
        EditText field = phone.activity().findViewById(R.id.editText1);
        // Index 2 of the compound drawables is the right-hand one, the delete icon, which is
        // absent while the field is empty.
        assertNull(field.getCompoundDrawables()[2]);
        phone.act("type КОТ");
        assertTrue(field.getCompoundDrawables()[2] != null);
        // A touch at x = 1, far from the icon, must leave the text; the next touch at width - 1
        // lands on the icon and clears it.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("КОТ", field.getText().toString());
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getWidth() - 1, 1, 0));
        assertEquals("", field.getText().toString());
        assertNull(field.getCompoundDrawables()[2]);
        phone.act("type КОТ");
        ((MainActivity) phone.activity()).onClearButtonClick(null);
        assertEquals("", field.getText().toString());
    }

    @Test
    public void backOnProgressDialogCancelsSearch() throws Exception {
        String before = phone.act("type А.Б.З");
        phone.perform("press search");
        // Phone routes back to the showing progress dialog, so this cancels the search through the
        // manager's onCancel.
        phone.perform("press back");
        // The wait gives the background request time to end; the screen must still be the one from
        // before the search.
        Thread.sleep(1500);
        Phone.idle();
        assertFalse(Phone.searching());
        assertEquals(before, phone.screen());
    }

    @Test
    public void recreatedActivityShowsTheRetainedSearchResult() throws Exception {
        phone.act("type А.Б.З");
        phone.perform("press search");
        // Recreating during the search checks that the new activity picks up the retained task and
        // shows its result.
        phone.controller.recreate();
        Phone.waitForSearch();
        assertTrue(phone.screen().startsWith("Всего найдено: 1\nfield: "));
        assertTrue(phone.screen().endsWith(ARBUZ));
    }

    @Test
    public void unicoEscapesCyrillicAsFourHexDigits() {
        Task task = new Task(phone.activity().getResources());
        assertEquals("\\u041F\\u043E 1\\u0500", task.Unico("По 1\u0500"));
    }
}
