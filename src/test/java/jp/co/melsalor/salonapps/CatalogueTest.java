package jp.co.melsalor.salonapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.activity.WebViewActivity;
import jp.co.melsalor.salonapps.fragment.StaffDetailFragment;
import jp.co.melsalor.salonapps.model.ShopStaff;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /** Launches the app and taps home's function_N button (selected_functions: 4 hair catalogue, 5 staff, 6 movies). */
    private static FunctionActivity open(String deviceId, int button) {
        StandIn.start(deviceId);
        MainActivity main = StandIn.launchMain();
        // The button id is looked up by its name at run time, so for example button 5 resolves to
        // the resource named function_5.
        main.findViewById(main.getResources().getIdentifier("function_" + button, "id", main.getPackageName())).performClick();
        return StandIn.open(main, FunctionActivity.class);
    }

    /** Like open, but gives the screen's controller, so that it can pause, resume or be recreated. */
    private static ActivityController<FunctionActivity> control(String deviceId, int button) {
        StandIn.start(deviceId);
        MainActivity main = StandIn.launchMain();
        main.findViewById(main.getResources().getIdentifier("function_" + button, "id", main.getPackageName())).performClick();
        // The controller is built from the intent MainActivity recorded but is not created here,
        // so a caller can change the server property before setup() runs the first load.
        return Robolectric.buildActivity(FunctionActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** The screen's current fragment once its loads have ended. */
    private static Fragment top(FunctionActivity screen) {
        // The loading dialog is taken as the sign that a load is still running; once it is closed,
        // the container holds the fragment that the last click or load put there.
        StandIn.waitFor(() -> !screen.isShowningDialog());
        // The fragment is read anew on every call, so after a click that replaces it, callers must
        // call top again rather than keep using an older view.
        return screen.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void staffOfThePickedShopAndTheirDetail() {
        FunctionActivity screen = open("cat-staff", 5);
        ListView list = top(screen).getView().findViewById(R.id.listView);
        Spinner spinner = top(screen).getView().findViewById(R.id.shopSpinner);
        // This device's data has two shops; the first is selected when the screen opens, and it
        // lists two staff.
        assertEquals(2, spinner.getCount());
        assertEquals("Ken", ((ShopStaff.Staff) list.getAdapter().getItem(1)).getName1());
        spinner.setSelection(1);
        // Picking another shop reloads the list, so the test waits until the second shop's single
        // row is there before reading it.
        StandIn.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("鈴木", ((ShopStaff.Staff) list.getAdapter().getItem(0)).getName1());
        spinner.setSelection(0);
        StandIn.waitFor(() -> list.getAdapter().getCount() == 2);

        // Only the list's item listener runs; no row view is needed, and position 0 is the staff
        // member whose detail is checked below.
        list.performItemClick(null, 0, 0);
        View detail = top(screen).getView();
        assertEquals("山田 花子", text(detail, R.id.staffNameJa));
        assertEquals("店長", text(detail, R.id.staffPost));
        assertEquals("ショートスタイルが得意です。", text(detail, R.id.staffContent));
        for (int id : new int[] {R.id.reservation, R.id.instagram, R.id.blog}) {
            assertEquals(View.VISIBLE, detail.findViewById(id).getVisibility());
        }
        // The staff data fills the reservation, Instagram and blog links, and the Twitter link has
        // to stay GONE.
        assertEquals(View.GONE, detail.findViewById(R.id.twitter).getVisibility());
        detail.findViewById(R.id.reservation).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The reservation link opens in WebViewActivity and passes its address in the url extra.
        assertEquals("https://reserve.salon.example/staff/1", web.getStringExtra("url"));

        // the staff's second style (ゆるふわロング) opens the detail pager there
        detail.findViewById(R.id.image2).performClick();
        View style = top(screen).getView();
        assertEquals("ゆるふわロング", text(style, R.id.jTitle));
        // INVISIBLE rather than GONE: the arrow keeps its space, and no later style follows the
        // one opened from image2.
        assertEquals(View.INVISIBLE, style.findViewById(R.id.next_arrow).getVisibility());
    }

    @Test
    public void catalogueCategoriesNewStylesAndTheStyleGrid() {
        FunctionActivity screen = open("cat-hair", 4);
        View top = top(screen).getView();
        // StandIn.texts gives a category block's texts in view order, which is the Japanese label
        // followed by the English one.
        assertEquals(List.of("ショート", "SHORT"), StandIn.texts(top.findViewById(R.id.ladiesCategoryBase1)));
        assertEquals(List.of("ロング", "LONG"), StandIn.texts(top.findViewById(R.id.ladiesCategoryBase2)));
        ViewGroup newStyles = top.findViewById(R.id.contentsBase1);
        // contentsBase1 on the catalogue top holds one child for each new style, and this device's
        // data has two of them.
        assertEquals(2, newStyles.getChildCount());

        top.findViewById(R.id.mensButton).performClick();
        assertEquals(List.of("メンズ", "MENS"), StandIn.texts(top.findViewById(R.id.mensCategoryBase1)));
        ((ViewGroup) top.findViewById(R.id.mensCategoryBase1)).getChildAt(0).performClick();
        // The first mens category opens a grid whose title is the category's name.
        View grid = top(screen).getView();
        assertEquals("メンズ", text(grid, R.id.categoryTitle));
        ((ViewGroup) grid.findViewById(R.id.contentsBase2)).getChildAt(0).performClick();

        // the detail pages through the category's styles
        View style = top(screen).getView();
        // The detail fills its title only after its own load, so the test waits for a non-empty
        // title before comparing it.
        StandIn.waitFor(() -> text(style, R.id.jTitle).length() > 0);
        assertEquals("ナチュラルショート", text(style, R.id.jTitle));
        style.findViewById(R.id.back_arrow).performClick();
        // Going back can trigger another load, so the test waits for the dialog to close and for
        // the title to become ツーブロック.
        StandIn.waitFor(() -> !screen.isShowningDialog() && text(top(screen).getView(), R.id.jTitle).equals("ツーブロック"));
    }

    @Test
    public void favouriteIsKeptPerDeviceAndListedUnderFavourites() throws Exception {
        FunctionActivity screen = open("cat-fav", 4);
        ((ViewGroup) top(screen).getView().findViewById(R.id.contentsBase1)).getChildAt(0).performClick();
        // The first new style on the catalogue top is ストレートロング, the same style whose favourite is
        // added and removed below.
        View style = top(screen).getView();
        StandIn.waitFor(() -> text(style, R.id.jTitle).equals("ストレートロング"));
        // The like count is read before the heart is tapped, so the later checks compare against
        // count + 1 and then count.
        int count = Integer.parseInt(text(style, R.id.likeCount));
        style.findViewById(R.id.heartImage).performClick();
        StandIn.waitFor(() -> text(style, R.id.likeCount).equals(String.valueOf(count + 1)));
        // The server keeps favourites for each device in fav_hair, keyed by the style id as a
        // string, here "4".
        assertTrue(StandIn.server.device("cat-fav").getJSONObject("fav_hair").has("4"));

        // Popping the back stack returns to the catalogue top, whose favourites block should now
        // list the style.
        screen.popBackStack();
        View catalogue = top(screen).getView();
        catalogue.findViewById(R.id.favoriteButton).performClick();
        ViewGroup favourites = catalogue.findViewById(R.id.favoriteContentsBase1);
        assertEquals(1, favourites.getChildCount());
        favourites.getChildAt(0).performClick();
        View again = top(screen).getView();
        StandIn.waitFor(() -> text(again, R.id.jTitle).equals("ストレートロング"));
        // The heart is checked by the resource its drawable was created from; the black "on" heart
        // marks a style that is already a favourite.
        assertEquals(R.drawable.icon_heart_black_on, shadowOf(((ImageView) again.findViewById(R.id.heartImage)).getDrawable()).getCreatedFromResId());
        again.findViewById(R.id.heartImage).performClick();
        // A second tap removes the favourite, so the count returns to the value read before the
        // first tap.
        StandIn.waitFor(() -> text(again, R.id.likeCount).equals(String.valueOf(count)));
        assertFalse(StandIn.server.device("cat-fav").getJSONObject("fav_hair").has("4"));
    }

    @Test
    public void newStylesTagsAndTheStylistOpenTheirScreens() {
        FunctionActivity screen = open("cat-links", 4);
        top(screen).getView().findViewById(R.id.newStyleMore).performClick();
        View grid = top(screen).getView();
        // newStyleMore opens a grid holding the same two new styles, and the second of them is
        // ショートボブ.
        assertEquals(2, ((ViewGroup) grid.findViewById(R.id.contentsBase1)).getChildCount());
        ((ViewGroup) grid.findViewById(R.id.contentsBase1)).getChildAt(1).performClick();
        View style = top(screen).getView();
        StandIn.waitFor(() -> text(style, R.id.jTitle).equals("ショートボブ"));

        // the tag chip ナチュラル: the styles 1, 2, 4 and 6 carry it
        find(style.findViewById(R.id.tagBase), "ナチュラル").performClick();
        // find matches the chip's text exactly, and clicking it opens a grid of the styles that
        // carry that tag.
        View tagGrid = top(screen).getView();
        assertEquals("ナチュラル", text(tagGrid, R.id.tagTitle));
        // The tag grid spreads its styles over more than one block, so each block's child count is
        // checked on its own.
        assertEquals(2, ((ViewGroup) tagGrid.findViewById(R.id.contentsBase1)).getChildCount());
        assertEquals(1, ((ViewGroup) tagGrid.findViewById(R.id.contentsBase3)).getChildCount());

        screen.popBackStack();
        // On the style detail that is shown again, staffBase opens the stylist's own detail
        // fragment.
        top(screen).getView().findViewById(R.id.staffBase).performClick();
        assertTrue(top(screen) instanceof StaffDetailFragment);
        assertEquals("山田 花子", text(top(screen).getView(), R.id.staffNameJa));
    }

    @Test
    public void catalogueWithoutAnswerShowsNoDataAndTheTimeout() {
        StandIn.start("cat-down");
        MainActivity main = StandIn.launchMain();
        // The function button is clicked while home's load can still succeed; the property is
        // changed only before StandIn.open brings up the catalogue, so only the catalogue's load
        // gets no answer.
        main.findViewById(R.id.function_4).performClick();
        System.setProperty("salonapps.server", "http://127.0.0.1:1");
        View catalogue = top(StandIn.open(main, FunctionActivity.class)).getView();
        assertTrue(StandIn.dialogTexts().contains(main.getString(R.string.network_timeout)));
        // A failed load shows noData and hides catalogBase, which is the opposite of what the next
        // test expects after a successful reload.
        assertEquals(View.VISIBLE, catalogue.findViewById(R.id.noData).getVisibility());
        assertEquals(View.GONE, catalogue.findViewById(R.id.catalogBase).getVisibility());
    }

    @Test
    public void aLaterLoadShowsTheCatalogueAgain() {
        ActivityController<FunctionActivity> screen = control("cat-again", 4);
        // The property is set before setup(), so the very first load on create fails.
        System.setProperty("salonapps.server", "http://127.0.0.1:1");
        View catalogue = top(screen.setup().get()).getView();
        // StandIn.start is called again for the same device before the resume, and the reload on
        // resume needs an answer for the asserts to pass.
        StandIn.start("cat-again");
        screen.pause().resume();
        // This call only waits for the load that the resume started to finish.
        top(screen.get());
        // The view kept from the failed load is checked again, so the same fragment's view has to
        // be updated in place rather than replaced.
        assertEquals(View.VISIBLE, catalogue.findViewById(R.id.catalogBase).getVisibility());
        assertEquals(View.GONE, catalogue.findViewById(R.id.noData).getVisibility());
    }

    @Test
    public void aTagGridWithoutAnswerStaysEmpty() {
        FunctionActivity screen = open("cat-tag-down", 4);
        ((ViewGroup) top(screen).getView().findViewById(R.id.contentsBase1)).getChildAt(0).performClick();
        // The style detail loads normally; the property is changed only afterwards, so only the
        // tag grid's request fails.
        View style = top(screen).getView();
        StandIn.waitFor(() -> text(style, R.id.jTitle).equals("ストレートロング"));
        System.setProperty("salonapps.server", "http://127.0.0.1:1");
        find(style.findViewById(R.id.tagBase), "ナチュラル").performClick();
        // No dialog is checked here; the grid simply stays with no children.
        assertEquals(0, ((ViewGroup) top(screen).getView().findViewById(R.id.contentsBase1)).getChildCount());
    }

    @Test
    public void moviesListAndTheDetailCuesTheVideoAndToggles() throws Exception {
        FunctionActivity screen = open("cat-movie", 6);
        ListView list = top(screen).getView().findViewById(R.id.listView);
        // This device's data has two movies, and row 0 is opened.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Fragment detail = top(screen);
        // The player is a child fragment placed in movieContent inside the detail fragment, not in
        // the activity's own container.
        YouTubePlayerSupportFragment player = (YouTubePlayerSupportFragment) detail.getChildFragmentManager().findFragmentById(R.id.movieContent);
        assertEquals("M7lc1UVf-VE", player.getCuedVideoId());
        assertEquals("ショートボブの作り方", text(detail.getView(), R.id.title));

        ImageView like = detail.getView().findViewById(R.id.likeButton);
        like.performClick();
        // The like answer arrives asynchronously, so the test polls the drawable's resource id
        // until the white "on" heart appears.
        StandIn.waitFor(() -> shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.movie_icon_heart_white_on);
        // Likes are kept for each device in liked_movies, keyed by the movie id as a string.
        assertTrue(StandIn.server.device("cat-movie").getJSONObject("liked_movies").has("1"));
        like.performClick();
        StandIn.waitFor(() -> shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.movie_icon_heart_white);
        assertFalse(StandIn.server.device("cat-movie").getJSONObject("liked_movies").has("1"));
    }

    @Test
    public void theMovieDetailKeepsOnePlayerWhenTheScreenIsRecreated() {
        ActivityController<FunctionActivity> screen = control("cat-movie-turn", 6);
        ((ListView) top(screen.setup().get()).getView().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // setup() creates, starts and resumes the screen, the first movie is opened, and top waits
        // for its detail to load.
        top(screen.get());
        screen.recreate();
        // After recreation, the detail has to hold exactly one child fragment, so the player is
        // not added a second time when the detail is restored.
        assertEquals(1, top(screen.get()).getChildFragmentManager().getFragments().size());
    }

    /** The view under root that shows the text. */
    private static View find(View root, String text) {
        // The search is depth-first and checks a view before its children, so the first match in
        // child order wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        // Returns null when no TextView matches, and callers click the result directly, so a text
        // that is missing ends the test with a NullPointerException.
        return null;
    }
}
