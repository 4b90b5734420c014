/*
 * Shows the driver chat in a list fed by ChatAdapter and sends typed or template messages through
 * App.tcpClient. New messages are requested on resume, after sending, and on event 9 when
 * chatMessageCount exceeds readChatMessageCount. Events 78, 79 and 9 refresh the list when
 * App.state.chatUpdated is set and mark everything read. Scrolling to the top requests older
 * messages and remembers the first message id, so the next refresh can scroll back to it.
 * scrollSuppressed is raised while code rebuilds or scrolls the list, so those scrolls do not
 * trigger older-message requests.
 */
package com.braladex.taxi.activity;

import core.App;
import core.ChatAdapter;

import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.network.Event;

import util.ChoiceDialog;
import util.ChoiceListener;

import com.braladex.taxi.R;

public class Chat
        extends BaseActivity
{
    private Button templateButton;
    private EditText inputField;
    private ListView messageList;
    private ChatAdapter chatAdapter;
    /**
     * Defers scrolling until the list has taken in refreshed data.
     */
    private Handler handler = new Handler();

    private boolean scrollSuppressed = false;//True, пока список обновляется и прокручивается программно
    /**
     * Id of the first message when the top was reached, or -1 if none; after older messages load
     * it is mapped back to a list position.
     */
    private int savedMessageId = -1;

    /**
     * Appends the chosen template to whatever is already typed rather than replacing it.
     */
    private void showTemplateDialog()
    {
        if (App.state.chatTemplates.size() == 0)
        {
            App.showMessage("Шаблоны для чата не настроены");
        }
        else
        {
            final String templates[] = new String[App.state.chatTemplates.size()];
            App.state.chatTemplates.toArray(templates);
            ChoiceDialog.show(this, "Выберите шаблон", templates, new ChoiceListener()
            {
                @Override
                public void onChoice(int selectedIdx)
                {
                    String s = templates[selectedIdx];
                    inputField.setText(inputField.getText().toString() + s);
                }
            });
        }
    }

    /**
     * The adapter is created on first use and only refreshed afterwards, so the list keeps a
     * single adapter instance.
     */
    private
    void refreshAdapter()
    {
        if (chatAdapter == null)
        {
            chatAdapter = new ChatAdapter(this);
            messageList.setAdapter(chatAdapter);
            messageList.invalidateViews();
        }
        else
        {
            chatAdapter.refresh();
        }
    }

    /**
     * Empty input is ignored. The field is cleared before sending, and a non-reload message
     * request follows the send.
     */
    private void sendMessage()
    {
        String newMessage = inputField.getText().toString();
        if ("".equals(newMessage)) return;
        inputField.setText("");
        App.tcpClient.sendChatMessage(newMessage);
        App.tcpClient.requestChatMessages(false);
    }

    /**
     * With bottom true the last row is selected; otherwise the list returns to the message
     * remembered at the top, or to row 1 when none was remembered.
     */
    private
    void scrollToPosition(boolean bottom)
    {
        if (bottom)
        {
            messageList.setSelection(chatAdapter.getCount() - 1);
        }
        else
        {
            if (savedMessageId < 0)
                messageList.setSelection(1); //Прокрутиться до элемента с позицией 1
            else
            {
                // savedMessageId is a message id, so it is mapped to a list position first.
                messageList.setSelection(chatAdapter.getPositionOf(savedMessageId));

            }
        }
    }

    private
    void scrollAfterUpdate()
    {

        scrollSuppressed = true;

        // Position is captured before the refresh: canScrollVertically(1) false means the list was
        // at the bottom, canScrollVertically(-1) false means it was at the top. If everything fits
        // on screen both are true and the bottom wins.
        final boolean moveDown = !messageList.canScrollVertically(1);
        final boolean moveUp = !messageList.canScrollVertically(-1);

        refreshAdapter();
        App.state.readChatMessageCount = App.state.chatMessageCount; //Отмечаем сообщения прочитанными

        // The scroll is posted so it runs after the adapter change is laid out, and suppression is
        // lifted only then, so scroll callbacks during the refresh request nothing.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (moveDown)
                    scrollToPosition(true);
                else if (moveUp)
                    scrollToPosition(false);
                scrollSuppressed = false;
            }
        });
    }


    protected
    void onCreate(Bundle savedInstanceState)
    {
        // Raised during setup so scroll callbacks fired while views attach do not request older
        // messages.
        scrollSuppressed = true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);

        messageList = (ListView) findViewById(R.id.chatList);
        inputField = (EditText) findViewById(R.id.MessageInField);
        templateButton = (Button) findViewById(R.id.templateButton);

        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The Done action sends the message; any other action goes to handleEditorAction
                // and is not consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    sendMessage();
                    return true;
                }
                else
                {
                    handleEditorAction(inputField);
                    return false;
                }
            }
        });

        messageList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                if (scrollSuppressed) return;

                // At the top, the first message id is remembered and older messages are requested;
                // the following update goes through scrollAfterUpdate, which sees the list at the
                // top and scrolls back to that message.
                if (!view.canScrollVertically(-1))
                {
                    savedMessageId = App.state.getFirstChatMessageId(); //Список прокручен до верха: запомним позицию
                    App.tcpClient.requestOlderChatMessages();
                }
            }
        });

        templateButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showTemplateDialog();
            }
        });

        // The list background comes from the theme attribute, and dividers are removed.
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.listBackgroundColor, tv, true);
        messageList.setBackgroundColor(tv.data);
        messageList.setDivider(null);
        messageList.setDividerHeight(0);

        scrollSuppressed = false;
    }

    protected
    void onResume()
    {
        scrollSuppressed = true;
        super.onResume();

        // A pending reload is requested with true and the flag cleared; otherwise only a
        // non-reload request is made.
        if (App.state.chatReloadRequested)
        {
            App.tcpClient.requestChatMessages(true);
            App.state.chatReloadRequested = false;
        }
        else
            App.tcpClient.requestChatMessages(false);

        refreshAdapter();
        App.state.readChatMessageCount = App.state.chatMessageCount; //На момент входа предыдущие сообщения из чата считаются прочитанными

        // Entering the screen always shows the newest message.
        scrollToPosition(true);

        scrollSuppressed = false;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onMessage(Event event)
    {
        super.onMessage(event);

        switch(event.type)
        {
            // Both events refresh only when chatUpdated is set, and clear it so each update is
            // handled once.
            case 78:
            case 79:
                if (App.state.chatUpdated)
                {
                    App.state.chatUpdated = false;
                    scrollAfterUpdate();
                }
                break;
            case 9:
                // A message count above the read count means unseen messages, so they are fetched.
                if (App.state.chatMessageCount > App.state.readChatMessageCount)
                {
                    App.tcpClient.requestChatMessages(false);
                }
                if (App.state.chatUpdated)
                {
                    App.state.chatUpdated = false;
                    scrollAfterUpdate();
                }
                break;
            case 2:
                // Event 2 closes the screen once App.state reports the chat inactive.
                if (! App.state.chatActive)
                onBackPressed();
                break;
        }
    }
}
