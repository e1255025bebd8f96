/*
 * Tests BeingHumanRightsActivity. A disclaimer dialog appears until the user agrees, and the
 * agreement is kept in preferences. Topics load from wsListTopics into an expandable list with
 * every group expanded. Pull to refresh reloads the topics, and its spinner must stop when offline
 * or when the call fails. Search swaps the topic list for a flat result list, or for a no-match
 * text, and cancel restores the topics. A sub-topic opens BeingHumanRightsDetailActivity, which
 * marks every place the search term appears in both the body and the title.
 */
package com.lanvilix.beingintouch.humanrights;

import static com.lanvilix.beingintouch.aboutsalman.AboutSalmanActivityTest.key;
import static com.lanvilix.beingintouch.socialWall.SocialWallActivityTest.setOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.StubServer;
import com.lanvilix.beingintouch.aboutsalman.AboutSalmanActivityTest;
import com.lanvilix.beingintouch.utils.PrefsUtils;
import com.lanvilix.stub.WebServiceStub;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BeingHumanRightsActivityTest {

    /**
     * Serves wsListTopics from its state, which a test can extend or replace with a throwing
     * endpoint.
     */
    @Rule
    public StubServer server = new StubServer();

    /**
     * No disclaimer preference is written here, so the dialog's behaviour depends on whatever an
     * earlier open in the same test stored.
     */
    private static Activity open() {
        Intent rights = AboutSalmanActivityTest.openFromDashboard(R.id.rights_text_view);
        return Robolectric.buildActivity(BeingHumanRightsActivity.class, rights).setup().get();
    }

    /** Opens the rights screen with the disclaimer already agreed, and waits for its topics. */
    private static Activity openAgreed() throws Exception {
        // Stored before the screen opens, so the disclaimer is skipped and the topics start
        // loading at once.
        PrefsUtils.saveString(key(R.string.prefAgreeDisclaimer), "Agree");
        Activity rights = open();
        StubServer.await(() -> topics(rights).getExpandableListAdapter() != null);
        return rights;
    }

    private static ExpandableListView topics(Activity rights) {
        return rights.findViewById(R.id.expandablelstview_rights);
    }

    private static void layout(View list) {
        // Measures and lays the list out at a fixed 1000 by 3000 pixels, so its rows are created
        // and getChildAt can return them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
    }

    /** Types a query in the search bar and presses the keyboard's search action. */
    private static void search(Activity rights, String query) {
        // The search icon has to be tapped first, because it is what opens the search field.
        rights.findViewById(R.id.action_bar_iv_search).performClick();
        EditText field = rights.findViewById(R.id.actionabr_search_et);
        field.setText(query);
        // Sends the search action as the keyboard would, which is what starts the search; setting
        // the text alone does not.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static void pullToRefresh(Activity rights) throws Exception {
        SwipeRefreshLayout refresh = rights.findViewById(R.id.rights_srl);
        // The listener sits in a private field of SwipeRefreshLayout, and setRefreshing does not
        // call it, so reflection fetches the listener and onRefresh is invoked directly to stand
        // for a pull.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first so the test can check whether the screen turns it off
        // again.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    @Test
    public void disclaimerOnFirstUseThenTheTopics() throws Exception {
        Activity declined = open();
        // On the first open, with nothing agreed yet, the disclaimer is showing.
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        disclaimer.findViewById(R.id.txt_cancel).performClick();
        assertTrue("cancel closes the screen", declined.isFinishing());
        // Declining sends no topics request at all.
        assertNull(server.stub.last("wsListTopics"));

        Activity rights = open();
        // Agreeing stores "Agree" under the disclaimer key and then loads the topics.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_agree).performClick();
        assertEquals("Agree", PrefsUtils.readString(key(R.string.prefAgreeDisclaimer), null));
        StubServer.await(() -> topics(rights).getExpandableListAdapter() != null);
        ExpandableListView list = topics(rights);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        // All three groups are expanded once the list loads.
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1) && list.isGroupExpanded(2));
        assertEquals("Right to Education", list.getExpandableListAdapter().getGroup(0));

        Activity again = openAgreed();
        // The latest dialog is the one agreed on the second open, so a third open that showed a
        // new disclaimer would fail this check.
        assertFalse("agreed once, asked no more", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, topics(again).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void refreshReloadsAndStopsItsSpinnerEvenOnAnError() throws Exception {
        Activity rights = openAgreed();
        JsonObject topic = JsonParser.parseString("{\"topic_name\":\"Right to Vote\",\"sub_topics\":[]}").getAsJsonObject();
        // A fourth topic is added to the server's list, and it can only appear after a successful
        // refresh.
        server.stub.state.getAsJsonArray("rights_topics").add(topic);
        SwipeRefreshLayout refresh = rights.findViewById(R.id.rights_srl);
        setOnline(false);
        pullToRefresh(rights);
        assertEquals(key(R.string.msg_internet_not_available), ShadowToast.getTextOfLatestToast());
        // Offline, the refresh ends with the no-internet toast and the spinner stopped, leaving
        // the list at three groups.
        assertFalse("offline, the spinner stops so that a later pull is taken", refresh.isRefreshing());

        setOnline(true);
        pullToRefresh(rights);
        // Online, the same pull reaches the server and picks up the added topic, giving 3 + 1 = 4
        // groups.
        StubServer.await(() -> topics(rights).getExpandableListAdapter().getGroupCount() == 4);
        assertFalse(refresh.isRefreshing());

        // The endpoint now throws, so this refresh fails; the wait below succeeds only if the
        // spinner is turned off despite the failure.
        server.stub.on("wsListTopics", new WebServiceStub.Endpoint() {
            public Object handle(WebServiceStub.Call call) {
                throw new IllegalStateException("server down");
            }
        });
        pullToRefresh(rights);
        StubServer.await(() -> !refresh.isRefreshing());
    }

    @Test
    public void searchShowsMatchesOrTheNoMatchTextAndCancelRestoresTheList() throws Exception {
        Activity rights = openAgreed();
        ListView results = rights.findViewById(R.id.searchlstview_rights);
        TextView empty = rights.findViewById(R.id.txtviewempty);

        // Mixed case still matches, so the match ignores case and looks at sub-topic text; exactly
        // one row is found.
        search(rights, "THIRTY days");
        assertEquals("found by its text", 1, results.getAdapter().getCount());
        // This query matches a sub-topic by its name, and the flat result list replaces the
        // expandable list.
        search(rights, "refund");
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(View.GONE, topics(rights).getVisibility());
        layout(results);
        assertEquals("found by its name", "Refunds", ((TextView) results.getChildAt(0).findViewById(R.id.header_txt_child)).getText().toString());

        // With no match, both lists are hidden and the empty text shows the no_search_data string.
        search(rights, "pension");
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(key(R.string.no_search_data), empty.getText().toString());

        // Cancel brings back the topic list and hides both the empty text and the results.
        rights.findViewById(R.id.actionbar_cancel).performClick();
        assertEquals(View.VISIBLE, topics(rights).getVisibility());
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.GONE, results.getVisibility());
    }

    @Test
    public void aSubTopicOpensItsTextWithTheSearchTermHighlighted() throws Exception {
        Activity rights = openAgreed();
        ExpandableListView list = topics(rights);
        layout(list);
        // After layout, child 0 is the first group header, so child 1 is that group's first
        // sub-topic row.
        list.getChildAt(1).performClick();
        Intent plain = shadowOf(rights).getNextStartedActivity();
        assertEquals(BeingHumanRightsDetailActivity.class.getName(), plain.getComponent().getClassName());
        assertEquals("Free schooling", plain.getStringExtra("title"));
        // Opened without a search term, the detail screen shows the body text as it is.
        Activity detail = Robolectric.buildActivity(BeingHumanRightsDetailActivity.class, plain).setup().get();
        TextView body = detail.findViewById(R.id.htmltextview);
        assertTrue(body.getText().toString().startsWith("Every child aged six to fourteen has the right to free schooling"));

        search(rights, "school");
        ListView results = rights.findViewById(R.id.searchlstview_rights);
        layout(results);
        results.getChildAt(0).performClick();
        Intent found = shadowOf(rights).getNextStartedActivity();
        assertEquals("Free schooling", found.getStringExtra("title"));
        // A sub-topic opened from the search results also passes the query as strSearch.
        assertEquals("school", found.getStringExtra("strSearch"));
        detail = Robolectric.buildActivity(BeingHumanRightsDetailActivity.class, found).setup().get();
        Spanned text = (Spanned) ((TextView) detail.findViewById(R.id.htmltextview)).getText();
        BackgroundColorSpan[] marks = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        // The body holds two marked spans, one for each place the word appears, and the title
        // holds one.
        assertEquals("both places the word stands are marked", 2, marks.length);
        assertEquals("school", text.subSequence(text.getSpanStart(marks[0]), text.getSpanEnd(marks[0])).toString());
        Spanned title = (Spanned) ((TextView) detail.findViewById(R.id.titletextview)).getText();
        assertEquals(1, title.getSpans(0, title.length(), BackgroundColorSpan.class).length);
    }
}
