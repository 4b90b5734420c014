/*
 * Screen tests of the chats, messages, information, help and leaderboard screens. They are fed by
 * canned replies to commands 78, 79, 14, 86 and 45 from StubTest's server stub.
 */
package com.braladex.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.braladex.taxi.R;

import core.App;
import core.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import support.StubTest;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends StubTest {

    /**
     * Two chat messages, their count and two templates; the second template starts with a space,
     * so picking both gives Еду на месте.
     */
    private static final String CHAT = "<State><ChatMessages>"
            + "<Message><Id>5</Id><Title>Диспетчер</Title><Text>Добрый день</Text><Time>10:00</Time></Message>"
            + "<Message><Id>6</Id><Title>Диспетчер</Title><Text>Заказ ваш</Text><Time>10:01</Time></Message>"
            + "</ChatMessages><ChatMessageCount>2</ChatMessageCount>"
            + "<ChatTemplates><S>Еду</S><S> на месте</S></ChatTemplates></State>";

    private static String itemText(ListView list, int position) {
        // Rows of these lists are plain TextViews.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    private static Intent started(android.app.Activity activity, Class<?> expected) {
        // Asserts which screen was started and returns its intent, consuming it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void chatsMenuOpensTheChatOnItsReplyAndMessagesOnlyWhenThereAreSome() throws Exception {
        reply("78.xml", CHAT);
        login();
        ChatsAndMessagesActivity menu = Robolectric.buildActivity(ChatsAndMessagesActivity.class).setup().get();
        ListView list = menu.findViewById(R.id.pageListView);

        // Row 1 is the dispatcher's messages: with none counted it only shows a toast, and with
        // one it opens Messages.
        list.performItemClick(null, 1, 0);
        assertEquals("Для вас нет сообщений от диспетчера", ShadowToast.getTextOfLatestToast());
        App.state.dispatcherMessageCount = 1;
        list.performItemClick(null, 1, 0);
        started(menu, Messages.class);

        // Row 0 opens the chat only once the reply to command 78 has filled
        // App.state.chatMessages.
        list.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
        started(menu, Chat.class);
        assertEquals(2, App.state.chatMessages.size());
    }

    @Test
    public void chatListsSendsAddsTemplatesAndLoadsOlderMessages() throws Exception {
        reply("78.xml", CHAT);
        reply("79.xml", CHAT);
        login();
        Chat chat = Robolectric.buildActivity(Chat.class).setup().get();
        ListView list = chat.findViewById(R.id.chatList);
        // Showing the two messages marks them read.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, App.state.readChatMessageCount);

        EditText input = chat.findViewById(R.id.MessageInField);
        // An empty input sends no command 80.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertTrue(stub.received(80).isEmpty());

        chat.findViewById(R.id.templateButton).performClick();
        // Each template picked is appended to the input.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        chat.findViewById(R.id.templateButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Еду на месте", input.getText().toString());

        // Done sends the text in field 22 of command 80, empties the input and asks for the chat
        // again with another command 78.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> stub.received(78).size() == 2);
        assertEquals("Еду на месте", stub.received(80).get(0).fields.get(22));
        assertEquals("", input.getText().toString());

        // The list at its top asks for older messages; a reply that changes nothing asks no more.
        waitFor(() -> stub.received(79).size() == 1);
        settle();
        assertEquals(1, stub.received(79).size());
    }

    @Test
    public void messagesAreListedNewestFirstAndNewOnesAreMarkedRead() throws Exception {
        // The reply gives two messages, oldest first.
        reply("14.xml", "<Messages><Message><Id>1</Id><Title>Первое</Title><Text>Старое</Text><Time>09:00</Time></Message>"
                + "<Message><Id>2</Id><Title>Второе</Title><Text>Новое</Text><Time>10:05</Time></Message></Messages>");
        login();
        Messages messages = Robolectric.buildActivity(Messages.class).setup().get();
        ListView list = messages.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        @SuppressWarnings("unchecked")
        Map<String, String> newest = (Map<String, String>) list.getAdapter().getItem(0);
        assertEquals("Второе", newest.get("title"));
        assertEquals("Новое\n\nВремя сообщения: 10:05", newest.get("text"));

        // Titles follow the Russian plural forms for 1, 2 and 5 messages.
        String[] titles = {"У вас 1 новое сообщение", "У вас 2 новых сообщения", "У вас 5 новых сообщений"};
        int[] counts = {1, 2, 5};
        for (int i = 0; i < counts.length; i++) {
            App.state.newMessages.clear();
            for (int id = 1; id <= counts[i]; id++) {
                Message message = new Message();
                // Ids differ between rounds.
                message.id = 100 * i + id;
                App.state.newMessages.add(message);
            }
            // Each round builds a fresh screen over that round's list.
            NewMessages screen = Robolectric.buildActivity(NewMessages.class).setup().get();
            assertEquals(titles[i], ((TextView) screen.findViewById(R.id.new_messages_title)).getText().toString());
            if (i == 2) {
                // OK on the five-message screen clears the list, sends one command 15 per message
                // and closes the screen.
                screen.findViewById(R.id.new_messages_ok).performClick();
                assertTrue(App.state.newMessages.isEmpty());
                waitFor(() -> stub.received(15).size() == 5);
                assertTrue(screen.isFinishing());
            }
        }
        // With no new messages, the screen closes at once.
        assertTrue(Robolectric.buildActivity(NewMessages.class).setup().get().isFinishing());
    }

    @Test
    public void informationListsWhatExistsAndOpensACorporateSection() throws Exception {
        // With no corporate items and no instruction, only the About item is listed; About shows
        // the app name and version.
        CommonInfo bare = Robolectric.buildActivity(CommonInfo.class).setup().get();
        ListView bareList = bare.findViewById(R.id.pageListView);
        assertEquals(1, bareList.getAdapter().getCount());
        bareList.performItemClick(null, 0, 0);
        Intent about = started(bare, About.class);
        About aboutScreen = Robolectric.buildActivity(About.class, about).setup().get();
        assertEquals("Такси\nВерсия 1.0", ((TextView) aboutScreen.findViewById(R.id.plain_text)).getText().toString());

        App.state.corpInfoItems = new String[]{"Правила", "Тарифы"};
        App.state.instruction = "Инструкция водителя";
        // With corporate sections and an instruction, row 0 is corporate information and row 1 is
        // the instruction.
        CommonInfo info = Robolectric.buildActivity(CommonInfo.class).setup().get();
        ListView list = info.findViewById(R.id.pageListView);
        assertEquals("Корпоративная информация", itemText(list, 0));
        assertEquals("Инструкция", itemText(list, 1));
        list.performItemClick(null, 1, 0);
        // The instruction text goes to the full-screen message as the text extra.
        assertEquals("Инструкция водителя", started(info, FullScreenMessage.class).getStringExtra("text"));
        list.performItemClick(null, 0, 0);
        started(info, CorpInfoSectionList.class);

        // Tapping a section sends its name in field 2 of command 86. The message screen then shows
        // the title Правила over the text of the reply's first S.
        reply("86.xml", "<List><S>Возите аккуратно.</S><S>Правила</S></List>");
        login();
        CorpInfoSectionList sections = Robolectric.buildActivity(CorpInfoSectionList.class).setup().get();
        ((ListView) sections.findViewById(R.id.lv_gen)).performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(sections).peekNextStartedActivity() != null);
        assertEquals("Правила", stub.received(86).get(0).fields.get(2));
        Intent shown = started(sections, FullScreenMessage.class);
        FullScreenMessage message = Robolectric.buildActivity(FullScreenMessage.class, shown).setup().get();
        assertEquals("Правила", message.getTitle().toString());
        assertEquals("Возите аккуратно.", ((TextView) message.findViewById(R.id.plain_text)).getText().toString());
    }

    @Test
    public void htmlHelpShowsGivenHtmlAndTheBanksPages() {
        About caller = Robolectric.buildActivity(About.class).setup().get();
        // The given HTML reaches the WebView unchanged.
        HtmlHelp.showHtml(caller, "<p>Справка</p>");
        HtmlHelp help = Robolectric.buildActivity(HtmlHelp.class).setup().get();
        WebView web = help.findViewById(R.id.web_view);
        assertEquals("<p>Справка</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);

        // Each bank page names its bank.
        HtmlHelp.showYookassaAcquiringDesc(caller);
        help = Robolectric.buildActivity(HtmlHelp.class).setup().get();
        assertTrue(shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data.contains("ЮKassa"));
        HtmlHelp.showSberbankAcquiringDesc(caller);
        help = Robolectric.buildActivity(HtmlHelp.class).setup().get();
        assertTrue(shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data.contains("Сбербанк"));
    }

    @Test
    public void leaderboardFillsFromItsReply() throws Exception {
        reply("45.xml", "<State><Leaderboard><Item><Name>Иванов</Name><Value>120</Value></Item>"
                + "<Item><Name>Петров</Name><Value>95</Value></Item></Leaderboard></State>");
        login();
        Leaderboard board = Robolectric.buildActivity(Leaderboard.class).setup().get();
        ListView list = board.findViewById(R.id.list_view);
        // No adapter is set until the reply to command 45 arrives; after that, row 1 shows the
        // second item's value, 95.
        assertNull(list.getAdapter());
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        TextView value = list.getAdapter().getView(1, null, list).findViewById(android.R.id.text2);
        assertEquals("95", value.getText().toString());
    }
}
