/*
 * Shows a one-to-one chat with a contact: a header with the contact's name and avatar, the message
 * list and a send form. Starting intents carry the contact's user id, name, image and a
 * contact-host flag. onCreate passes either those extras or the saved state to the view model, and
 * storeState writes the same keys back. Between attach in onResume and detach in onPause, the view
 * model drives the screen through showPersonName, showMessages and addNewMessage. New content
 * scrolls into view only when the user was already seeing the last row.
 */
package prilatia.net.optixapp.connect.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import javax.inject.Inject;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.activities.GenericActivity;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.connect.di.ConnectInjector;
import prilatia.net.optixapp.utilities.AppUtil;
import prilatia.net.optixapp.utilities.InitialAvatarImage;
import prilatia.net.optixapp.utilities.OptixViewUtils;
import prilatia.net.optixapp.widgets.CircleImageView;

public class ChatActivity extends GenericActivity implements ChatLifecycle.View {

    public static final String EXTRA_MEMBER_USER_ID = "extra:member_user_id";
    public static final String EXTRA_MEMBER_NAME = "extra:member_name";
    public static final String EXTRA_MEMBER_IMAGE = "extra:member_image";
    public static final String EXTRA_CONTACT_HOST = "extra:contact_host";

    @Inject ChatActivityViewModel viewModel;

    private TextView nameTextView;
    private CircleImageView imageView;
    private EditText formEditText;
    private RecyclerView recyclerView;
    private ChatAdapter chatAdapter;

    /**
     * Starting from an existing conversation always passes false for the contact-host flag.
     */
    public static Intent getStartingIntent(Context context, ChatConversation chatConversation) {
        return getStartingIntent(context, chatConversation.getChatPersonUserId(), chatConversation.getName(), chatConversation.getImage(), false);
    }

    public static Intent getStartingIntent(Context context, int contactUserId, String name, String image, boolean contactHost) {
        Intent intent = new Intent(context, ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_MEMBER_USER_ID, contactUserId);
        bundle.putString(EXTRA_MEMBER_NAME, name);
        bundle.putString(EXTRA_MEMBER_IMAGE, image);
        bundle.putBoolean(EXTRA_CONTACT_HOST, contactHost);
        intent.putExtras(bundle);
        return intent;
    }

    // ALL ACTIVITY LIFECYCLE AND INHERITANCE STUFF

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate runs, so the field is already false while
        // GenericActivity's onCreate executes.
        requireVenueInfo = false;
        super.onCreate(savedInstanceState);

        // Must run before restoreState below, which needs the injected view model.
        ConnectInjector.inject(this);
        setContentView(R.layout.activity_chat);
        setupToolbar();

        imageView = findViewById(R.id.avatarImageView);
        nameTextView = findViewById(R.id.nameTextView);

        // A first launch reads the intent extras. After recreation, the saved state holds the same
        // keys that storeState wrote.
        if (savedInstanceState == null) {
            viewModel.restoreState(getIntent().getExtras());
        } else {
            viewModel.restoreState(savedInstanceState);
        }

        // The signed-in user lets the adapter tell the user's own messages from the contact's.
        chatAdapter = new ChatAdapter(this, APIAuthService.getAuthenticatedUser(this));
        setupRecyclerView(chatAdapter);
        setupFormLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onViewAttached throws unless restoreState has already supplied a user id and a non-empty
        // name. Attaching loads the messages and starts the periodic reload, which onPause stops
        // again.
        viewModel.onViewAttached(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewModel.onViewDetached();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        viewModel.storeState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Based upon the ID of the item we figure out what to do
        // We have only one MenuItem with R.id.home as ID
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // SETUP METHODS - called in onCreate()

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is hidden because the header layout shows the contact's name instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void setupRecyclerView(RecyclerView.Adapter adapter) {
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation pinned to the bottom, as a chat view
        // expects.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void setupFormLayout() {
        formEditText = findViewById(R.id.formEditText);
        formEditText.requestFocus();
        ImageButton sendButton = findViewById(R.id.sendButton);
        OptixViewUtils.tintDrawable(sendButton.getDrawable(), ContextCompat.getColor(this, R.color.black_secondary));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Text is passed as typed. The view model ignores empty or whitespace-only input,
                // but the field is cleared either way.
                String message = formEditText.getText().toString();
                viewModel.sendMessage(message);
                formEditText.setText("");
                analytics().trackEvent("send_message");
            }
        });
    }

    // VIEW INTERFACE METHODS - called from ViewModel

    @Override
    public void showPersonName(int userId, String name, String imageUrl) {
        nameTextView.setText(name);

        // Falls back to an initials avatar when there is no URL or the URL is the default avatar.
        // Splitting on whitespace, "Ana Maria Lopez" gives "AM" and "Ana" gives "A". " Ana" splits
        // into an empty first token and "Ana", so it yields "A".
        if (AppUtil.isNull(imageUrl) || imageUrl.contains("sd_avatar_blue.png")) {
            String firstTwoInitials = "";
            int nameLength = name.length();
            if (nameLength > 0) {
                String[] names = name.split("\\s+");
                if (names.length > 0 && names[0].length() > 0) firstTwoInitials += names[0].charAt(0);
                if (names.length > 1 && names[1].length() > 0) firstTwoInitials += names[1].charAt(0);
            }

            imageView.setImageBitmap(InitialAvatarImage.getBitmapFromInitial(this, userId, firstTwoInitials, AppUtil.dpToPixel(40.0F), 14));
        } else {
            // The default avatar drawable serves as the placeholder while the remote image loads.
            AppUtil.loadImage(this, imageView, imageUrl, R.drawable.sd_avatar_blue, null);
        }
    }

    @Override
    public void addNewMessage(ChatMessage chatMessage) {
        // The old last index is read before the adapter changes, so the scroll check compares
        // against where the list used to end.
        int adapterLastPosition = getLastItemPosition();
        chatAdapter.addMessage(chatMessage);
        scrollToLastMessage(adapterLastPosition);
    }

    @Override
    public void showMessages(List<ChatMessage> chatMessages) {
        int adapterLastPosition = getLastItemPosition();
        chatAdapter.setMessages(chatMessages);
        scrollToLastMessage(adapterLastPosition);
    }

    private int getLastItemPosition() {
        // Returns -1 for an empty list.
        return recyclerView.getAdapter().getItemCount() - 1;
    }

    private void scrollToLastMessage(int adapterLastPosition) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Scrolls only if the previous last row was fully visible. For example, with 10 rows and
        // row 9 in full view, adding one scrolls to row 10; if the user has scrolled up, the list
        // stays put. For an empty list both values are -1, so the first load scrolls to the end.
        if (layoutManager.findLastCompletelyVisibleItemPosition() == adapterLastPosition) {
            layoutManager.scrollToPositionWithOffset(chatAdapter.getItemCount() - 1, 0);
        }
    }
}
