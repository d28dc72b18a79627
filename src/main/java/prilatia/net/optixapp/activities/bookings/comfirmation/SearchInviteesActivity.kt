/*
 * Lets the user search for invitees, pick them as chips and return the picks to the calling
 * activity. Typed text goes through search() to the view model's searchVenues. Results come back
 * through showContactList into the suggestion adapter, and reloadData stops the spinner. Each pick
 * is held in three places that must stay in step: selectedContactItems, a chip in the flexbox
 * tagged with the item, and the adapter's selected set. done() packs the picks and the removed
 * preselected items into the result intent and finishes.
 */
package prilatia.net.optixapp.activities.bookings.comfirmation

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.flexbox.FlexboxLayout

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.bookings.comfirmation.contacts.ContactItem
import prilatia.net.optixapp.activities.bookings.comfirmation.contacts.ContactView
import prilatia.net.optixapp.activities.bookings.comfirmation.contacts.ContactViewFactory
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.widgets.ModifiedEditText
import prilatia.net.optixapp.widgets.ScrollViewWithMaxHeight

class SearchInviteesActivity: GenericActivity(), SearchInviteesLifecycle.View  {
    companion object {
        /**
         * Request code for the contacts permission prompt; onRequestPermissionsResult matches on
         * it.
         */
        val PRILATIA_PERMISSIONS_REQUEST_READ_CONTACTS = 32678
    }

    @Inject lateinit var app: PrilatiaApplication
    @Inject lateinit var teamRepository: TeamRepository
    @Inject lateinit var userRepository: UserRepository

    private lateinit var viewModel : SearchInviteesLifecycle.ViewModel

    /**
     * Picked items in the order they were added. drawContact uses its size as the chip insert
     * index, and highlightLastAddedContactView treats its last element as the newest chip.
     */
    private var selectedContactItems = ArrayList<ContactItem>()
    /**
     * Snapshot of the preselected items, taken in showAlreadySelectedContacts; done() compares the
     * final picks against it to build REMOVED_CONTACTS.
     */
    private var initialContactItems = ArrayList<ContactItem>()
    private var contactItemsDict : java.util.HashMap<String, ArrayList<ContactItem>>? = null

    private lateinit var suggestionListView: ListView
    private lateinit var suggestionListAdapter: ContactSuggestionListAdapter
    private lateinit var contactViewFactory: ContactViewFactory
    private lateinit var flexbox: FlexboxLayout
    private lateinit var drawInviteeImageView: ImageView
    private lateinit var containerScrollView: ScrollViewWithMaxHeight
    private lateinit var contactNameEditText: EditText
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideActionAndtitleBar()
        setContentView(R.layout.activity_add_invitees)
        PrilatiaApplication.appComponent(this).inject(this)

        // The view model is attached here, before any path below can call search().
        viewModel = SearchInviteesViewModel(app, userRepository, teamRepository)
        viewModel.onViewAttached(this)
        selectedContactItems = ArrayList()
        contactViewFactory = ContactViewFactory(this)
        swipeRefreshLayout = findViewById(R.id.refreshLayout)
        // Kept disabled so a pull gesture cannot start a refresh; setRefresh enables it only while
        // a search is pending.
        swipeRefreshLayout.setEnabled(false)
        // If the user already agreed earlier, go straight to the system permission check;
        // otherwise explain first. Each dialog button leads to a search with an empty filter,
        // either directly or after the permission flow.
        if (PersistenceUtil.getContactPermissionAgreed(this)) {
            askForReadContactsPermission()
        } else {
            Dialogs.with(this)
                .alert("Find Contacts Easily", "To help find people to add as invitees to your booking that are not already a member of your organization, we can find contacts through your contact list. You can change your privacy settings in Profile > Settings > Contacts.")
                .withOk(object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        PersistenceUtil.setContactPermissionAgreed(this@SearchInviteesActivity, true)
                        askForReadContactsPermission()
                    }
                })
                .withNegative("Not now", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        // Declining still loads suggestions, without asking for the permission.
                        search("")
                    }
                })
                .show()
        }

        setupSuggestionListView()
        setupUI()

        // Must run after setupSuggestionListView and setupUI, because it uses the adapter and the
        // flexbox they create.
        showAlreadySelectedContacts()

        /* register an event listener to get layout change events. */
        val activityRootView: View = window.decorView
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                // These fields persist across layout passes; a stored height of 0 means the first
                // pass, which only records the height.
                private val windowVisibleDisplayFrame = Rect()
                private var lastVisibleDecorViewHeight = 0
                override fun onGlobalLayout() {

                    // Get current visible rectangle of window
                    activityRootView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame)

                    //set maxheight scroll view
                    if (lastVisibleDecorViewHeight != 0) {
                        // A drop of more than 150 pixels in visible height is taken as the
                        // keyboard opening, and a rise of more than 150 as it closing. Both cases
                        // cap the chip area at half the visible height. Example: 1800 then 1000
                        // counts as opened, so the cap becomes 500. Changes within 150 leave the
                        // cap alone.
                        if (lastVisibleDecorViewHeight > windowVisibleDisplayFrame.height() + 150) {
                            // signal to keyboard visible
                            containerScrollView.setMaxHeight(windowVisibleDisplayFrame.height() / 2)
                        } else if (lastVisibleDecorViewHeight + 150 < windowVisibleDisplayFrame.height()) {
                            // signal to keyboard non-visible
                            containerScrollView.setMaxHeight(windowVisibleDisplayFrame.height() / 2)
                        }
                    }
                    lastVisibleDecorViewHeight = windowVisibleDisplayFrame.height()
                }
            })
    }

    private fun showAlreadySelectedContacts() {
        // Each element is cast to ContactItem, so a null or other-typed element in either extra
        // makes the cast throw.
        val selectedItems: Array<out Parcelable?>? = intent.getParcelableArrayExtra("SELECTED_CONTACTS")
        val excludeItems: Array<out Parcelable?>? = intent.getParcelableArrayExtra("EXCLUDE_CONTACTS")

        selectedContactItems.clear()

        //add excluded contact items to selected list- they won't be returned
        if (excludeItems != null && excludeItems.isNotEmpty()) {
            for (item in excludeItems) {
                item as ContactItem
                suggestionListAdapter.addSelectedSuggestion(item)
            }
        }

        if (selectedItems != null && selectedItems.isNotEmpty()) {
            for (item in selectedItems) {
                item as ContactItem
                // The chip is drawn before the add, so the insert index equals the current count.
                // Example: with 2 picks, the new chip goes at index 2, after the existing chips.
                drawContact(item)
                selectedContactItems.add(item)
                suggestionListAdapter.addSelectedSuggestion(item)
            }
        }

        // A separate copy, so later adds and removes do not change the snapshot.
        initialContactItems = ArrayList(selectedContactItems)
    }

    private fun setupUI() {
        //setup flex contacts
        flexbox = findViewById(R.id.activity_add_invitees_added_contacts)

        //setup draw contact invitee  image
        drawInviteeImageView = findViewById(R.id.drawInviteeImageView)
        // Tints the icon with the primary color; SRC_ATOP keeps the icon's own transparency.
        val porterDuffColorFilter = PorterDuffColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)
        drawInviteeImageView.setColorFilter(porterDuffColorFilter)

        //setup scroll view container
        containerScrollView = findViewById(R.id.container_scrollview)
        containerScrollView.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Lifting a finger in the chip area toggles the soft keyboard. Returning false
                // lets the scroll view still handle the touch.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
                }
                return false
            }
        })
        val parentRelativeLayout: RelativeLayout = findViewById(R.id.activity_add_invitees)
        // Posted so the measured height exists after the first layout pass. Example: a parent
        // height of 1600 gives a cap of 1600/2 - 200 = 600.
        parentRelativeLayout.post(object : Runnable {
            override fun run() {
                containerScrollView.setMaxHeight(parentRelativeLayout.getMeasuredHeight() / 2 - 200)
            }
        })

        //setup text input
        contactNameEditText = findViewById<ModifiedEditText>(R.id.input_invitee_name)
        contactNameEditText.addTextChangedListener(InputTextWatcher())
            contactNameEditText.post(object : Runnable {
                override fun run() {
                    resizeContactNameEditText(null)
                }
            })

        // Next adds the top suggestion and Done finishes. A hardware Enter (device id above 0,
        // IME_NULL) finishes when the field is empty and otherwise adds the top suggestion.
        contactNameEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Identifier of the action. This will be either the identifier you supplied, or
                // EditorInfo.IME_NULL if being called due to the enter key being pressed.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    // Null when there is no suggestion; the action is still consumed, so nothing
                    // happens.
                    val selectedContactItem = suggestionListAdapter.getFirstContactItem()
                        if (selectedContactItem != null) {
                            addContactItem(selectedContactItem)
                        }

                    return true
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                    done()
                    return true
                } else if ((event!!.getAction() == KeyEvent.ACTION_DOWN)
                    && (actionId == EditorInfo.IME_NULL)
                    && (0 < event.getDeviceId())
                ) {
                    // the user is using a keyboard
                    if (contactNameEditText.getText().length == 0) {
                        done()
                    } else{
                        val selectedContactItem = suggestionListAdapter.getFirstContactItem()
                        if (selectedContactItem != null) {
                            addContactItem(selectedContactItem)
                        }
                    }
                    return true
                }
                return false
            }
        })

        // Back finishes with the current picks. Delete on an empty field first removes any
        // highlighted chips. If none were removed and the last recorded text was also empty, it
        // highlights the newest chip, so a second Delete removes it.
        contactNameEditText.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    done()
                    return false
                }

                // Past the back-key check, only key-down events are handled, so each press is
                // processed once.
                if (event!!.getAction() != KeyEvent.ACTION_DOWN) return false

                if (event.getKeyCode() === KeyEvent.KEYCODE_DEL) {

                    var forceRefocus: Boolean = true
                    if (contactNameEditText.getText().toString().length == 0) {
                        if (!clearAllSelectedContactItems()) {
                            if (contactNameEditText.getText().toString()
                                    .compareTo(editTextLastValue) == 0
                            ) {
                                highlightLastAddedContactView()
                                forceRefocus = false
                            }
                        }
                        // Reset so that the next Delete on the still-empty field passes the
                        // comparison above.
                        editTextLastValue = ""
                    }

                    // Any Delete that did not just highlight a chip clears all highlights.
                    if (forceRefocus) {
                        unhighlightAll()
                    }


                    // user might be using a bluetooth keyboard (device), which means it's possible for the
                    // DEL key to be valid. If 'device' is set to a valid value (likely around 1) then
                    // that means that the user is using a hardware keyboard. Anything else, like the
                    // onscreen keyboard, sets the value to zero
                    if (0 < event.getDeviceId()) {
                    }
                }

                //check if enter key pressed
                if (event.getKeyCode() === KeyEvent.KEYCODE_ENTER || event.getKeyCode() === EditorInfo.IME_ACTION_DONE) {
                    val text: String = contactNameEditText.getText().toString()
                    val regex = Regex("")
                    if (regex.matches(text)) {
                        done()
                    }
                }
                // Always returns false so the EditText still applies the key itself.
                return false
            }
        })

        contactNameEditText.requestFocus()
    }

    /**
     * The layout is enabled only while spinning, so the user cannot pull to refresh once results
     * are in.
     */
    private fun setRefresh(state: Boolean) {
        swipeRefreshLayout.setEnabled(state)
        swipeRefreshLayout.setRefreshing(state)
    }

    /**
     * Called by the view model with search results; the adapter holds the list it shows.
     */
    override fun showContactList(contactItems: ArrayList<ContactItem>) {
        suggestionListAdapter.showContactList(contactItems)
    }

    /**
     * Reached from the back key, the Done action and a hardware Enter on an empty field. It always
     * returns RESULT_OK with both arrays, which may be empty.
     */
    private fun done() {
        val intent = Intent()
        intent.putExtra("SELECTED_CONTACTS", selectedContactItems.toTypedArray())

        val removedContacts = findRemovedContactItems(initialContactItems, selectedContactItems)
        intent.putExtra("REMOVED_CONTACTS", removedContacts.toTypedArray())

        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * An initial item counts as kept if any final item matches it by userId or by emailAddress.
     * Example: initial item with user 5, final item with user 5 and a new email means kept, so it
     * is not reported as removed.
     */
    private fun findRemovedContactItems(
        initialContactItems: ArrayList<ContactItem>,
        endContactItems: ArrayList<ContactItem>
    ): ArrayList<ContactItem> {
        val removedContactItems  = java.util.ArrayList<ContactItem>()
        for (initialItem in initialContactItems) {
            var found = false
            for (endItem in endContactItems) {
                if (endItem.userId == initialItem.userId || endItem.emailAddress == initialItem.emailAddress) {
                    found = true
                    break;
                }
            }

            if(!found) {
                removedContactItems.add(initialItem)
            }
        }

        return removedContactItems
    }

    /**
     * Removes every highlighted chip, its list entry and its adapter mark, and starts an
     * empty-filter search for each removal. It returns whether anything was removed. Using
     * iterator.remove avoids changing the list while looping over it. It relies on every picked
     * item having a chip tagged with it, which drawContact sets up.
     */
    private fun clearAllSelectedContactItems(): Boolean {
        var clear = false
        val iterator = selectedContactItems.iterator()
        while (iterator.hasNext()) {
            val contactItem: ContactItem = iterator.next()
            val contactView: ContactView =
                flexbox.findViewWithTag(contactItem)
            if (contactView.isSelected()) {
                flexbox.removeView(contactView)
                iterator.remove()
                suggestionListAdapter.removeSelectedSuggestion(contactItem)
                clear = true
                search("")
            }
        }

        if (clear) {
            resizeContactNameEditText(null)
        }
        return clear
    }

    private fun highlightLastAddedContactView() {
        // The newest chip belongs to the last item in selectedContactItems, because picks are
        // appended in order.
        if (selectedContactItems.size > 0) {
            val contactView: ContactView =
                flexbox.findViewWithTag(selectedContactItems.get(selectedContactItems.size - 1))
            contactView.setSelected(true)
        }
    }

    private fun unhighlightAll() {
        // Only clears highlight state and removes nothing, unlike clearAllSelectedContactItems.
        val iterator = selectedContactItems.iterator()
        while (iterator.hasNext()) {
            val contactItem = iterator.next()
            val contactView: ContactView =
                flexbox.findViewWithTag(contactItem)
            if (contactView.isSelected()) {
                contactView.setSelected(false)
            }
        }
    }

    private fun removeLastAddedContactView() {
        val view = flexbox.getChildAt(flexbox.childCount - 1)
        flexbox.removeView(view)

        if (flexbox.childCount > 1) {
            val lastContactView =
                flexbox.getChildAt(flexbox.childCount - 1) as ContactView
            resizeContactNameEditText(lastContactView)
        } else {
            resizeContactNameEditText(null)
        }

        selectedContactItems.remove(view.getTag())
        suggestionListAdapter.removeSelectedSuggestion(view.getTag() as ContactItem)
        flexbox.refreshDrawableState()
    }

    private fun setupSuggestionListView() {
        suggestionListView = findViewById(R.id.activity_add_invitees_suggestions_list)
        suggestionListAdapter = ContactSuggestionListAdapter(this)
        suggestionListView.setAdapter(suggestionListAdapter)
        // Taps on suggestions go to SuggestionItemClickListener, which adds the tapped item.
        suggestionListView.setOnItemClickListener(SuggestionItemClickListener())
    }

    /**
     * Field text from just before the latest edit, set in beforeTextChanged; the Delete handler
     * compares against it.
     */
    private var editTextLastValue : String = ""
    private inner class InputTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            editTextLastValue = contactNameEditText.getText().toString()
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Any real edit clears chip highlights, so a highlighted chip is not removed by a
            // later Delete.
            if (count > 0 || before != start) {
                unhighlightAll()
            }
            // An empty field shows Done and non-empty text shows Next, matching the actions
            // handled in the editor listener.
            if (s.length == 0) {
                contactNameEditText.setImeOptions(EditorInfo.IME_ACTION_DONE)
            } else {
                contactNameEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT)
            }

            //restart input so the keyboard picks up the new ime options
            val imm =
                contactNameEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm!!.restartInput(contactNameEditText)
            // Every text change starts a new search, including the clear done by addContactItem.
            search(s.toString())
        }

        override fun afterTextChanged(s: Editable) {}
    }


    /**
     * The spinner stays on until reloadData turns it off.
     */
    private fun search(filter: String) {
        viewModel.searchVenues(filter)
        setRefresh(true)
    }

    /**
     * Wrapped in runOnUiThread because it may be called from outside the main thread; all view
     * work inside must happen there.
     */
    fun reloadData() {
        runOnUiThread(object : Runnable {
            override fun run() {
                setRefresh(false)
                suggestionListView.invalidateViews()
                suggestionListView.refreshDrawableState()
                suggestionListAdapter.notifyDataSetChanged()
            }
        })
    }

    private fun askForReadContactsPermission() {
        // Already granted means search now. If the system reports a rationale is needed, it
        // searches without asking again; otherwise it shows the system prompt and the search waits
        // for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                search("")
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS),
                    PRILATIA_PERMISSIONS_REQUEST_READ_CONTACTS)
            }
        } else {
            search("")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Searches whatever the grant result, so suggestions load even when access is refused.
        if (requestCode == PRILATIA_PERMISSIONS_REQUEST_READ_CONTACTS) {
            search("")
        }
    }

    private fun resizeContactNameEditText(contactView: ContactView?) {
    }

    private fun addContactItem(contactItem: ContactItem?) {
        // contains uses ContactItem equality, so picking the same item twice does nothing.
        if (!(selectedContactItems.contains(contactItem))) {
            drawContact(contactItem!!)
            selectedContactItems.add(contactItem)
            // Clearing the text fires the watcher, which starts an empty-filter search. The empty
            // list shown below then blanks the suggestions until those results arrive.
            contactNameEditText.setText("")
            editTextLastValue = "";
            suggestionListAdapter.addSelectedSuggestion(contactItem)
            suggestionListView.invalidateViews()
            suggestionListView.refreshDrawableState()
            suggestionListAdapter.showContactList(ArrayList<ContactItem>())
        }
    }

    private fun drawContact(contactItem: ContactItem): ContactView  {
        val contactView: ContactView = contactViewFactory.createView(contactItem)
        // The tag ties the chip to its item; findViewWithTag depends on it to find the chip again.
        contactView.setTag(contactItem)

        flexbox.addView(contactView, selectedContactItems.size)

        //resize the text input once the new contact view has been laid out
        contactView.post(object : Runnable {
            override fun run() {
                resizeContactNameEditText(contactView)
            }
        })
        return contactView
    }

    override fun showError(code: Int, message: String, detail: String?) {
        // Errors are dropped while the activity is not resumed. When present, detail is appended
        // after ". ".
        if (!isActivityResumed) return
        val toast = Toast.makeText(this, if (detail != null) message + ". " + detail else message, Toast.LENGTH_LONG)
        toast.show()
    }

    private inner class SuggestionItemClickListener :
        AdapterView.OnItemClickListener {
        override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
            // Looks up the tapped row's item through the list view's adapter and adds it through
            // the same path as the keyboard actions.
            val adapterItem = suggestionListView.getItemAtPosition(position) as ContactItem
            addContactItem(adapterItem)
        }
    }
}
